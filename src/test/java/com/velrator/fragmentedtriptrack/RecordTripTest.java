package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.dialogfragments.InboxMessageViewerDialog;
import com.velrator.fragmentedtriptracklib.fragments.MySupportMapFragment;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.fragmentedtriptracklib.widgets.MyWidgetProvider;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.TripData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Records a trip from the home grid's Start tile on the live map, with GPS fixes fed through the
 * host's location manager and the backend stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTripTest.HostWidgets.class)
public class RecordTripTest {

    /** The host's widget manager; Robolectric's leaves out the update of every widget of a provider. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static final int SERVICE_NOTIFICATION = 13483227;

    @Test
    public void startRecordsEachFixOnTheMapAndShowsFollowerMessages() throws Exception {
        MainActivity map = openMap();
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.mywidget_layout_stopped);

        startTrip(map);
        assertEquals(TripTrackApp.State.TRACKING, app.getAppState());
        assertEquals("started", serverTrip(app).getTripMetaData().getStatus());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.triptrack_tracking_on),
                shadowOf(shadowOf(nm).getNotification(SERVICE_NOTIFICATION)).getContentText());

        fix(48.85, 2.35, 5f);
        assertEquals("the first fix is the top speed so far", "5.0", loggedTopSpeed(app));
        postFollowerMessage(app, "ann@example.org", "Drive safely");
        fix(48.86, 2.36, 9f);
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverTrip(app).getPoints().size() == 2;
            }
        });
        TripTrackRun.waitFor(dialogShown(map, InboxMessageViewerDialog.TAG));

        assertEquals(2, map(map).getPolylines().get(0).getPoints().size());
        String markers = markers(map);
        assertTrue(markers, markers.contains("Trip started") && markers.contains("Top speed 32.40 km/h")
                && markers.contains("Msg from ann@example.org Drive safely"));
        String meters = texts(map.findViewById(R.id.tripInfoContainer));
        assertTrue(meters, meters.contains("32.4\nkm/h") && meters.contains("1.3\nkm") && meters.contains("2 points"));
        assertTrue(texts(shadowOf(widgets).getViewFor(widget)).contains("32.4"));
        assertEquals("9.0", loggedTopSpeed(app));
        RecyclerView logs = (RecyclerView) map.findViewById(R.id.tripLogRecyclerView);
        assertEquals(app.getTripData().getTripLogEvents().size(), logs.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------------------------------

    private static MainActivity openMap() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.findViewById(R.id.module_selector_00).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return TripTrackRun.next(home, MainActivity.class);
    }

    private static void startTrip(MainActivity map) throws Exception {
        final TripTrackApp app = (TripTrackApp) map.getApplication();
        map.findViewById(R.id.launcher_start_tracking).performClick();
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getTripId() != null;
            }
        });
    }

    /** A GPS fix from the host, a little later than the one before (the app drops fixes closer than 1 s). */
    private static void fix(double lat, double lng, float speed) throws Exception {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        TripTrackRun.idle();
    }

    private static GoogleMap map(MainActivity map) {
        return ((MySupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.container_for_map)).getMap();
    }

    private static String loggedTopSpeed(TripTrackApp app) {
        for (TripLogEvent e : app.getTripData().getTripLogEvents()) {
            if (e.getType() == TripLogEvent.Type.LOG_TOP_SPEED) {
                return e.getData().get(TripLogEvent.TOP_SPEED);
            }
        }
        return null;
    }

    private static String markers(MainActivity map) {
        StringBuilder sb = new StringBuilder();
        for (Marker m : map(map).getMarkers()) {
            sb.append(m.getTitle()).append(' ').append(m.getSnippet()).append('\n');
        }
        return sb.toString();
    }

    private static Callable<Boolean> dialogShown(final MainActivity map, final String tag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return map.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        };
    }

    /** The texts of the visible text views under v. */
    private static String texts(View v) {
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

    /** The live trip as the backend holds it, asked as the user's other clients would. */
    private static TripData serverTrip(TripTrackApp app) throws Exception {
        String q = "fetchTrips?userToken=" + app.getUserToken() + "&tripId=" + app.getTripData().getId()
                + "&fetch=points,status";
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/" + q).openConnection();
        FetchTripsResponse r = JsonHelper.fromJson(read(c.getInputStream()), FetchTripsResponse.class);
        return r.getTrips().isEmpty() ? null : r.getTrips().get(0);
    }

    /** A follower writes to the live trip, at its first point, from the web page its share code opens. */
    private static void postFollowerMessage(TripTrackApp app, String sender, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/postFollowerMessage").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("{\"type\":\"MSG_FOLLOWER_TO_MOBILE\",\"shareCode\":\"" + app.getTripData().getShareCode()
                + "\",\"sender\":\"" + sender + "\",\"message\":\"" + text + "\",\"tripPointIdx\":0}").getBytes("UTF-8"));
        out.close();
        read(c.getInputStream());
    }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        s.close();
        return text;
    }
}
