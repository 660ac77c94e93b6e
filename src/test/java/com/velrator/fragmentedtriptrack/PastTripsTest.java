/*
 * Robolectric tests drive the trip-history screens end to end against a live backend whose base
 * address comes from the triptrack.server system property. Each test seeds trips and images
 * straight through the backend's HTTP commands (recordTrip, postImage), asks the running app to
 * fetch them with a FETCH_TRIPS broadcast, then opens a tile of the home grid and works the lists,
 * menus, dialogs and maps through Robolectric shadows. Two fields are shared across the helpers:
 * mTrips maps each trip name to the metadata the backend returned at creation, and mToken holds
 * the user token. Only startWithTrips fills both, so id, serverTrip and shareAsLink need it to
 * have run first. Broadcast watchers are registered before the step expected to trigger them.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.fragmentedtriptracklib.GroupEditorActivity;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.SearchTripHistoryActivity;
import com.velrator.fragmentedtriptracklib.TripBoardActivity;
import com.velrator.fragmentedtriptracklib.TripDetailsActivity;
import com.velrator.fragmentedtriptracklib.TripImageGalleryActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.customviews.TripStatsViewer;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SingleCategorySelectorDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Past trips: the trips an earlier session of this phone recorded are on the backend
 * stand-in; the app fetches them and the user opens them from the home grid.
 */
@RunWith(RobolectricTestRunner.class)
public class PastTripsTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000; trips are seeded whole days apart from the
     * current time, which makes date order and weekday filters predictable.
     */
    private static final long DAY = 86400000L;

    @After
    public void endProcess() {
        // Runs after every test through @After; each test then opens the app again with
        // TripTrackRun.start, either directly or through startWithTrips.
        TripTrackRun.endProcess();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyListsTheTripsFromTheDatabaseAndSortsThem() throws Exception {
        // Seeded trips, newest first: Market (one day back, 2 points, 30-minute steps, 2 images),
        // Long ride (two days back, 3 points, 5-minute steps, 1 image) and Work (three days back,
        // 3 points, 1-minute steps, no image). The default order asserted below is newest first.
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        assertEquals(Arrays.asList("Market", "Long ride", "Work"), listed(history));
        // Distances from the seeded latitudes: Long ride spans 0.2 degree, Work 0.02 and Market
        // 0.01, which gives the asserted descending order.
        menu(history, R.id.action_sortby_distance);
        assertEquals(Arrays.asList("Long ride", "Work", "Market"), listed(history));
        menu(history, R.id.action_sortby_speed);
        assertEquals(Arrays.asList("Long ride", "Work", "Market"), listed(history));
        // Durations are last point time minus first: Work 2 × 60000 = 2 min, Long ride 2 × 300000
        // = 10 min, Market 1 × 1800000 = 30 min, hence Market first.
        menu(history, R.id.action_sortby_duration);
        assertEquals(Arrays.asList("Market", "Long ride", "Work"), listed(history));
        // Image counts are 2, 1 and 0, so this order happens to match the date order as well.
        menu(history, R.id.action_sortby_nbImages);
        assertEquals(Arrays.asList("Market", "Long ride", "Work"), listed(history));
        // Sorting by date again restores the default order after the other sorts.
        menu(history, R.id.action_sortby_date);
        assertEquals(Arrays.asList("Market", "Long ride", "Work"), listed(history));
    }

    @Test
    public void thumbnailsShowTheTripsWithImagesDownloadedAndCached() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        // The thumbnail tile lists only the two trips that had images posted; Work, which has
        // none, is left out.
        SearchTripHistoryActivity thumbnails = openTile(home, R.id.module_selector_03, SearchTripHistoryActivity.class);
        assertEquals(Arrays.asList("Market", "Long ride"), listed(thumbnails));
        RecyclerView rv = (RecyclerView) thumbnails.findViewById(R.id.recyclerList);
        // the two images are downloaded, made into one thumbnail, cached and shown (in the row's view of the moment:
        // the change animation binds it to a new one)
        int width = thumbnails.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
        // Row 0 is Market. Its ImageView is looked up again on every check, and the wait ends once
        // the shown bitmap is as wide as the thumbnail_width dimension.
        TripTrackRun.waitFor(() -> ((BitmapDrawable) ((ImageView) rv.getChildAt(0).findViewById(R.id.thumbnail))
                .getDrawable()).getBitmap().getWidth() == width);
        // The cache key is built from the thumbnail dimensions in pixels, Market's backend id and
        // the suffix "_2.jpg". A null from DbImageDAO means the thumbnail was not stored under
        // that key.
        assertNotNull(DbImageDAO.getByKey("thumbnail_" + width + "x"
                + thumbnails.getResources().getDimensionPixelSize(R.dimen.thumbnail_height) + "_" + id("Market") + "_2.jpg"));
        // Distance order among the two listed trips: Long ride covers 0.2 degree, against Market's
        // 0.01.
        menu(thumbnails, R.id.action_sortby_distance);
        assertEquals(Arrays.asList("Long ride", "Market"), listed(thumbnails));

        // a trip recorded while the thumbnails stay open behind: its pause and resume reach them too
        TripTrackApp app = (TripTrackApp) home.getApplication();
        // Tracking is set up the same way as in the replay test: fine location is granted and the
        // GPS provider is enabled on the shadow LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Tile 00 opens the map screen on top of home while the thumbnails activity is still
        // alive.
        TripTrackRun.tapTile(home, R.id.module_selector_00);
        MainActivity map = TripTrackRun.next(home, MainActivity.class);
        map.findViewById(R.id.launcher_start_tracking).performClick();
        // A non-null trip id on the app shows that the new recording has begun.
        TripTrackRun.waitFor(() -> app.getTripId() != null);
        TripTrackRun.gpsFix(45.1, 5.0, 5f);
        // The watcher is created before the pause, so an IA_TRIP_CHANGED broadcast sent on pause
        // or on resume is not missed.
        Callable<Boolean> changed = TripTrackRun.watch("com.velrator.triptracker.IA_TRIP_CHANGED");
        map.findViewById(R.id.launcher_pause_tracking).performClick();
        // TripTrackRun.idle between the two clicks lets the pause be handled before resume is
        // clicked.
        TripTrackRun.idle();
        map.findViewById(R.id.launcher_resume_tracking).performClick();
        TripTrackRun.waitFor(changed);
        // After the change broadcast, the open list still holds the same two trips in distance
        // order.
        assertEquals(Arrays.asList("Long ride", "Market"), listed(thumbnails));
    }

    @Test
    public void searchByTextCategoryDayOfWeekDateAndImages() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity search = openTile(home, R.id.module_selector_04, SearchTripHistoryActivity.class);
        // The search tile shows the search panel together with the list.
        assertTrue(search.findViewById(R.id.fragment_search_panel).isShown());
        EditText text = (EditText) search.findViewById(R.id.search_text);
        // Only "Long ride" contains "ride". The text is cleared afterwards so the next filter
        // starts from all three trips.
        text.setText("ride");
        assertEquals(Arrays.asList("Long ride"), searched(search));
        text.setText("");

        ViewGroup categories = (ViewGroup) search.findViewById(R.id.all_categories);
        // Category rows are indexed by PredefCategory ordinal, so this is the row of green, the
        // category Market was seeded with.
        CheckBox green = (CheckBox) categories.getChildAt(PredefCategory.green.ordinal()).findViewById(R.id.category_check_box);
        green.performClick();
        assertEquals(Arrays.asList("Market"), searched(search));
        green.performClick();

        // Work was seeded three days back, so the box to tick is the one whose tag equals that
        // date's Calendar.DAY_OF_WEEK value (1 for Sunday through 7 for Saturday).
        Calendar workDay = Calendar.getInstance();
        workDay.setTimeInMillis(System.currentTimeMillis() - 3 * DAY);
        CheckBox day = null;
        for (int id : new int[] {R.id.checkboxday_00, R.id.checkboxday_01, R.id.checkboxday_02, R.id.checkboxday_03,
                R.id.checkboxday_04, R.id.checkboxday_05, R.id.checkboxday_06}) {
            // Each day box carries its Calendar day number as an Integer tag; Integer.equals
            // returns false for a tag of any other type.
            if (Integer.valueOf(workDay.get(Calendar.DAY_OF_WEEK)).equals(search.findViewById(id).getTag())) {
                day = (CheckBox) search.findViewById(id);
            }
        }
        // Ticking Work's weekday leaves only Work; the second click unticks it again.
        day.performClick();
        assertEquals(Arrays.asList("Work"), searched(search));
        day.performClick();

        // The from-date launcher shows a DatePickerDialog inside a DialogFragment tagged
        // pickSortDateFROM, which is looked up after idle.
        search.findViewById(R.id.fromDateLauncher).performClick();
        TripTrackRun.idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) search.getSupportFragmentManager()
                .findFragmentByTag("pickSortDateFROM")).getDialog();
        Calendar rideDay = Calendar.getInstance();
        rideDay.setTimeInMillis(System.currentTimeMillis() - 2 * DAY);
        // Calendar months are zero-based, which is also what DatePickerDialog.updateDate expects,
        // so the value passes through unchanged.
        picker.updateDate(rideDay.get(Calendar.YEAR), rideDay.get(Calendar.MONTH), rideDay.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the date set to Long ride's day, the list holds only Long ride; clearStartDate then
        // removes the bound.
        assertEquals(Arrays.asList("Long ride"), searched(search));
        search.findViewById(R.id.clearStartDate).performClick();

        // Image filter: Market and Long ride had images posted, Work had none.
        search.findViewById(R.id.filter_with_images).performClick();
        assertEquals(Arrays.asList("Market", "Long ride"), searched(search));
        search.findViewById(R.id.filter_without_images).performClick();
        assertEquals(Arrays.asList("Work"), searched(search));

        // every day of the week ticked filters no day out
        for (int id : new int[] {R.id.checkboxday_00, R.id.checkboxday_01, R.id.checkboxday_02, R.id.checkboxday_03,
                R.id.checkboxday_04, R.id.checkboxday_05, R.id.checkboxday_06}) {
            search.findViewById(id).performClick();
        }
        // After the without-images click, clicking with-images again brings back the two trips
        // with images, so with all seven days ticked only the image filter narrows the list.
        search.findViewById(R.id.filter_with_images).performClick();
        assertEquals(Arrays.asList("Market", "Long ride"), searched(search));
    }

    @Test
    public void contextMenuViewsEditsAndSetsTheCategoryOfATrip() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Row 1 in the default newest-first order is Long ride.
        contextMenu(history, 1, R.string.trips_context_menu_view_details);
        TripDetailsActivity details = TripTrackRun.next(history, TripDetailsActivity.class);
        // The details screen receives the trip's backend id in its tripId extra.
        assertEquals(id("Long ride"), details.getIntent().getIntExtra("tripId", 0));

        contextMenu(history, 1, R.string.trips_context_menu_update_meta);
        // The metadata editor is a dialog fragment tagged with its class's canonical name.
        AlertDialog editor = dialog(history, TripMetaDataEditorDialog.class.getCanonicalName());
        EditText name = (EditText) editor.findViewById(R.id.info_namefield);
        // The name field is filled only after the dialog appears, so the test waits for it before
        // overwriting it.
        TripTrackRun.waitFor(() -> "Long ride".equals(name.getText().toString()));
        name.setText("Col ride");
        // Saving is wrapped in whenLoaded, so the test resumes only after ALL_TRIPS_LOADED follows
        // the save.
        whenLoaded(() -> editor.findViewById(R.id.info_buttonsave).performClick());
        // The rename is checked in three places: on the backend, in the local DbTripDAO store and
        // in the list, where the trip keeps its place because its date is unchanged.
        assertEquals("Col ride", serverTrip("Long ride").get("tripName").getAsString());
        assertEquals("Col ride", DbTripDAO.getByTripId(id("Long ride")).getName());
        assertEquals(Arrays.asList("Market", "Col ride", "Work"), listed(history));

        contextMenu(history, 1, R.string.action_assign_category);
        AlertDialog categories = dialog(history, SingleCategorySelectorDialog.TAG);
        // Items are clicked by PredefCategory ordinal, so this relies on the selector listing
        // categories in enum order.
        whenLoaded(() -> shadowOf(categories).clickOnItem(PredefCategory.yellow.ordinal()));
        assertEquals("yellow", serverTrip("Long ride").get("category").getAsString());
        assertEquals("yellow", DbTripDAO.getByTripId(id("Long ride")).getCategory());
    }

    @Test
    public void contextMenuReplaysSharesAndDeletesATrip() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Forward replay starts TripBoardActivity with dir FORWARD and the trip's id; the shadow
        // hands back the started intent without launching the activity.
        contextMenu(history, 1, R.string.trips_context_menu_replay_forward);
        Intent replay = shadowOf(history).getNextStartedActivity();
        assertEquals(TripBoardActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals("FORWARD", replay.getStringExtra("dir"));
        assertEquals(id("Long ride"), replay.getIntExtra("tripId", 0));
        // Reverse replay differs only in its dir extra.
        contextMenu(history, 1, R.string.trips_context_menu_replay_reverse);
        assertEquals("REVERSE", shadowOf(history).getNextStartedActivity().getStringExtra("dir"));

        // Sharing asks for a pseudo first, then offers followers or a link.
        contextMenu(history, 1, R.string.trips_context_menu_share_with);
        // The EditText is located by type in the dialog's window rather than by id.
        AlertDialog pseudo = dialog(history, SimpleTextInputDialog.TAG_PSEUDO_REQUIRED);
        ((EditText) find(pseudo.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Bob");
        pseudo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the pseudo now set, the second share request goes straight to the share dialog.
        contextMenu(history, 1, R.string.trips_context_menu_share_with);
        shareAsLink(history, "Long ride");

        contextMenu(history, 1, R.string.trips_context_menu_delete);
        // The watcher is created before confirming, so the IA_TRIPS_DELETED broadcast is caught.
        Callable<Boolean> deleted = TripTrackRun.watch("com.velrator.triptracker.IA_TRIPS_DELETED");
        dialog(history, SimpleDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(deleted);
        // Deletion is checked in the list, in the local store (getByTripId gives null) and on the
        // backend (serverTrip gives null when the fetch returns no trips array).
        assertEquals(Arrays.asList("Market", "Work"), listed(history));
        assertNull(DbTripDAO.getByTripId(id("Long ride")));
        assertNull(serverTrip("Long ride"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h900dp") // room for the whole action bar of the selection
    public void selectionShowsStatsSetsTheCategoryAndDeletes() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Rows 0 and 2 in date order are Market and Work; check lays the list out before each
        // tick.
        check(history, 0);
        check(history, 2);

        // The info item opens a stats dialog tagged CustomMultipleStatsResponseDialog only once
        // its result arrives, hence the wait before the lookup.
        actionItem(history, R.string.triptrack_info_title);
        TripTrackRun.waitFor(() -> history.getSupportFragmentManager().findFragmentByTag("CustomMultipleStatsResponseDialog") != null);
        AlertDialog stats = dialog(history, "CustomMultipleStatsResponseDialog");
        // The combined trip count equals the number of checked rows.
        assertEquals("2", ((TextView) stats.findViewById(R.id.stats_value_nbtrips)).getText().toString());
        stats.dismiss();

        actionItem(history, R.string.action_assign_category);
        AlertDialog categories = dialog(history, SingleCategorySelectorDialog.TAG);
        // Black is set on both selected trips, and the backend is polled until both report it.
        shadowOf(categories).clickOnItem(PredefCategory.black.ordinal());
        TripTrackRun.waitFor(() -> "black".equals(serverTrip("Work").get("category").getAsString())
                && "black".equals(serverTrip("Market").get("category").getAsString()));

        actionItem(history, R.string.trips_context_menu_delete);
        Callable<Boolean> deleted = TripTrackRun.watch("com.velrator.triptracker.IA_TRIPS_DELETED");
        dialog(history, SimpleDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(deleted);
        // After the batch delete only the unselected Long ride remains.
        assertEquals(Arrays.asList("Long ride"), listed(history));
        assertNull(serverTrip("Work"));
        assertNull(serverTrip("Market"));
    }

    @Test
    public void tripDetailsFetchesTheTripAndShowsEditsSharesExportsAndDeletesIt() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Row 1 is Long ride; openDetails returns once the trip's points are fetched.
        TripDetailsActivity details = openDetails(history, 1);
        // 45.2, 5.0 is Long ride's last recorded point, so finding it among the polyline points
        // shows that the fetched track is drawn.
        assertTrue(drawn(details).contains(new LatLng(45.2, 5.0)));
        RecyclerView logs = (RecyclerView) details.findViewById(R.id.tripLogRecyclerView);
        assertTrue(logs.getAdapter().getItemCount() > 0);

        menu(details, R.id.action_view_stats);
        // The stats dialog is a TripStatsViewer, taken as the latest shown dialog; its info layout
        // is shown once the stats are ready.
        TripStatsViewer stats = (TripStatsViewer) ShadowDialog.getLatestDialog();
        TripTrackRun.waitFor(() -> stats.findViewById(R.id.infolayout).isShown());
        stats.dismiss();
        menu(details, R.id.action_edit);
        // The editor opens with the trip's current name.
        EditText name = (EditText) dialog(details, TripMetaDataEditorDialog.class.getCanonicalName()).findViewById(R.id.info_namefield);
        assertEquals("Long ride", name.getText().toString());

        ((TripTrackApp) details.getApplication()).getUser_2().setPseudo("Bob");
        menu(details, R.id.action_share_with);
        shareAsLink(details, "Long ride");
        menu(details, R.id.action_share_with);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the share dialog is the followers choice; item 1, which shareAsLink uses, is
        // the link.
        shadowOf(share).clickOnItem(0);
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(details, SimpleDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no follower yet: add some
        TripTrackRun.idle();
        // The confirm leads to the group editor; getNextStartedActivity returns that intent
        // without launching it.
        assertEquals(GroupEditorActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        menu(details, R.id.action_export_kml);
        // The export toast's text is the path of the written file, so the test waits for a toast
        // ending in .kml and then reads that path.
        TripTrackRun.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(".kml"));
        String kml = new String(Files.readAllBytes(Paths.get(ShadowToast.getTextOfLatestToast())), StandardCharsets.UTF_8);
        // KML coordinates are written longitude first, then latitude and altitude, so the point at
        // 45.2 N, 5.0 E appears as "5.0,45.2,0".
        assertTrue(kml, kml.contains("<name>Long ride</name>") && kml.contains("5.0,45.2,0"));

        menu(details, R.id.action_delete);
        Callable<Boolean> deleted = TripTrackRun.watch("com.velrator.triptracker.IA_TRIPS_DELETED");
        dialog(details, SimpleDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        // Finishing is checked first, right after the confirm; the delete broadcast is then waited
        // for separately.
        assertTrue(details.isFinishing());
        TripTrackRun.waitFor(deleted);
        assertNull(serverTrip("Long ride"));
    }

    @Test
    public void replayDrawsTheOldTripUnderTheNewRecordingWithItsDashboard() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        Application app = home.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fine location and an enabled GPS provider are set up before the replay screen opens.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        contextMenu(history, 1, R.string.trips_context_menu_replay_forward);
        // the list holds the trip without its points: the board fetches them, then asks to start
        Callable<Boolean> fetched = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        TripBoardActivity board = TripTrackRun.next(history, TripBoardActivity.class);
        // The board's own fetch of the trip's points ends with ALL_TRIPS_LOADED; only then is its
        // start dialog confirmed.
        TripTrackRun.waitFor(fetched);
        dialog(board, SimpleDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        // The fix at 45.1, 5.001 lies 0.001 degree of longitude east of Long ride's middle point,
        // which places it near the old route.
        TripTrackRun.gpsFix(45.1, 5.001, 12f);
        TextView eta = (TextView) board.findViewById(R.id.estimated_eta);
        // The ETA text stays empty until the fix has been processed, so the test waits for it.
        TripTrackRun.waitFor(() -> eta.getText().length() > 0);
        assertTrue(((TextView) board.findViewById(R.id.replaystatus)).getText().length() > 0);
        // The old trip's end point is among the polylines drawn on the board's map.
        assertTrue(drawn(board).contains(new LatLng(45.2, 5.0)));
    }

    @Test
    public void imageGalleryPagesThroughTheTripImagesAndSharesOne() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Row 0 is Market, the trip with two images.
        TripDetailsActivity details = openDetails(history, 0);
        menu(details, R.id.action_show_images);
        TripImageGalleryActivity gallery = TripTrackRun.next(details, TripImageGalleryActivity.class);

        TextView index = (TextView) gallery.findViewById(R.id.image_text_index);
        // The index reads position over count, counting from 1.
        assertEquals("1/2", index.getText().toString());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        // The first page's ImageView comes from the ViewPager's first child; the wait ends once it
        // holds a BitmapDrawable.
        ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.trip_image);
        TripTrackRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        gallery.findViewById(R.id.button_next).performClick();
        // button_next moves both the text index and the pager's zero-based current item.
        assertEquals("2/2", index.getText().toString());
        assertEquals(1, pager.getCurrentItem());

        menu(gallery, R.id.action_share_with);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The share chooser wraps the send intent in EXTRA_INTENT; its EXTRA_TEXT is the image
        // URL, which ends in the name of the second posted file.
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.endsWith("/images/market2.jpg"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void historyOpenedBeforeAnyTripIsLoadedAsksForThem() throws Exception {
        // The app starts without seeding, so no trips are cached.
        ModuleSelectorActivity home = TripTrackRun.start();
        // The watcher is created before the history opens, so a FETCH_TRIPS broadcast sent on
        // opening is seen.
        Callable<Boolean> asked = TripTrackRun.watch("com.velrator.triptracker.FETCH_TRIPS");
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        assertTrue(history.findViewById(R.id.loadingLayout).isShown());
        // asked.call() is checked once rather than waited for, so the broadcast must already have
        // arrived when openTile returns.
        assertTrue(asked.call());
    }

    @Test
    public void replayIsRefusedOnceTheLiteTripLimitIsReached() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        String token = ((TripTrackApp) home.getApplication()).getUserToken();
        // The limit is read from the nbMaxTrips string resource, so the seeding follows whatever
        // value that resource holds.
        int limit = Integer.parseInt(home.getString(R.string.nbMaxTrips));
        for (int i = 0; i < limit; i++) {
            // Each trip has a single point, so recordTrip sends idx 0 and the trip's end time
            // equals its start. The trips lie 1 to limit days back.
            recordTrip(token, System.currentTimeMillis() - (i + 1) * DAY, "Trip " + i, "def", 60000, 45.0, 5.0);
        }
        fetchTrips(home);
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        // Row 0 is the newest trip, Trip 0.
        contextMenu(history, 0, R.string.trips_context_menu_replay_forward);
        // Refusal shows a fragment tagged deleteOrGoPro and starts no activity, so
        // getNextStartedActivity returns null.
        assertNotNull(history.getSupportFragmentManager().findFragmentByTag("deleteOrGoPro"));
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void aTripWithoutNameIsListedUnderTheNoNameTextEditedWithItsNameClearedAndExported() throws Exception {
        ModuleSelectorActivity home = startWithTrips();
        // The null name means recordTrip sends no tripName. Half a day back makes this the newest
        // trip, so it is listed first. It uses the mToken that startWithTrips set.
        recordTrip(mToken, System.currentTimeMillis() - DAY / 2, null, "blue", 60000, 45.0, 5.0, 45.3, 5.0);
        fetchTrips(home);
        SearchTripHistoryActivity history = openTile(home, R.id.module_selector_02, SearchTripHistoryActivity.class);
        String noName = history.getString(R.string.triptrack_no_name);
        // The untitled trip is listed under the triptrack_no_name string.
        assertEquals(Arrays.asList(noName, "Market", "Long ride", "Work"), listed(history));

        contextMenu(history, 0, R.string.trips_context_menu_update_meta);
        AlertDialog editor = dialog(history, TripMetaDataEditorDialog.class.getCanonicalName());
        ((EditText) editor.findViewById(R.id.info_namefield)).setText("");
        whenLoaded(() -> editor.findViewById(R.id.info_buttonsave).performClick());
        // Saving an empty name keeps the no-name text at the top.
        assertEquals(noName, listed(history).get(0));

        // the editor fetched the trip's points: its details need no fetch
        ((RecyclerView) history.findViewById(R.id.recyclerList)).getChildAt(0).performClick();
        TripDetailsActivity details = TripTrackRun.next(history, TripDetailsActivity.class);
        menu(details, R.id.action_export_kml);
        TripTrackRun.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(".kml"));
        String kml = new String(Files.readAllBytes(Paths.get(ShadowToast.getTextOfLatestToast())), StandardCharsets.UTF_8);
        // 45.3, 5.0 is this trip's last point, written in longitude-first KML order.
        assertTrue(kml, kml.contains("5.0,45.3,0"));
    }

    // ------------------------------------------------------------------ helpers

    /** Picks the link in the share dialog: the chooser gets the trip's web page. */
    private void shareAsLink(Activity screen, String trip) {
        // The share dialog is taken as the latest shown dialog, so the caller must have just asked
        // to share.
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the link choice, and the positive button confirms it.
        shadowOf(share).clickOnItem(1);
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The link goes out through a chooser whose EXTRA_INTENT carries the send intent with the
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the share code the backend gave the trip at creation, so trip
        // must be a key of mTrips.
        assertTrue(text, text.contains("sharecode=" + mTrips.get(trip).get("shareCode").getAsString()));
    }

    private static void check(Activity list, int row) {
        // The list is laid out first so that getChildAt finds the row.
        listed(list);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerList);
        // row is a child index among the laid-out views, which lines up with the list position
        // here because listed lays out a tall area.
        rv.getChildAt(row).findViewById(R.id.itemCheckBox).performClick();
        TripTrackRun.idle();
    }

    /** Taps the item of the selection's action bar. */
    private static void actionItem(Activity list, int title) {
        // The title resource is resolved to text and matched against any shown TextView in the
        // whole window.
        String text = list.getString(title);
        View item = find(list.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        // The title serves as the failure message when no matching view is shown.
        assertNotNull(text, item);
        item.performClick();
        TripTrackRun.idle();
    }

    /** The first shown view that matches, in layout order. */
    private static View find(View v, Predicate<View> match) {
        // The search is depth-first with the parent before its children: a shown, matching view is
        // returned before any of its descendants are looked at.
        if (v.isShown() && match.test(v)) {
            return v;
        }
        // The loop condition also covers views that are not groups: for them the loop runs zero
        // times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        // Returns null when no shown view in the tree matches.
        return null;
    }

    /** Taps the item of the screen's options menu; it must be shown. */
    private static void menu(Activity screen, int itemId) {
        // Runs TripTrackRun.idle first so the activity has set up its menu before the shadow is
        // asked for it.
        TripTrackRun.idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        if (menu == null) { // the screen did not hand its menu to Activity.onCreateOptionsMenu
            // The PopupMenu only supplies an empty Menu for the activity to fill.
            menu = new PopupMenu(screen, null).getMenu();
            screen.onCreateOptionsMenu(menu);
            screen.onPrepareOptionsMenu(menu);
        }
        MenuItem item = menu.findItem(itemId);
        // A hidden item fails the test, so a test cannot select an item the user could not see.
        assertTrue(item.isVisible());
        // The handler is called directly rather than through a click on a view.
        screen.onOptionsItemSelected(item);
        TripTrackRun.idle();
    }

    /** A tap on the list's row opens the trip's details, which fetch its points. */
    private static TripDetailsActivity openDetails(Activity list, int row) throws Exception {
        listed(list);
        ((RecyclerView) list.findViewById(R.id.recyclerList)).getChildAt(row).performClick();
        // The watcher is created after the row tap but before next hands over the details
        // activity, ahead of that screen's fetch.
        Callable<Boolean> fetched = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        TripDetailsActivity details = TripTrackRun.next(list, TripDetailsActivity.class);
        // The method returns only after the trip's points are loaded.
        TripTrackRun.waitFor(fetched);
        return details;
    }

    /** The points of the lines the screen's map draws. */
    private static List<LatLng> drawn(FragmentActivity screen) {
        // A one-element array lets the lambda store the map, since a local variable captured by a
        // lambda must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        // The fragment list is copied because it grows while it is walked.
        List<Fragment> fragments = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        // Breadth-first: each fragment's children are appended to the list, and the index loop
        // reaches them because size() is read again on every pass.
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof SupportMapFragment) {
                ((SupportMapFragment) fragments.get(i)).getMapAsync(m -> map[0] = m);
            }
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        List<LatLng> points = new ArrayList<>();
        // map[0] is read right after the loop, so this relies on the getMapAsync callback having
        // run by then. Points of every polyline are concatenated in polyline order.
        for (Polyline line : map[0].getPolylines()) {
            points.addAll(line.getPoints());
        }
        return points;
    }

    /** The dialog the screen shows under that tag. */
    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        // Runs TripTrackRun.idle first so the fragment can be found by its tag.
        TripTrackRun.idle();
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag serves as the failure message when no such fragment exists.
        assertNotNull(tag, f);
        // The cast assumes the fragment's dialog is an AlertDialog.
        return (AlertDialog) f.getDialog();
    }

    /** Does what the user does, then waits until the service has the changed trips in. */
    private static void whenLoaded(Runnable action) throws Exception {
        // The watcher is created before the action, so a broadcast sent during the action is
        // caught.
        Callable<Boolean> loaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        action.run();
        TripTrackRun.waitFor(loaded);
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void contextMenu(Activity list, int row, int title) {
        // The rows are laid out first so the long press reaches the row's view.
        listed(list);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerList);
        // performLongClick returns true only when a listener consumed the press, so a row without
        // a long-press handler fails the test here.
        assertTrue(rv.getChildAt(row).performLongClick());
        // The context menu is an AlertDialog whose list adapter items give the titles through
        // toString.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String wanted = list.getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles are matched by exact string equality with the resolved resource.
            if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                TripTrackRun.idle();
                return;
            }
        }
        // When no item has that title, the test fails and names the missing title.
        throw new AssertionError("no " + wanted);
    }

    /** The list once the search panel's delay has passed. */
    private static List<String> searched(Activity search) {
        // Advances the main looper's clock by 1.1 seconds and runs what was posted within that
        // time, so a delayed search update has fired before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        return listed(search);
    }

    /**
     * Maps each trip name to the tripMetaData object that createTrip returned; startWithTrips
     * fills it, and id, serverTrip and shareAsLink read it.
     */
    private final Map<String, JsonObject> mTrips = new HashMap<>();
    /**
     * The running app's user token, set by startWithTrips for backend checks.
     */
    private String mToken;

    private int id(String trip) {
        // Backend id of a seeded trip; a name that was not seeded gives a NullPointerException.
        return mTrips.get(trip).get("id").getAsInt();
    }

    /** The trip as the backend holds it now. */
    private JsonObject serverTrip(String trip) throws Exception {
        // Asks fetchTrips for just this one trip, with the user's token.
        JsonArray trips = JsonParser.parseString(api("fetchTrips", "userToken=" + mToken + "&tripId=" + id(trip)))
                .getAsJsonObject().getAsJsonArray("trips");
        // A missing "trips" array gives null, which the delete tests expect for removed trips;
        // otherwise the first trip's metadata is returned.
        return trips == null ? null : trips.get(0).getAsJsonObject().getAsJsonObject("tripMetaData");
    }

    /** Opens the app; an earlier session recorded three trips, which the app then fetches. */
    private ModuleSelectorActivity startWithTrips() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        // the user allowed the storage the home screen asks for
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The token is copied into mToken for later backend checks.
        String token = ((TripTrackApp) home.getApplication()).getUserToken();
        mToken = token;
        long now = System.currentTimeMillis();
        // All times are whole days back from one value of now, so the trips are one day apart:
        // Work at now minus 3 days, Long ride at minus 2 and Market at minus 1. Point arguments
        // come as latitude, longitude pairs.
        mTrips.put("Work", recordTrip(token, now - 3 * DAY, "Work", "blue", 60000, 45.0, 5.0, 45.01, 5.0, 45.02, 5.0));
        mTrips.put("Long ride", recordTrip(token, now - 2 * DAY, "Long ride", "red", 300000, 45.0, 5.0, 45.1, 5.0, 45.2, 5.0));
        JsonObject market = recordTrip(token, now - DAY, "Market", "green", 1800000, 45.0, 5.0, 45.01, 5.0);
        mTrips.put("Market", market);
        // Images are posted one and two minutes after Market's start and one minute after Long
        // ride's start; Work gets none.
        postImage(market, "market1.jpg", now - DAY + 60000);
        postImage(market, "market2.jpg", now - DAY + 120000);
        postImage(mTrips.get("Long ride"), "ride1.jpg", now - 2 * DAY + 60000);
        // The fetch comes last, so the app picks up trips whose images are already posted.
        fetchTrips(home);
        return home;
    }

    private static String api(String cmd, String query) throws Exception {
        // The base URL comes from the triptrack.server system property; query is appended exactly
        // as the caller built it.
        InputStream in = new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/" + cmd + "?" + query).openStream();
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // response, and an empty body gives "". Closing the Scanner also closes the stream.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Records a finished trip as the phone's service did (a null name: never named); returns its metadata. */
    private static JsonObject recordTrip(String token, long from, String name, String category, long step,
                                         double... latLngs) throws Exception {
        // createTrip receives the start time as both ts and userTime; the tripMetaData it returns
        // holds the id and the shareCode used later.
        JsonObject meta = JsonParser.parseString(api("createTrip", "ts=" + from + "&userTime=" + from
                + "&userToken=" + token)).getAsJsonObject().getAsJsonObject("tripMetaData");
        int id = meta.get("id").getAsInt();
        long t = from;
        // latLngs is read in pairs, so its length must be even. Every point gets speed 10.0, and
        // the k-th point (from 0) gets time from + k × step.
        for (int i = 0; i < latLngs.length; i += 2, t += step) {
            api("addPoint", "lat=" + latLngs[i] + "&lng=" + latLngs[i + 1] + "&speed=10.0&time=" + t
                    + "&tripId=" + id + "&userToken=" + token);
        }
        // After the loop t is one step past the last point, so stepping back gives the last
        // point's time. Example: three points at step 60000 leave t at from + 180000, which
        // becomes from + 120000.
        t -= step;
        // idx is the last point's index, latLngs.length / 2 − 1, which is 2 for three points.
        api("updateTrip", "status=finished&idx=" + (latLngs.length / 2 - 1) + "&ts=" + t + "&tripId=" + id
                + "&userToken=" + token);
        // Name and category go in a second update. Spaces become + in the query, and a null name
        // leaves tripName out.
        api("updateTrip", "ts=" + t + (name == null ? "" : "&tripName=" + name.replace(" ", "+")) + "&category=" + category
                + "&tripId=" + id + "&userToken=" + token);
        return meta;
    }

    /** Uploads an image and posts it to the trip, as the phone's image post does. */
    private static void postImage(JsonObject trip, String file, long when) throws Exception {
        // A 64 × 48 RGB image with one pixel set, encoded as JPEG in memory.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/uploadFile?method=uploadPhoto").openConnection();
        c.setDoOutput(true);
        // The multipart body is written by hand: one part named uploaded carrying the file name
        // and the JPEG bytes, closed by the --XyZ-- terminator.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"uploaded\"; filename=\"" + file
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(jpeg.toByteArray());
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the upload; its JSON gives the url of the uploaded image.
        String url = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("url").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("type", "MSG_TRIP_IMAGE");
        // The inner message is built by string concatenation, so url and file must contain no
        // quote or backslash characters.
        message.addProperty("message", "{\"imageUrl\":\"" + url + "\",\"message\":\"" + file + "\"}");
        message.addProperty("postTime", when);
        // The shareCode ties the post to the trip.
        message.addProperty("shareCode", trip.get("shareCode").getAsString());
        c = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/postFollowerMessage").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Opening and closing the response stream completes the second request; its body is not
        // read.
        c.getInputStream().close();
    }

    /** The app asks for the user's trips (as the list's refresh does) and caches them. */
    private static void fetchTrips(Activity from) throws Exception {
        TripTrackApp app = (TripTrackApp) from.getApplication();
        // The watcher is created before the broadcast, so ALL_TRIPS_LOADED is not missed.
        Callable<Boolean> loaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        from.sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
        TripTrackRun.waitFor(loaded);
        // After the load, the helper also waits until the app no longer reports that it is
        // caching.
        TripTrackRun.waitFor(() -> !app.isCaching());
    }

    private static <T extends Activity> T openTile(ModuleSelectorActivity home, int tile, Class<T> expected) {
        TripTrackRun.tapTile(home, tile);
        // next returns the activity started from home, typed as expected.
        return TripTrackRun.next(home, expected);
    }

    /** The trip names the list shows, top to bottom. */
    private static List<String> listed(Activity list) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerList);
        // Measuring and laying the list out by hand over 1080 by 10000 pixels makes its rows exist
        // as children for the checks.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 10000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row carries its name under either tripName or trip_name; tripName is tried
            // first, then trip_name.
            TextView name = (TextView) rv.getChildAt(i).findViewById(R.id.tripName);
            names.add((name != null ? name : (TextView) rv.getChildAt(i).findViewById(R.id.trip_name)).getText().toString());
        }
        return names;
    }
}
