/*
 * Checks the app's statistics screens under Robolectric against the backend at the
 * triptrack.server address, comparing what they chart with the trips that backend returns. Most
 * tests first record trips through plain HTTP calls (api, recordTrip, earlierSession) and save the
 * user token in the default preferences. This must happen before TripTrackRun.start, so the app
 * logs in with that token and loads those trips. Each test then opens a screen, settles the main
 * looper and reads chart data or view texts. The tap helpers convert a charted value into a screen
 * position, so a tap lands where the value was drawn.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.fragmentedtriptracklib.GlobalChartsStatsActivity;
import com.velrator.fragmentedtriptracklib.GlobalStatsActivity;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.SearchTripHistoryActivity;
import com.velrator.fragmentedtriptracklib.TripDetailsActivity;
import com.velrator.fragmentedtriptracklib.TripStatsActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.dialogfragments.GraphicalStatsDialog;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.velrator.fragmentedtriptracklib.util.TimeFormater;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.TripMetaData;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.velrator.triptrackercommon.common.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Statistics: the Stats tile's charts and login stats, the graphical stats of a trip
 * (from its menu and from the live meters), the trip and global stats screens. The trips are those
 * an earlier session of this phone recorded on the backend stand-in; the figures the charts get
 * are checked against the trips the stand-in hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Both are in milliseconds; recordTrip multiplies every minute it is given (point times and
     * status times) by MIN.
     */
    private static final long MIN = 60000L, DAY = 86400000L;
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /** The paused trip: driving 0-4 min, a break to 7 min, driving to 13 min (12 points at 10 m/s). */
    private static final String PAUSED = "paused@4/4 started@7/4 finished@13/11";

    /**
     * Sends a GET to the server's base address + "/TriptrackerServer/" + cmd + "?" + query. The
     * query is not URL-encoded, so callers pass only plain values.
     */
    private static String api(String cmd, String query) throws Exception {
        InputStream in = new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/" + cmd + "?" + query).openStream();
        // The "\A" delimiter makes the whole body one token. An empty body returns "" because
        // hasNext is false. Closing the scanner also closes the stream.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Records a trip as the phone does: createTrip, a point (northwards, 10 m/s) at each minute
     * given, the status changes ("status@minute/index of the last point"), then name and category.
     */
    private static void recordTrip(String token, long from, String category, String statuses, int... minutes)
            throws Exception {
        String auth = "&userToken=" + token;
        // Both the trip's ts and userTime are the start time; the returned id ties every later
        // addPoint and updateTrip call to this trip.
        int id = GSON.fromJson(api("createTrip", "ts=" + from + "&userTime=" + from + auth), TripData.class).getId();
        for (int i = 0; i < minutes.length; i++) {
            // Latitude grows by 0.01 per point while the speed stays at 10. Point i is stamped
            // from + minutes[i] * MIN, so minutes 0 and 9 give points at the start and nine
            // minutes later.
            api("addPoint", "lat=" + (45 + i * 0.01) + "&lng=5.0&speed=10.0&time=" + (from + minutes[i] * MIN)
                    + "&tripId=" + id + auth);
        }
        // Each status is split on '@' and '/'. For example "paused@4/4" gives status "paused", ts
        // = from + 4 * MIN and idx 4.
        for (String s : statuses.split(" ")) {
            String[] p = s.split("[@/]");
            api("updateTrip", "status=" + p[0] + "&ts=" + (from + Long.parseLong(p[1]) * MIN) + "&idx=" + p[2]
                    + "&tripId=" + id + auth);
        }
        // The name is the category followed by the id, e.g. category "blue" and id 7 give "blue7".
        // It is set after the statuses, in a separate call.
        api("updateTrip", "tripName=" + category + id + "&category=" + category + "&tripId=" + id + auth);
    }

    /**
     * An earlier session of this phone: it logged in, kept the token where the app keeps it and
     * recorded three trips (the first one paused once). Returns the token.
     */
    private static String earlierSession() throws Exception {
        // The server has to be up before the first api call.
        TripTrackRun.server();
        String token = GSON.fromJson(api("createUser", "action=loguser&locale=en&lite=LITE"), User.class).getToken();
        long now = System.currentTimeMillis();
        // Twelve points: minutes 0 to 4, then 7 to 13. The break between 4 and 7 matches the
        // paused/started statuses. The tests take the first trip the server returns to be this
        // one.
        recordTrip(token, now - 3 * DAY, "blue", PAUSED, 0, 1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13);
        // Six points with one finish status and no pause. The tests take the second trip returned
        // to be this one.
        recordTrip(token, now - 2 * DAY, "red", "finished@5/5", 0, 1, 2, 3, 4, 5);
        // Only two points, nine minutes apart. Forty days back, its start can fall in a different
        // month from the other two trips.
        recordTrip(token, now - 40 * DAY, "blue", "finished@9/1", 0, 9);
        // commit writes synchronously, so the token is in place when the app later reads
        // "userToken".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", token).commit();
        return token;
    }

    /** The user's trips as the stand-in hands them out (query: e.g. "&tripId=1&fetch=status"). */
    private static List<TripData> serverTrips(String token, String query) throws Exception {
        // The query is appended straight after the token, so it must begin with '&' or be empty.
        return GSON.fromJson(api("fetchTrips", "userToken=" + token + query), FetchTripsResponse.class).getTrips();
    }

    private static void settle() {
        // Moves the main looper's clock on by two seconds, running posted and delayed work such as
        // tile animations and dialog setup.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A chart view of a screen; holder is the app's chart view when the chart sits inside one. */
    private static <T extends Chart<?>> T chart(View root, int holder, int chart) {
        // A holder of 0 searches the whole root. The cast to T is unchecked, so a wrong chart type
        // fails only where the result is used.
        return (T) (holder == 0 ? root : root.findViewById(holder)).findViewById(chart);
    }

    /** Taps a chart at (x, y) as a finger would. */
    private static void tapAt(View v, float x, float y) {
        // Down and up share one time and one point, so the chart gets a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps a chart where it drew a value (x index, value). */
    private static void tap(BarLineChartBase<?> chart, int xIndex, float val) {
        // prepare is called before the conversions so xPos and yPos work on a prepared chart; all
        // three are invoked reflectively on BarLineChartBase.
        ReflectionHelpers.callInstanceMethod(BarLineChartBase.class, chart, "prepare");
        float x = ReflectionHelpers.callInstanceMethod(BarLineChartBase.class, chart, "xPos",
                ClassParameter.from(int.class, xIndex));
        float y = ReflectionHelpers.callInstanceMethod(BarLineChartBase.class, chart, "yPos",
                ClassParameter.from(float.class, val));
        tapAt(chart, x, y);
    }

    /**
     * Tile 05 of the home grid opens the charts screen.
     */
    private static GlobalChartsStatsActivity openStatsTile(ModuleSelectorActivity home) throws Exception {
        home.findViewById(R.id.module_selector_05).performClick();
        settle();
        final GlobalChartsStatsActivity stats = TripTrackRun.next(home, GlobalChartsStatsActivity.class);
        // The scatter data arrives asynchronously, so the wait lasts until both the login stats
        // block is shown and the scatter chart has data.
        TripTrackRun.waitFor(() -> stats.findViewById(R.id.meta_stats).isShown()
                && ((Chart<?>) stats.findViewById(R.id.scatter_chart)).getData() != null);
        settle();
        return stats;
    }

    /** From the Stats tile's per-trip chart, opens a trip; returns its details once fetched in full. */
    private static TripDetailsActivity openTripFromStats(ModuleSelectorActivity home, int tripId) throws Exception {
        GlobalChartsStatsActivity stats = openStatsTile(home);
        ScatterChart scatter = chart(stats.getWindow().getDecorView(), 0, R.id.scatter_chart);
        // Taps every dot whose entry data equals tripId (boxed Integer equality). If no dot
        // matches, nothing is selected before open_trip is clicked.
        for (ScatterDataSet set : scatter.getData().getDataSets()) {
            for (Entry e : set.getYVals()) {
                if (e.getData().equals(tripId)) {
                    tap(scatter, e.getXIndex(), e.getVal());
                }
            }
        }
        // The watcher is registered before the click so the load broadcast sent while the details
        // screen starts is not missed.
        Callable<Boolean> loaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        stats.findViewById(R.id.open_trip).performClick();
        // Opening a trip finishes the charts screen.
        assertTrue(stats.isFinishing());
        TripDetailsActivity details = TripTrackRun.next(stats, TripDetailsActivity.class);
        assertEquals(tripId, details.getIntent().getIntExtra("tripId", 0));
        TripTrackRun.waitFor(loaded);
        return details;
    }

    /** The charts of the graphical stats dialog a screen opened. */
    private static View graphicalStats(FragmentActivity screen) {
        settle();
        // The dialog is found by its fragment tag. The root of its "lines" view is the dialog's
        // whole window, which holds all three charts.
        return ((GraphicalStatsDialog) screen.getSupportFragmentManager().findFragmentByTag(GraphicalStatsDialog.TAG))
                .getDialog().findViewById(R.id.lines).getRootView();
    }

    /**
     * Checks the driving/break pie and bar against the trip's status changes (ms from its start:
     * drive, break, drive), then taps the bar's latest segment and above it.
     */
    private static void checkDrivingAndBreaks(View root, TripTrackApp app, long start, long... periods) {
        // Pie entry 0 is the driving share and entry 1 the break share, both in percent. For
        // periods of 4, 3 and 6 minutes the total is 13, driving is 10/13 = 76.9 and break is 3/13
        // = 23.1.
        PieChart pie = chart(root, R.id.apple_pie2, R.id.pie_chart);
        long total = periods[0] + periods[1] + periods[2];
        assertEquals(100f * (periods[0] + periods[2]) / total, pie.getData().getDataSets().get(0).getYVals().get(0).getVal(), 0.1);
        assertEquals(100f * periods[1] / total, pie.getData().getDataSets().get(0).getYVals().get(1).getVal(), 0.1);
        // The stacked bar has one entry whose segments run newest first: for 4, 3 and 6 minutes
        // the segments are 6, 3 and 4 minutes in ms, each within 1 ms.
        BarChart bar = chart(root, R.id.stacked_bar, R.id.bar_chart);
        BarDataSet set = bar.getData().getDataSets().get(0);
        float[] segments = set.getYVals().get(0).getVals();
        assertEquals("latest period first", periods[2], segments[0], 1);
        assertEquals(periods[1], segments[1], 1);
        assertEquals(periods[0], segments[2], 1);
        assertEquals(ContextCompat.getColor(app, R.color.chart_on_break), set.getColor(1));
        // The expected toast names travelling, the latest period's start (trip start + first drive
        // + break, i.e. 7 min in for the paused trip) and its length (6 min).
        String latest = app.getString(R.string.triptrack_stats_trip_steps_click, app.getString(R.string.triptrack_stats_travelling),
                DateTimeUtils.getFormattedTime(app, start + periods[0] + periods[1]),
                TimeFormater.formatDurationInMs(periods[2], TimeFormater.Precision.AUTO));
        // Taps the middle of the first segment, which is the latest period.
        tap(bar, 0, segments[0] / 2);
        assertEquals(latest, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // y = 1 is at the very top of the chart, above every segment.
        tapAt(bar, bar.getWidth() / 2f, 1);
        assertEquals("a tap off the segments tells of the latest one", latest, ShadowToast.getTextOfLatestToast());
    }

    /** The speed line: one sample each three points, each at the trip's 10 m/s. */
    private static void checkSpeedLine(View root, int points) {
        LineChart line = chart(root, R.id.lines, R.id.line_chart);
        // One x value per three points, so 12 points give 4 samples and 6 points give 2; integer
        // division drops any remainder.
        assertEquals(points / 3, line.getData().getXVals().size());
        for (Entry e : line.getData().getDataSets().get(0).getYVals()) {
            assertEquals(10f, e.getVal(), 0);
        }
    }

    @Test
    public void statsTileChartsTheLoginStatsAndEveryTrip() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        GlobalChartsStatsActivity stats = openStatsTile(home);
        View root = stats.getWindow().getDecorView();

        // These totals are rebuilt from the server's trips in the same buckets the charts use.
        double distance = 0;
        long duration = 0;
        double[] perCategory = new double[PredefCategory.values().length];
        int[] tripsPerCategory = new int[perCategory.length];
        double[] perWeekday = new double[7];
        float[] perMonth = new float[12];
        Calendar c = Calendar.getInstance();
        for (TripData td : serverTrips(token, "")) {
            TripMetaData m = td.getTripMetaData();
            distance += m.getDistance();
            duration += m.getToTime() - m.getFromTime();
            perCategory[PredefCategory.valueOf(m.getCategory()).ordinal()] += m.getDistance();
            tripsPerCategory[PredefCategory.valueOf(m.getCategory()).ordinal()]++;
            c.setTimeInMillis(m.getFromTime());
            // Calendar counts Sunday as 1 and Saturday as 7. Adding 5 modulo 7 maps Monday (2) to
            // 0 and Sunday (1) to 6.
            perWeekday[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] += m.getDistance();
            perMonth[c.get(Calendar.MONTH)] += m.getDistance();
        }
        // the login stats of the stand-in: the user's distance, time and average speed
        assertEquals(app.getDistanceString(distance), text(stats, R.id.userTotalDistanceValue));
        // The total is cut to whole seconds before formatting, e.g. 780123 ms becomes 780000.
        assertEquals(app.getDurationString(duration / 1000 * 1000), text(stats, R.id.userTotalDurationValue));
        // Average speed is the distance per whole second of total time. The seconds are an integer
        // division, then the distance is divided as a double.
        assertEquals(app.getFullSpeedString((float) (distance / (duration / 1000))), text(stats, R.id.userAverageSpeedValue));

        // one bubble per category: its trips and their distance
        BubbleChart bubbles = chart(root, 0, R.id.bubble_chart);
        // b walks the bubble entries in enum order, counting only categories that have trips; the
        // final check below rules out extra bubbles.
        int b = 0;
        for (PredefCategory cat : PredefCategory.values()) {
            if (tripsPerCategory[cat.ordinal()] > 0) {
                BubbleEntry e = bubbles.getData().getDataSets().get(0).getYVals().get(b);
                assertEquals(app.getString(cat.getStringRes()), bubbles.getData().getXVals().get(e.getXIndex()));
                assertEquals(tripsPerCategory[cat.ordinal()], e.getVal(), 0);
                assertEquals(perCategory[cat.ordinal()], e.getSize(), 0.01);
                b++;
            }
        }
        assertEquals(b, bubbles.getData().getDataSets().get(0).getYVals().size());

        // distance per month (one set a year) and per weekday, Monday first
        BarChart months = chart(root, R.id.bars_same_month, R.id.bar_chart);
        // Months are summed across all data sets, since each year is a separate set and the same
        // month of two years shares an index.
        float[] charted = new float[12];
        for (BarDataSet set : months.getData().getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                charted[e.getXIndex()] += e.getVal();
            }
        }
        for (int i = 0; i < 12; i++) {
            assertEquals(perMonth[i], charted[i], 0.01);
        }
        BarChart days = chart(root, R.id.bars_same_day, R.id.bar_chart);
        for (BarEntry e : days.getData().getDataSets().get(0).getYVals()) {
            assertEquals(perWeekday[e.getXIndex()], e.getVal(), 0.01);
        }

        // each trip once, at its duration (s) against its distance, on an axis that has its place
        ScatterChart scatter = chart(root, 0, R.id.scatter_chart);
        int dots = 0;
        for (ScatterDataSet set : scatter.getData().getDataSets()) {
            for (Entry e : set.getYVals()) {
                TripMetaData m = serverTrips(token, "&tripId=" + e.getData()).get(0).getTripMetaData();
                assertEquals(app.getString(PredefCategory.valueOf(m.getCategory()).getStringRes()), set.getLabel());
                // The x index is the trip's duration in whole seconds, e.g. 9 minutes gives 540.
                assertEquals((m.getToTime() - m.getFromTime()) / 1000, e.getXIndex());
                assertEquals(m.getDistance(), e.getVal(), 0.01);
                // The x axis needs at least duration + 1 values for the dot to have a place.
                assertTrue("no place on the axis for trip " + e.getData(), e.getXIndex() < scatter.getData().getXVals().size());
                dots++;
            }
        }
        // Exactly the three trips of earlierSession.
        assertEquals(3, dots);
    }

    @Test
    public void tappingTheChartsOpensTheTripsOfTheCategoryMonthOrWeekdayOrTheTrip() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        GlobalChartsStatsActivity stats = openStatsTile(home);
        View root = stats.getWindow().getDecorView();
        // The second trip returned is taken to be the red one. Its start decides which month bar
        // and weekday bar get tapped.
        TripMetaData red = serverTrips(token, "").get(1).getTripMetaData();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(red.getFromTime());

        BubbleChart bubbles = chart(root, 0, R.id.bubble_chart);
        BubbleEntry first = bubbles.getData().getDataSets().get(0).getYVals().get(0);
        tap(bubbles, first.getXIndex(), first.getVal());
        // After tapping the first bubble, the label shows the red trip's distance, a count of one
        // trip and the red category name.
        assertEquals(app.getString(R.string.triptrack_stats_per_category_on_bubble_click,
                app.getDistanceString(red.getDistance(), false), 1, app.getString(PredefCategory.red.getStringRes())),
                text(stats, R.id.bubble_per_category_label));
        stats.findViewById(R.id.open_trip_category).performClick();
        SearchTripHistoryActivity history = TripTrackRun.next(stats, SearchTripHistoryActivity.class);
        assertEquals("red", history.getIntent().getStringExtra("category"));

        BarChart months = chart(root, R.id.bars_same_month, R.id.bar_chart);
        // Bar index is the Calendar month (0-based), tapped at a value of 1.
        tap(months, c.get(Calendar.MONTH), 1);
        stats.findViewById(R.id.open_trip_same_month).performClick();
        Intent month = TripTrackRun.next(stats, SearchTripHistoryActivity.class).getIntent();
        Calendar from = Calendar.getInstance();
        // The range starts on day 1 of the red trip's month. Adding one month and subtracting 1 ms
        // gives the expected end, the last millisecond of that month.
        from.setTimeInMillis((Long) month.getSerializableExtra("fromDate"));
        assertEquals(1, from.get(Calendar.DAY_OF_MONTH));
        assertEquals(c.get(Calendar.MONTH), from.get(Calendar.MONTH));
        from.add(Calendar.MONTH, 1);
        assertEquals(from.getTimeInMillis() - 1, month.getSerializableExtra("toDate"));

        BarChart days = chart(root, R.id.bars_same_day, R.id.bar_chart);
        // Same Monday-first index as the per-weekday sums. The intent carries Calendar's own
        // DAY_OF_WEEK value, not the chart index.
        tap(days, (c.get(Calendar.DAY_OF_WEEK) + 5) % 7, 1);
        stats.findViewById(R.id.same_day_button).performClick();
        Intent day = TripTrackRun.next(stats, SearchTripHistoryActivity.class).getIntent();
        assertEquals(c.get(Calendar.DAY_OF_WEEK), day.getSerializableExtra("weekDay"));

        // openTripFromStats opens a fresh charts screen from the tile, since the earlier one
        // started other screens.
        TripDetailsActivity details = openTripFromStats(home, red.getId());
        assertEquals(red.getId(), details.getTripId());
    }

    @Test
    public void aTripsMenuShowsItsDrivingBreaksSpeedAndFigures() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        TripMetaData paused = serverTrips(token, "").get(0).getTripMetaData();
        TripDetailsActivity details = openTripFromStats(home, paused.getId());

        // action_info opens the graphical stats dialog for the trip on screen.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        View root = graphicalStats(details);
        // The periods come from PAUSED: drive 0 to 4 min, break 4 to 7, drive 7 to 13.
        checkDrivingAndBreaks(root, app, paused.getFromTime(), 4 * MIN, 3 * MIN, 6 * MIN);
        checkSpeedLine(root, 12);

        // its figures, worked out by AdvancedStatsAsyncTask
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_stats));
        // The figures are filled in asynchronously, so the wait lasts until the info layout of the
        // latest dialog is shown.
        TripTrackRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.infolayout).isShown());
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // This dialog shows a bare speed with the unit appended after a space, unlike the trip
        // stats screen's full speed string.
        String unit = " " + app.getSpeedUnitString();
        assertEquals(app.getDistanceString(paused.getDistance()), text(viewer, R.id.distance));
        // The duration is the whole 13 minutes, break included.
        assertEquals(app.getDurationString(13 * MIN), text(viewer, R.id.duration));
        // Distance over 13 minutes in ms, times 1000, gives distance per second, with the break
        // counted in the time.
        assertEquals(app.getSpeedString((float) (paused.getDistance() / (13 * MIN) * 1000)) + unit, text(viewer, R.id.averagespeed));
        assertEquals(app.getSpeedString(10f) + unit, text(viewer, R.id.maxspeed));
        // Every recorded point is counted: 12 for the paused trip.
        assertEquals("12", text(viewer, R.id.nbpoints));
    }

    @Test
    public void theLiveMetersShowTheTripBeingRecorded() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        final TripTrackApp app = (TripTrackApp) home.getApplication();
        // Location permission and an enabled GPS provider let tracking start.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the host decodes no sound: its player takes each of the app's sounds as a silent one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Tile 00 opens the map screen with the tracking controls.
        home.findViewById(R.id.module_selector_00).performClick();
        settle();
        MainActivity map = TripTrackRun.next(home, MainActivity.class);
        settle();
        map.findViewById(R.id.launcher_start_tracking).performClick();
        // The trip id appears once the server has created the live trip.
        TripTrackRun.waitFor(() -> app.getTripId() != null);
        // One fix at 45, 5 moving at 10 m/s.
        TripTrackRun.gpsFix(45, 5, 10);
        // Each pass lets about 400 ms of real time go by before acting: first pause, then resume,
        // then a last pass with no click. That leaves three periods: drive, break and the open
        // drive.
        for (int id : new int[] {R.id.launcher_pause_tracking, R.id.launcher_resume_tracking, 0}) {
            Thread.sleep(400);
            settle();
            if (id != 0) {
                map.findViewById(id).performClick();
            }
        }
        // Touching the distance meter opens the same graphical stats dialog for the live trip.
        map.findViewById(R.id.container_for_distance).findViewById(R.id.meter_touchable).performClick();
        View root = graphicalStats(map);

        // Statuses come back in order: index 0 is the start, 1 the pause and 2 the resume, and
        // their gaps give the first two periods.
        List<TripStatusTracking> st = serverTrips(app.getUserToken(), "&tripId=" + app.getTripId() + "&fetch=status")
                .get(0).getTripStatusTracking();
        BarChart bar = chart(root, R.id.stacked_bar, R.id.bar_chart);
        // The last period is still open, so its length is read from the chart's newest segment and
        // passed back as the third period.
        long open = (long) bar.getData().getDataSets().get(0).getYVals().get(0).getVals()[0];
        checkDrivingAndBreaks(root, app, st.get(0).getTs(), st.get(1).getTs() - st.get(0).getTs(),
                st.get(2).getTs() - st.get(1).getTs(), open);
    }

    /** Nothing in the app starts this screen: it is started as the system would, for a trip in full. */
    @Test
    public void theTripStatsScreenShowsOneTripsFigures() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        TripMetaData paused = serverTrips(token, "").get(0).getTripMetaData();
        // Opening the trip first lets the app fetch it in full before the screen is built for it.
        openTripFromStats(home, paused.getId());

        // The screen is built directly with the trip id and LIVE_TRIP false, as the system would
        // start it from such an intent.
        TripStatsActivity screen = Robolectric.buildActivity(TripStatsActivity.class, new Intent(app, TripStatsActivity.class)
                .putExtra(TripStatsActivity.TRIP_ID, paused.getId()).putExtra(TripStatsActivity.LIVE_TRIP, false)).setup().get();
        settle();
        View root = screen.getWindow().getDecorView();
        checkDrivingAndBreaks(root, app, paused.getFromTime(), 4 * MIN, 3 * MIN, 6 * MIN);
        checkSpeedLine(root, 12);
        // The text figures stay hidden until image_less_more is clicked.
        assertTrue(!screen.findViewById(R.id.text_stats).isShown());
        screen.findViewById(R.id.image_less_more).performClick();
        assertTrue(screen.findViewById(R.id.text_stats).isShown());
        assertEquals(app.getDistanceString(paused.getDistance()), text(screen, R.id.distance));
        assertEquals(app.getDurationString(13 * MIN), text(screen, R.id.duration));
        // 13 * MIN / 1000 is 780 seconds, exact in long division, so the speed is the distance
        // over 780.
        assertEquals(app.getFullSpeedString(paused.getDistance() / (13 * MIN / 1000)), text(screen, R.id.averagespeed));
        assertEquals(app.getFullSpeedString(10f), text(screen, R.id.maxspeed));
        assertEquals("12", text(screen, R.id.nbpoints));
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Nothing in the app starts this screen: it is started as the system would, with the login stats the app got. */
    @Test
    public void theGlobalStatsScreenShowsTheLoginStatsAndLeadsToTheCharts() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        // A one-element array lets the anonymous receiver hand the intent back to the test.
        final Intent[] loginStats = new Intent[1];
        // The receiver is registered before the tile is opened, so it catches the login stats
        // broadcast. Its extras then start GlobalStatsActivity.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginStats[0] = intent;
            }
        }, new android.content.IntentFilter("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE"));
        openStatsTile(home);
        double distance = 0;
        long duration = 0;
        for (TripData td : serverTrips(token, "")) {
            distance += td.getTripMetaData().getDistance();
            duration += td.getTripMetaData().getToTime() - td.getTripMetaData().getFromTime();
        }

        GlobalStatsActivity screen = Robolectric.buildActivity(GlobalStatsActivity.class,
                new Intent(app, GlobalStatsActivity.class).putExtras(loginStats[0])).setup().get();
        // The all-users distance is expected to equal this user's sum.
        assertEquals(app.getDistanceString(distance), text(screen, R.id.allTotalDistance));
        assertEquals(app.getDistanceString(distance), text(screen, R.id.userTotalDistanceValue));
        assertEquals(app.getDurationString(duration / 1000 * 1000), text(screen, R.id.userTotalDurationValue));
        assertEquals(app.getFullSpeedString((float) (distance / (duration / 1000))), text(screen, R.id.userAverageSpeedValue));
        screen.findViewById(R.id.open_advanced_stats).performClick();
        TripTrackRun.next(screen, GlobalChartsStatsActivity.class);
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTripsTheStatsTileOpensNoScreen() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        // No earlier session ran, so the user has no trips and the charts screen is expected to
        // finish at once.
        home.findViewById(R.id.module_selector_05).performClick();
        settle();
        GlobalChartsStatsActivity stats = TripTrackRun.next(home, GlobalChartsStatsActivity.class);
        assertTrue(stats.isFinishing());
    }

    @Test
    public void aTripThatNeverPausedShowsOnlyItsSpeedLine() throws Exception {
        String token = earlierSession();
        ModuleSelectorActivity home = TripTrackRun.start();
        // The second trip is the red one, which only has a finish status.
        TripDetailsActivity details = openTripFromStats(home, serverTrips(token, "").get(1).getId());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        View root = graphicalStats(details);
        // With no break, both the pie and the stacked bar are GONE and only the speed line
        // remains.
        assertEquals(View.GONE, root.findViewById(R.id.apple_pie2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.stacked_bar).getVisibility());
        checkSpeedLine(root, 6);
    }
}
