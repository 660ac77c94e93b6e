/*
 * Drives the trip recording flow end to end under Robolectric: each test opens the home screen and
 * then the live map, starts a trip, feeds GPS fixes through the shadowed location manager, and
 * then checks the app state, map, widget, notification, local database and backend. The backend is
 * reached over HTTP at the address in the triptrack.server system property, through the same fetch
 * and post calls other clients use. A shadowed geocoder returns whatever address lines a test puts
 * in a static array, and the After hook clears that array and ends the process so no test sees
 * another's state. Most steps idle the main looper and poll with TripTrackRun.waitFor, because
 * uploads and lookups finish asynchronously.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.SearchTripHistoryActivity;
import com.velrator.fragmentedtriptracklib.TripDetailsActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.EndOfTripDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.GraphicalStatsDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.InboxMessageViewerDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.fragments.MySupportMapFragment;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.fragmentedtriptracklib.widgets.MyWidgetProvider;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.TripMetaData;
import com.velrator.triptrackercommon.common.TripPoint;
import com.velrator.triptrackercommon.common.TripPointType;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Records a trip from the home grid's Start tile on the live map, with GPS fixes fed through the
 * host's location manager and the backend stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeScreenRestTest.HostWidgets.class, HomeScreenRestTest.HostReceivers.class,
        RecordTripTest.HostGeocoder.class})
public class RecordTripTest {

    /** The host's geocoder, answering the address lines a test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Address lines the next reverse lookup returns, one per line index. The field is static
         * and shared by all tests, so endProcess resets it to null.
         */
        static String[] sAddress;

        /**
         * Replaces Geocoder.getFromLocation and ignores the coordinates and max. It builds one
         * Address from sAddress in the default locale, or returns an empty list, which the app
         * sees as a failed lookup.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<Address>();
            // With no lines set, the lookup finds nothing. The first test of the address retry
            // relies on this.
            if (sAddress != null) {
                Address a = new Address(Locale.getDefault());
                // Line i of the array becomes address line i. With {street, city, country}, the
                // app's from-address joins only the first two lines, as the assertions on
                // getFromAddr show.
                for (int i = 0; i < sAddress.length; i++) {
                    a.setAddressLine(i, sAddress[i]);
                }
                found.add(a);
            }
            return found;
        }
    }

    // Id under which the test reads the tracking notification from the shadowed
    // NotificationManager.
    private static final int SERVICE_NOTIFICATION = 13483227;

    // Runs after every test. It ends the app process through TripTrackRun and clears the shared
    // geocoder answer, so a test that sets addresses cannot leak them into the next one.
    @After
    public void endProcess() {
        TripTrackRun.endProcess();
        HostGeocoder.sAddress = null;
    }

    // Starts a trip and sends two fixes with a follower message in between. It then checks every
    // place the data appears: server status and points, the foreground notification, map line and
    // markers, the meters, the widget, the top-speed log event and the log list.
    @Test
    public void startRecordsEachFixOnTheMapAndShowsFollowerMessages() throws Exception {
        MainActivity map = openMap(home());
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.mywidget_layout_stopped);

        startTrip(map);
        assertEquals(TripTrackApp.State.TRACKING, app.getAppState());
        // The backend already holds the new trip with status started, before any fix arrives.
        assertEquals("started", serverTrip(app).getTripMetaData().getStatus());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.triptrack_tracking_on),
                shadowOf(shadowOf(nm).getNotification(SERVICE_NOTIFICATION)).getContentText());

        fix(48.85, 2.35, 5f);
        // After a single fix, that fix's speed of 5 m/s is the logged top speed. The log value is
        // kept in m/s, as 5.0 here and 9.0 later.
        assertEquals("the first fix is the top speed so far", "5.0", loggedTopSpeed(app));
        // The message is posted between the two fixes, so the app can pick it up while tracking
        // and show it in the inbox viewer dialog.
        postFollowerMessage(app, "ann@example.org", "Drive safely");
        fix(48.86, 2.36, 9f);
        // Exactly two of the trip's own checkpoints on the server means both fixes were uploaded.
        // pointsOnServer needs an exact count.
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.CHECKPOINT_OF_MINE, 2));
        TripTrackRun.waitFor(dialogShown(map, InboxMessageViewerDialog.TAG));

        // Each fix adds one vertex to the trip's polyline.
        assertEquals(2, linePoints(map));
        String markers = markers(map);
        // The top-speed marker shows km/h: 9 m/s times 3.6 is 32.40 km/h. The follower's message
        // becomes a marker too.
        assertTrue(markers, markers.contains("Trip started") && markers.contains("Top speed 32.40 km/h")
                && markers.contains("Msg from ann@example.org Drive safely"));
        String meters = texts(map.findViewById(R.id.tripInfoContainer));
        // Each number and its unit sit in separate text views, so texts() joins them with a
        // newline. The distance is about 1.3 km: 0.01° of latitude is about 1.11 km and 0.01° of
        // longitude at 48.85° is about 0.73 km, so sqrt(1.11² + 0.73²) ≈ 1.33.
        assertTrue(meters, meters.contains("32.4\nkm/h") && meters.contains("1.3\nkm")
                && meters.contains(app.getTripData().getNbPoints() + " points"));
        assertTrue(texts(shadowOf(widgets).getViewFor(widget)).contains("32.4"));
        assertEquals("9.0", loggedTopSpeed(app));
        RecyclerView logs = (RecyclerView) map.findViewById(R.id.tripLogRecyclerView);
        // The log list shows exactly one row per trip log event.
        assertEquals(app.getTripData().getTripLogEvents().size(), logs.getAdapter().getItemCount());
    }

    // Covers manual pause and resume, battery saving doubling the GPS interval, and the minute
    // tick that auto-pauses a trip with no recent upload. A fast enough fix then resumes it.
    @Test
    public void pauseAndResumeByHandAndByTimerAndBatterySavingSlowsTheGps() throws Exception {
        MainActivity map = openMap(home());
        TripTrackApp app = (TripTrackApp) map.getApplication();
        startTrip(map);
        fix(48.85, 2.35, 5f);
        // One GPS request is active, at a 10 s interval while battery saving is off.
        assertEquals(10000, gpsInterval());

        map.findViewById(R.id.launcher_pause_tracking).performClick();
        TripTrackRun.idle();
        assertEquals(TripTrackApp.State.PAUSED, app.getAppState());
        waitForServerStatus(app, "paused");
        map.findViewById(R.id.launcher_resume_tracking).performClick();
        TripTrackRun.idle();
        assertEquals(TripTrackApp.State.TRACKING, app.getAppState());
        waitForServerStatus(app, "started");

        map.findViewById(R.id.battery_saving).performClick();
        TripTrackRun.idle();
        // With battery saving on, the single GPS request is re-registered at 20 s.
        assertEquals(20000, gpsInterval());

        // no upload for longer than the auto-pause delay when the minute ticks: paused
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autoPauseTimeout", "1000").commit();
        // Waits longer than the 1000 ms auto-pause timeout just set, so the next tick finds the
        // last upload too old.
        Thread.sleep(1100);
        // The app checks the auto-pause timeout when the system's minute tick arrives. Sending the
        // broadcast by hand stands for a minute passing.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TripTrackRun.idle();
        assertEquals(TripTrackApp.State.PAUSED, app.getAppState());
        waitForServerStatus(app, "paused");
        // moving slower than the resume speed (5 km/h) keeps it paused, faster resumes it
        fix(48.851, 2.351, 1f);
        // 1 m/s is 3.6 km/h, under the 5 km/h resume speed, so the trip stays paused.
        assertEquals(TripTrackApp.State.PAUSED, app.getAppState());
        fix(48.852, 2.352, 3f);
        // 3 m/s is 10.8 km/h, above the resume speed, so this fix resumes tracking.
        assertEquals(TripTrackApp.State.TRACKING, app.getAppState());
        waitForServerStatus(app, "started");
    }

    // Checks that the first fix fetches weather and the start address, a tap on the weather panel
    // fetches more, and weather still arrives and is stored after the map activity is destroyed
    // and the trip is opened from the history.
    @Test
    public void weatherAndAddressesOfTheLiveTrip() throws Exception {
        // Sets the weather the backend will answer with: temperature, description and icon code.
        TripTrackRun.server().setWeather(293.15, "clear sky", "01d");
        HostGeocoder.sAddress = new String[] {"1 Rue de Rivoli", "Paris", "France"};
        ModuleSelectorActivity home = home();
        final MainActivity map = openMap(home);
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        startTrip(map);
        fix(48.85, 2.35, 5f);
        // the first fix fetches the weather (the auto timer is due) and the start address
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.WEATHER_POINT, 1));
        // Lets the main thread apply the weather and the address to the views once the weather
        // point is on the server.
        TripTrackRun.idle();
        String info = texts(map.findViewById(R.id.weatherContainer));
        assertTrue(info, info.contains("20"));
        assertTrue(markers(map), markers(map).contains("clear sky"));
        // The from-address keeps the first two address lines joined by a comma, without the
        // country.
        assertEquals("1 Rue de Rivoli, Paris", app.getTripData().getFromAddr());
        String address = ((TextView) map.findViewById(R.id.addressView)).getText().toString();
        assertTrue(address, address.contains("1 Rue de Rivoli"));

        // A tap on the weather panel asks for weather right away, which adds a second weather
        // point.
        map.findViewById(R.id.weatherContainer).performClick();
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.WEATHER_POINT, 2));

        // the system ends the map while the trip goes on, and the trip is opened from the refreshed list:
        // the next weather still comes in and is kept
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // Takes the map through pause, stop and destroy, as when the system ends it, while the
        // trip keeps recording in the app.
        phone.callActivityOnPause(map);
        phone.callActivityOnStop(map);
        phone.callActivityOnDestroy(map);
        // Drops the automatic weather interval to 1000 ms so a single minute tick is enough to
        // make a new request due.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autoWeatherTimeout", "1000").commit();
        // The watcher is set up before the broadcast is sent, so the ALL_TRIPS_LOADED answer
        // cannot arrive unseen.
        Callable<Boolean> loaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        app.sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
        TripTrackRun.waitFor(loaded);
        TripTrackRun.tapTile(home, R.id.module_selector_02);
        Activity history = TripTrackRun.next(home, SearchTripHistoryActivity.class);
        TripTrackRun.idle();
        RecyclerView rv = (RecyclerView) history.findViewById(R.id.recyclerList);
        // The list is measured and laid out by hand, because no child views exist to click until
        // layout has run.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 10000);
        rv.getChildAt(0).performClick();
        TripTrackRun.next(history, TripDetailsActivity.class);
        // Waits past the 1000 ms weather timeout before the tick, so the tick triggers a request.
        Thread.sleep(1100);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.WEATHER_POINT, 3));
        // Once the third weather point is stored, the trip no longer marks weather as requested.
        assertTrue(!app.getTripData().isWeatherDataRequested());
    }

    // Stops a trip, renames it, edits its from-address and picks a category in the editor, then
    // leaves and returns to the map before saving. The saved values must reach the local database
    // and the server, and the trip must appear in the history.
    @Test
    public void stopSavesTheNamedTripAndListsItInTheHistory() throws Exception {
        HostGeocoder.sAddress = new String[] {"2 Quai Branly", "Paris", "France"};
        ModuleSelectorActivity home = home();
        MainActivity map = openMap(home);
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        startTrip(map);
        fix(48.85, 2.35, 5f);
        fix(48.86, 2.29, 8f);
        // Kept before stopping, because the checks after the save look the trip up by this id.
        final int id = app.getTripId();

        Dialog editor = stopTrip(map);
        assertEquals(TripTrackApp.State.STOPPED, app.getAppState());
        ((EditText) editor.findViewById(R.id.info_namefield)).setText("Sunday ride");
        ((EditText) editor.findViewById(R.id.info_fromaddress).findViewById(R.id.addresseditor_textEditor))
                .setText("Gare de Lyon, Paris");
        editor.findViewById(R.id.category_color).performClick();
        // Picks the red entry of the colour list by its position, which must match
        // PredefCategory's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PredefCategory.red.ordinal());
        // the user looks at another app and comes back to the editor before saving
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // The round trip through pause, stop, restart, start and resume must leave the open editor
        // and its typed values in place.
        phone.callActivityOnPause(map);
        phone.callActivityOnStop(map);
        phone.callActivityOnRestart(map);
        phone.callActivityOnStart(map);
        phone.callActivityOnResume(map);
        editor.findViewById(R.id.info_buttonsave).performClick();
        // The save is asynchronous. Polling the database until the new name appears shows it has
        // finished.
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DbTrip saved = DbTripDAO.getByTripId(id);
                return saved != null && "Sunday ride".equals(saved.getName());
            }
        });
        TripMetaData m = serverTrip(app, id).getTripMetaData();
        assertEquals("finished", m.getStatus());
        assertEquals("Sunday ride", m.getTripName());
        assertEquals("red", m.getCategory());
        assertEquals("Gare de Lyon, Paris", m.getFromAddr());
        assertEquals("Gare de Lyon, Paris", DbTripDAO.getByTripId(id).getFromAddr());
        // Saving the finished trip closes the map.
        assertTrue(map.isFinishing());

        // the map again: its menu reloads the trip kept on the phone as the last one
        map = openMap(home);
        // The reload item opens the details of the last trip kept on the phone, passing its id as
        // the tripId extra.
        menu(map, R.id.action_reload);
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        // 0 is the default when the extra is missing, so this also fails if no id was passed.
        assertEquals(id, details.getIntExtra("tripId", 0));

        TripTrackRun.tapTile(home, R.id.module_selector_02);
        Activity history = TripTrackRun.next(home, SearchTripHistoryActivity.class);
        TripTrackRun.idle();
        String shown = TripTrackRun.shownTexts(history);
        assertTrue(shown, shown.contains("Sunday ride"));
    }

    // Saving a trip with an empty name must still list it, under the app's placeholder for a trip
    // with no name.
    @Test
    public void aTripSavedWithItsNameClearedIsListedWithoutName() throws Exception {
        ModuleSelectorActivity home = home();
        MainActivity map = openMap(home);
        startTrip(map);
        fix(48.85, 2.35, 5f);
        fix(48.86, 2.29, 8f);
        Dialog editor = stopTrip(map);
        ((EditText) editor.findViewById(R.id.info_namefield)).setText("");
        editor.findViewById(R.id.info_buttonsave).performClick();
        // Waits for the save to close the map, so the history is read after the trip is stored.
        TripTrackRun.waitFor(() -> map.isFinishing());

        TripTrackRun.tapTile(home, R.id.module_selector_02);
        Activity history = TripTrackRun.next(home, SearchTripHistoryActivity.class);
        TripTrackRun.idle();
        String shown = TripTrackRun.shownTexts(history);
        assertTrue(shown, shown.contains(history.getString(R.string.triptrack_no_name)));
    }

    // Cancelling the end-of-trip editor must put the widget back in its stopped view.
    @Test
    public void aTripDiscardedAtItsEndTakesTheWidgetBackToItsStoppedView() throws Exception {
        MainActivity map = openMap(home());
        AppWidgetManager widgets = AppWidgetManager.getInstance(map);
        int widget = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.mywidget_layout_stopped);
        startTrip(map);
        fix(48.85, 2.35, 5f);
        // The widget's first visible text shows the tracking state, which is why startsWith is
        // used here.
        assertTrue(texts(shadowOf(widgets).getViewFor(widget)).startsWith("Tracking\n"));
        stopTrip(map).findViewById(R.id.info_buttoncancel).performClick();
        TripTrackRun.idle();
        assertTrue(texts(shadowOf(widgets).getViewFor(widget)).startsWith("Stopped\n"));
    }

    // Two deletion paths: confirming the end of a trip that has no point removes it from the
    // server and the phone, and confirming Back while tracking deletes the live trip, closes the
    // map and stops the GPS.
    @Test
    public void aTripWithoutPointIsDeletedAndBackWhileTrackingDeletesTheLiveTrip() throws Exception {
        MainActivity map = openMap(home());
        TripTrackApp app = (TripTrackApp) map.getApplication();
        startTrip(map);
        // The trip is still empty: no fix was sent before stopping.
        int empty = app.getTripId();
        map.findViewById(R.id.launcher_stop_tracking).performClick();
        TripTrackRun.idle();
        answer(map, EndOfTripDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        TripTrackRun.waitFor(deletedOnServer(app, empty));
        // The local record goes too, not just the server copy.
        TripTrackRun.waitFor(() -> DbTripDAO.getByTripId(empty) == null);

        startTrip(map);
        int live = app.getTripId();
        fix(48.85, 2.35, 5f);
        map.onBackPressed();
        TripTrackRun.idle();
        // Back while tracking asks for confirmation in a SimpleDialog, and the positive answer
        // deletes the live trip.
        answer(map, SimpleDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        TripTrackRun.waitFor(deletedOnServer(app, live));
        // Runs the main looper past the app's safety exit delay, after which the map finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Const.SAFETY_EXIT_TIMEOUT, TimeUnit.MILLISECONDS);
        assertTrue(map.isFinishing());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // No GPS location request is left once the map has exited.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // At the lite trip limit, Start does not begin a trip. It offers a dialog whose positive
    // button opens the trip history.
    @Test
    public void theLiteTripLimitOffersToDeleteOrGoPro() throws Exception {
        ModuleSelectorActivity home = home();
        final TripTrackApp app = (TripTrackApp) home.getApplication();
        // the user's 50 trips (the lite limit), recorded before
        for (int i = 0; i < app.getNbMaxTrips(); i++) {
            // Each call creates one trip for this user's token on the backend. Reading the
            // response completes the request.
            read(new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/createTrip?userToken="
                    + app.getUserToken()).openStream());
        }
        // Makes the app fetch its trip list, so its trip count reaches the limit before Start is
        // tapped.
        app.sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getNbTrips() == app.getNbMaxTrips();
            }
        });
        MainActivity map = openMap(home);
        map.findViewById(R.id.launcher_start_tracking).performClick();
        TripTrackRun.idle();
        assertEquals(TripTrackApp.State.STOPPED, app.getAppState());
        // No trip id was assigned, so no trip was created.
        assertEquals(null, app.getTripId());
        answer(map, "deleteOrGoPro", DialogInterface.BUTTON_POSITIVE);
        assertEquals(SearchTripHistoryActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    // With the GPS provider off, Start asks to open the location settings, and the trip only
    // begins when the settings screen returns with the provider enabled.
    @Test
    public void withTheGpsOffStartAsksToTurnItOnThenRecords() throws Exception {
        MainActivity map = openMap(home());
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.findViewById(R.id.launcher_start_tracking).performClick();
        TripTrackRun.idle();
        assertEquals(TripTrackApp.State.STOPPED, app.getAppState());
        answer(map, SimpleDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for a result, and that result is what lets the start
        // continue.
        Intent settings = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // the user turns the GPS on and comes back
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Hands back the result as if the user came back from settings with the GPS turned on.
        shadowOf(map).receiveResult(settings, Activity.RESULT_OK, null);
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getTripId() != null;
            }
        });
        assertEquals(TripTrackApp.State.TRACKING, app.getAppState());
        fix(48.85, 2.35, 5f);
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.CHECKPOINT_OF_MINE, 1));
    }

    // Covers the action bar items, the quick options panel and the marker filter dialog of the
    // live map.
    @Test
    public void quickOptionsAndMenuOfTheMap() throws Exception {
        ModuleSelectorActivity home = home();
        SensorManager sensors = home.getSystemService(SensorManager.class);
        // An accelerometer and a magnetic field sensor are added so that auto bearing can register
        // the map fragment as a sensor listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MainActivity map = openMap(home);
        TripTrackApp app = (TripTrackApp) map.getApplication();

        menu(map, R.id.action_showlist);
        assertEquals(SearchTripHistoryActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        menu(map, R.id.action_search);
        // Search opens the same history screen with searchMode set to true.
        assertTrue(shadowOf(map).getNextStartedActivity().getBooleanExtra("searchMode", false));

        startTrip(map);
        fix(48.85, 2.35, 5f);
        menu(map, R.id.action_info);
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag(GraphicalStatsDialog.TAG));
        menu(map, R.id.action_open_googlemap);
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The external map link is a geo URI built from the last fix's coordinates.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:48.85,2.35"));

        map.findViewById(R.id.quickOptionsController).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.quickOptionList).getVisibility());
        map.findViewById(R.id.satelliteView).performClick();
        // The satellite option switches the map to the hybrid type.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(map).getMapType());
        map.findViewById(R.id.show_address).performClick();
        // The show-address option toggles the address view, and it ends up hidden here.
        assertEquals(View.GONE, map.findViewById(R.id.addressView).getVisibility());
        map.findViewById(R.id.autoBearing).performClick();
        assertTrue(app.getUserSettings().isMapAutoBearing());
        assertTrue(shadowOf(sensors).hasListener(
                (SensorEventListener) map.getSupportFragmentManager().findFragmentById(R.id.fragment_show_map)));

        assertTrue(markers(map).contains("Top speed"));
        AlertDialog filter = markerFilter(map);
        // Toggles the top-speed entry in the filter. Cancelling then leaves the saved selection as
        // it was, with that entry still on.
        shadowOf(filter.getListView()).performItemClick(TripTrackApp.MarkerType.TOP_SPEED.ordinal());
        filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(app.getMapMarkerSelection()[TripTrackApp.MarkerType.TOP_SPEED.ordinal()]);
        filter = markerFilter(map);
        // The same toggle, this time confirmed with OK, turns the top-speed markers off and leaves
        // the others, such as the start marker.
        shadowOf(filter.getListView()).performItemClick(TripTrackApp.MarkerType.TOP_SPEED.ordinal());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        assertTrue(markers(map), !markers(map).contains("Top speed") && markers(map).contains("Trip started"));
        // Filtering markers leaves the line alone: it still has one vertex per trip point.
        assertEquals(app.getTripData().getNbPoints(), linePoints(map));
    }

    // Checks that a failed reverse lookup is tried again at the next fix, and that later lookups
    // are spaced by the location refresh rate instead of happening at every fix.
    @Test
    public void aFailedAddressLookupIsTriedAgainThenAddressesComeEveryNthPoint() throws Exception {
        TripTrackRun.server().setWeather(293.15, "clear sky", "01d");
        MainActivity map = openMap(home());
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationRefreshRate", "5").commit();
        startTrip(map);
        fix(48.85, 2.35, 5f);
        // the first fix and its weather point: 2 points, and the host found no address
        TripTrackRun.waitFor(pointsOnServer(app, TripPointType.WEATHER_POINT, 1));
        // The geocoder returned nothing for the first fix, so the trip has no start address yet.
        assertEquals(null, app.getTripData().getFromAddr());
        HostGeocoder.sAddress = new String[] {"1 Rue de Rivoli", "Paris", "France"};
        // After the failed lookup, this fix looks the address up again and now gets one.
        fix(48.851, 2.351, 5f);
        TripTrackRun.waitFor(lastAddress(app, "1 Rue de Rivoli, Paris"));
        HostGeocoder.sAddress = new String[] {"8 Rue de Rivoli", "Paris", "France"};
        fix(48.852, 2.352, 5f);
        // The geocoder now answers with a new street, but this fix is not due for a lookup, so the
        // last address stays the same.
        assertEquals("1 Rue de Rivoli, Paris", app.getTripData().getLastAddress());
        fix(48.853, 2.353, 5f);
        // This fix is due again and takes the new street.
        TripTrackRun.waitFor(lastAddress(app, "8 Rue de Rivoli, Paris"));
        // The start address is the first one that was found, and later lookups do not replace it.
        assertEquals("1 Rue de Rivoli, Paris", app.getTripData().getFromAddr());
    }

    // ------------------------------------------------------------------------------------------

    /** The home screen, location allowed and GPS on. */
    private static ModuleSelectorActivity home() throws Exception {
        // Starts the app at its home screen, then grants fine location and turns the GPS provider
        // on, which the trip tests expect by default.
        ModuleSelectorActivity home = TripTrackRun.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return home;
    }

    /** The live map, from a tap on the home grid's Start tile (the tap puts the phone in touch mode). */
    private static MainActivity openMap(ModuleSelectorActivity home) throws Exception {
        // Touch mode is set before the tap, so the map opens as it would after a finger tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TripTrackRun.tapTile(home, R.id.module_selector_00);
        return TripTrackRun.next(home, MainActivity.class);
    }

    // Taps Start and waits until the app has a trip id, which means the trip was created.
    private static void startTrip(MainActivity map) throws Exception {
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        map.findViewById(R.id.launcher_start_tracking).performClick();
        TripTrackRun.idle();
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getTripId() != null;
            }
        });
    }

    /** Stops the trip and confirms; returns the editor of the finished trip. */
    private static Dialog stopTrip(MainActivity map) {
        // Stop first asks for confirmation in the end-of-trip dialog. Confirming opens the
        // metadata editor, whose fragment tag is its class's canonical name.
        map.findViewById(R.id.launcher_stop_tracking).performClick();
        TripTrackRun.idle();
        answer(map, EndOfTripDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        return ((DialogFragment) map.getSupportFragmentManager()
                .findFragmentByTag(TripMetaDataEditorDialog.class.getCanonicalName())).getDialog();
    }

    /** Opens the map's marker filter from its quick options. */
    private static AlertDialog markerFilter(MainActivity map) {
        // The filter is a dialog fragment tagged mapMarkerSelection. Its dialog is an AlertDialog
        // with a list of marker types.
        map.findViewById(R.id.marker_selection_button).performClick();
        TripTrackRun.idle();
        return (AlertDialog) ((DialogFragment) map.getSupportFragmentManager()
                .findFragmentByTag("mapMarkerSelection")).getDialog();
    }

    /**
     * A GPS fix from the host, later than the one before by more than the GPS interval (20 s at
     * most) and than 1 s of the wall clock (the app drops fixes closer than that).
     */
    private static void fix(double lat, double lng, float speed) throws Exception {
        // A 1.1 s sleep keeps fixes more than 1 s apart on the wall clock, which the app requires
        // to accept a fix.
        Thread.sleep(1100);
        // Moves the main looper past the longest GPS interval of 20 s, so the fix arrives as one
        // the request is due for.
        shadowOf(Looper.getMainLooper()).idleFor(21, TimeUnit.SECONDS);
        TripTrackRun.gpsFix(lat, lng, speed);
    }

    /** The live trip holds n points of that type on the backend. */
    private static Callable<Boolean> pointsOnServer(final TripTrackApp app, final TripPointType type, final int n) {
        // Counts the live trip's server points of the given type. It is true only at exactly n, so
        // an extra point also keeps it false.
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int found = 0;
                for (TripPoint p : serverTrip(app).getPoints()) {
                    found += p.getType() == type ? 1 : 0;
                }
                return found == n;
            }
        };
    }

    // True once the trip's last looked-up address equals the given text.
    private static Callable<Boolean> lastAddress(final TripTrackApp app, final String address) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return address.equals(app.getTripData().getLastAddress());
            }
        };
    }

    // Fails unless exactly one GPS request is registered, then returns its interval in
    // milliseconds.
    private static long gpsInterval() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        List<LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0).getIntervalMillis();
    }

    // Polls the server until the live trip's status equals the given status.
    private static void waitForServerStatus(final TripTrackApp app, final String status) throws Exception {
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return status.equals(serverTrip(app).getTripMetaData().getStatus());
            }
        });
    }

    // The GoogleMap is held by a map fragment nested in the map screen's fragment, so it is
    // reached through that fragment's child fragment manager.
    private static GoogleMap map(MainActivity map) {
        return ((MySupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_show_map)
                .getChildFragmentManager().findFragmentById(R.id.container_for_map)).getMap();
    }

    // Returns the top speed from the first top-speed event in the trip log, or null if none is
    // logged.
    private static String loggedTopSpeed(TripTrackApp app) {
        for (TripLogEvent e : app.getTripData().getTripLogEvents()) {
            if (e.getType() == TripLogEvent.Type.LOG_TOP_SPEED) {
                return e.getData().get(TripLogEvent.TOP_SPEED);
            }
        }
        return null;
    }

    /** The points of the trip's line on the map. */
    private static int linePoints(MainActivity map) {
        // Adds up the vertices of every polyline on the map.
        int n = 0;
        for (Polyline line : map(map).getPolylines()) {
            n += line.getPoints().size();
        }
        return n;
    }

    private static String markers(MainActivity map) {
        StringBuilder sb = new StringBuilder();
        // One line per marker, title then snippet, so a test can search all markers at once with
        // contains.
        for (Marker m : map(map).getMarkers()) {
            sb.append(m.getTitle()).append(' ').append(m.getSnippet()).append('\n');
        }
        return sb.toString();
    }

    /** Picks an item of the map's action bar menu. */
    private static void menu(MainActivity map, int item) {
        Toolbar bar = (Toolbar) map.findViewById(R.id.action_bar);
        // The assertion fails if no menu item handled that id.
        assertTrue(bar.getMenu().performIdentifierAction(item, 0));
        TripTrackRun.idle();
    }

    /** Taps a button of the dialog shown under that tag. */
    private static void answer(MainActivity map, String tag, int button) {
        // Fails with a null pointer if no fragment has that tag, and with a class cast if its
        // dialog is not an AlertDialog.
        Dialog d = ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) d).getButton(button).performClick();
        TripTrackRun.idle();
    }

    // True once the backend no longer returns the trip with that id.
    private static Callable<Boolean> deletedOnServer(final TripTrackApp app, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverTrip(app, id) == null;
            }
        };
    }

    // True once any fragment with that tag is attached to the map.
    private static Callable<Boolean> dialogShown(final MainActivity map, final String tag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return map.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        };
    }

    /** The texts of the visible text views under v. */
    private static String texts(View v) {
        // Walks the tree depth first and skips any view that is not VISIBLE together with
        // everything under it. Each visible text view adds its text and a newline, in layout
        // order.
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** The live trip as the backend holds it. */
    private static TripData serverTrip(TripTrackApp app) throws Exception {
        // Looks up the trip the app currently holds by its id.
        return serverTrip(app, app.getTripData().getId());
    }

    /** A trip of the user as the backend holds it (null when it has none), asked as the user's other clients would. */
    private static TripData serverTrip(TripTrackApp app, int id) throws Exception {
        // Asks for one trip by id with its points and status. The first trip in the answer is
        // returned, or null when the answer has no trip list.
        String q = "fetchTrips?userToken=" + app.getUserToken() + "&tripId=" + id + "&fetch=points,status";
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/" + q).openConnection();
        FetchTripsResponse r = JsonHelper.fromJson(read(c.getInputStream()), FetchTripsResponse.class);
        return r.getTrips() == null ? null : r.getTrips().get(0);
    }

    /** A follower writes to the live trip, at its first point, from the web page its share code opens. */
    private static void postFollowerMessage(TripTrackApp app, String sender, String text) throws Exception {
        // Posts a follower message in the JSON form the follower page sends, addressed by the
        // trip's share code and tied to its first point through tripPointIdx 0.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/postFollowerMessage").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("{\"type\":\"MSG_FOLLOWER_TO_MOBILE\",\"shareCode\":\"" + app.getTripData().getShareCode()
                + "\",\"sender\":\"" + sender + "\",\"message\":\"" + text + "\",\"tripPointIdx\":0}").getBytes("UTF-8"));
        out.close();
        // Reading the response waits for the server to handle the post before the test continues.
        read(c.getInputStream());
    }

    // The \A delimiter makes the scanner return the whole stream as one token. An empty stream
    // gives an empty string, and closing the scanner also closes the stream.
    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        s.close();
        return text;
    }
}
