/*
 * Shows a dialog with three charts of one trip: a pie of driving versus break time, a horizontal
 * stacked bar of the successive driving and break periods, and a speed line chart that the trip
 * data fills itself. doOpen shows the fragment only when the trip exists and its drive plus break
 * duration is non-zero. onCreateDialog reloads the trip by id, falling back to the app's current
 * trip, inflates the layout and passes it to initView, which repeats the duration check and fills
 * each chart. The live flag picks the app's current trip in doOpen and makes the stacked bar run
 * its last period up to the current time. mTotalDurationMs and mFirstEvent are set while the
 * charts are built and read later by their value formatters.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.customviews.ChartApplePieView;
import com.velrator.fragmentedtriptracklib.customviews.ChartLineView;
import com.velrator.fragmentedtriptracklib.customviews.ChartStackedBarHorizontalView;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.util.TimeFormater;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("InflateParams")
public class GraphicalStatsDialog extends DialogFragment {

    /**
     * Fragment tag passed to show in doOpen.
     */
    public static final String TAG = GraphicalStatsDialog.class.getCanonicalName();
    private static final String TRIP_ID = "tripId";
    private static final String LIVE_TRIP = "liveTrip";

    private Context mContext;
    private ClientTripData mTripData;
    private View mDialoglayout;
    private TripTrackApp mApp;
    /**
     * Overwritten with the drive plus break sum in initTravellingOnBreakPie; the pie formatter
     * multiplies it by a slice percentage to get milliseconds back.
     */
    private long mTotalDurationMs = 1;// not 0. It is to avoid division by 0.
    /**
     * Timestamp of the first status change, set in initTripsStatusStackedBar; the bar's axis
     * formatter adds axis values to it, so it must be set before the chart draws.
     */
    private Long mFirstEvent;

    /**
     * Maps the trip status strings onto two states; UNKNOWN is only the starting state before any
     * started, paused or finished entry has been seen.
     */
    private enum St {
        DRIVING,
        NOT_DRIVING,
        UNKNOWN
    }

    /**
     * One stacked-bar period: its state, its length in milliseconds, and in when the timestamp at
     * which it was added (the closing event, or now for a live tail). The click listener takes
     * when minus the length as the period's start.
     */
    private class StDur {
        public St st;
        public long dur;
        public long when;//event time

        StDur(St st, long dur, long when) {
            this.st = st;
            this.dur = dur;
            this.when = when;
            Log.d("triptrack", st.toString() + " " + dur);
        }
    }

    /**
     * Trip id and live flag go into the arguments bundle so onCreateDialog can read them after a
     * recreation.
     */
    public static GraphicalStatsDialog newInstance(int tripId, boolean live) {
        GraphicalStatsDialog frag = new GraphicalStatsDialog();
        Bundle args = new Bundle();
        args.putInt(TRIP_ID, tripId);
        args.putBoolean(LIVE_TRIP, live);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Returns null without showing anything when tripId is null, the trip can't be found, or it
     * has no drive or break time; otherwise returns the fragment it has just shown.
     */
    public static GraphicalStatsDialog doOpen(Context c, Integer tripId, Boolean live) {
        GraphicalStatsDialog sd = null;

        if (tripId != null) {

            TripTrackApp app = (TripTrackApp) c.getApplicationContext();
            ClientTripData td;
            // A live trip is taken from the app's current trip data, but tripId is still passed on
            // to newInstance.
            if (live){
                td = app.getTripData();
            }else{
                td = app.getTripDataFromId(tripId);
            }

			if(td != null){
                ClientTripData.DriveBreakGlobalDuration global = td.getDriveBreakGlobalDuration(live);
                // A null result or a zero total leaves nothing to chart, so the dialog is never
                // opened.
                if (global == null || global.breakingDuration + global.drivingDuration == 0) {
                    return null;
                }else {
                    FragmentActivity fa = (FragmentActivity) c;
                    FragmentManager fm = fa.getSupportFragmentManager();
                    sd = GraphicalStatsDialog.newInstance(tripId, live);
                    sd.show(fm, TAG);
                }
            }
        }
        return sd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int tripId = getArguments().getInt(TRIP_ID);
        boolean live = getArguments().getBoolean(LIVE_TRIP);

        mContext = this.getActivity();
        mApp = (TripTrackApp) mContext.getApplicationContext();
        // The live flag plays no part in this lookup: the stored trip by id is tried first, and
        // the app's current trip is used only when that returns null.
        mTripData = mApp.getTripDataFromId(tripId);
        if (mTripData == null){
            mTripData = mApp.getTripData();
        }

        // A null root is passed because the AlertDialog becomes the view's parent; the class-level
        // SuppressLint silences the lint warning this raises.
        mDialoglayout = LayoutInflater.from(mContext).inflate(R.layout.trip_graphical_stats, null);
        initView(mContext, mDialoglayout, mTripData, live);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.triptrack_info_title)
                .setIcon(R.drawable.ic_launcher)
                .setView(mDialoglayout);

        return builder.create();
    }


    private void initView(Context c, View v, ClientTripData td, boolean live) {

		// With no trip or no duration the method returns early, and the dialog still opens showing
		// the inflated layout with its charts left empty.
		if(td != null){
			ClientTripData.DriveBreakGlobalDuration global = td.getDriveBreakGlobalDuration(live);
			if (global == null || global.breakingDuration + global.drivingDuration == 0) {
				return;
			}else {
				ChartLineView slv = (ChartLineView) mDialoglayout.findViewById(R.id.lines);
				ChartStackedBarHorizontalView sbv = (ChartStackedBarHorizontalView) mDialoglayout.findViewById(R.id.stacked_bar);
				ChartApplePieView apv = (ChartApplePieView) mDialoglayout.findViewById(R.id.apple_pie2);

				// A trip that never paused has no break periods; the bar and pie are hidden but
				// are still filled below.
				if (!td.hasEverPaused()) {
					sbv.setVisibility(View.GONE);
					apv.setVisibility(View.GONE);
				}

				// Index 0 is the driving color and index 1 the break color; the pie entries, the
				// stacked bar's color reversal and the speed line all rely on this order.
				ArrayList<Integer> colors = new ArrayList<>();
				colors.add(ContextCompat.getColor(mContext, R.color.chart_driving));
				colors.add(ContextCompat.getColor(mContext, R.color.chart_on_break));

				initTravellingOnBreakPie(td, apv, colors, live);
				initTripsStatusStackedBar(td, sbv, colors, live);
				initTripSpeedLines(td, slv, colors.get(0), live);
			}
		}
    }

    private void initTripSpeedLines(ClientTripData td, ChartLineView slv, Integer color, boolean live) {
        td.initTripSpeedLines(slv, color, live);
    }

    private void initTravellingOnBreakPie(ClientTripData td, ChartApplePieView apf, ArrayList<Integer> colors, boolean live) {

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ClientTripData.DriveBreakGlobalDuration global = td.getDriveBreakGlobalDuration(live);
        // With percent values on, the formatter below receives a percentage rather than a raw
        // entry value.
        apf.setUsePercentValues(true);

        if (global != null) {
            Log.d("triptrack", "trip durations=(" + global.drivingDuration + " " + global.breakingDuration + ")");
            mTotalDurationMs = global.breakingDuration + global.drivingDuration;

            // Example: 30 min driving (1,800,000 ms) and 10 min break (600,000 ms) give a total of
            // 2,400,000 ms, so 75% and 25%.
            float drivingPercent = (float) (global.drivingDuration * 100) / mTotalDurationMs;
            float breakingPercent = (float) (global.breakingDuration * 100) / mTotalDurationMs;

            // Entry indexes 0 and 1 line up with the two labels in xVals and with the two colors.
            yVals1.add(new Entry(drivingPercent, 0));
            yVals1.add(new Entry(breakingPercent, 1));
        }

        ArrayList<String> xVals = new ArrayList<>();
        xVals.add(getString(R.string.triptrack_stats_travelling));
        xVals.add(getString(R.string.triptrack_stats_on_break));

        apf.setValues(xVals, yVals1, colors, new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {

                // Turns the percentage back into a duration: 25% of 2,400,000 ms is 600,000 ms.
                // The (int) cast truncates the percent text, so 33.9 is shown as 33%.
                long val = (long) (mTotalDurationMs * value / 100);
                StringBuilder sb = new StringBuilder(TimeFormater.formatDurationInMs(val, TimeFormater.Precision.AUTO));
                sb.append(" (");
                sb.append((int) value);
                sb.append("%)");
                return sb.toString();
            }
        });
    }

    private void initTripsStatusStackedBar(final ClientTripData td, final ChartStackedBarHorizontalView sbv, final ArrayList<Integer> colors, boolean live) {

        if (td != null) {
            ArrayList<TripStatusTracking> list = td.getTripStatusChange();
            if (list != null) {
                // The list must hold at least one entry, because its first and last elements are
                // read before the loop.
                int n = list.size();

                long now;
                // When the trip is not live, now is the last event's time; it is only used by the
                // live tail below.
                if (live) {
                    now = new Date().getTime();
                } else {
                    now = list.get(list.size() - 1).getTs();
                }

                // Starting from the first timestamp makes the first delta zero, so the first event
                // closes no period.
                long lastTimestamp = list.get(0).getTs();
                St lastStatus = St.UNKNOWN;

                final ArrayList<StDur> durations = new ArrayList<>();

                mFirstEvent = list.get(0).getTs();

                // Walks the status changes as a state machine. Each recognised event closes the
                // period since the previous entry. Example: started at 0, paused at 10 min,
                // started at 15 min, finished at 35 min gives DRIVING 10 min, NOT_DRIVING 5 min,
                // DRIVING 20 min.
                for (int i = 0; i < n; i++) {
                    long ts = list.get(i).getTs();
                    long deltaTs = ts - lastTimestamp;

                    // A start closes a break period; the first start only sets DRIVING, because
                    // the state is still UNKNOWN.
                    if (list.get(i).getStatus().equals(ClientTripMetaData.Status.started.toString())) {
                        if (!lastStatus.equals(St.UNKNOWN)) {
                            if (lastStatus.equals(St.NOT_DRIVING)) {//case NOT_DRIVING + DRIVING => one period of NOT_DRIVING
                                durations.add(new StDur(St.NOT_DRIVING, deltaTs, ts));
                            } else if(lastStatus.equals(St.DRIVING)){//case DRIVING + DRIVING ===> Inconsistency
                                Log.e("triptrack", "Unexpected status-1");
                            }
                        }
                        lastStatus = St.DRIVING;

                    } else if (list.get(i).getStatus().equals(ClientTripMetaData.Status.paused.toString())) {
                        // A pause closes a driving period; after UNKNOWN or a break it only logs
                        // an error, and that gap is not recorded.
                        if (lastStatus.equals(St.DRIVING)) {
                            durations.add(new StDur(St.DRIVING, deltaTs, ts));
                        } else {
                            Log.e("triptrack", "Unexpected status-2");
                        }
                        lastStatus = St.NOT_DRIVING;

                    } else if (list.get(i).getStatus().equals(ClientTripMetaData.Status.finished.toString())) {
                        if (lastStatus.equals(St.DRIVING)) {//case DRIVING + NOT_DRIVING => one period of DRIVING
                            durations.add(new StDur(St.DRIVING, deltaTs, ts));
                        } else if (lastStatus.equals(St.NOT_DRIVING)) {
                            // A finish after a pause merges into the last period when that period
                            // is a break, so a pause followed by a finish shows as one break.
                            int idx = durations.size() - 1;
                            StDur stDur = durations.get(idx);
                            if (stDur.st.equals(St.NOT_DRIVING)) {//case NOT_DRIVING + NOT_DRIVING => extend last item (do not add another one)
                                stDur.dur += deltaTs;
                            } else {
                                durations.add(new StDur(St.NOT_DRIVING, deltaTs, ts));
                            }
                        }
                        lastStatus = St.NOT_DRIVING;
                    }
                    // Updated for every entry, including statuses that match none of the three
                    // branches, whose gap is therefore not counted.
                    lastTimestamp = list.get(i).getTs();
                }

                // For a live trip, the time from the last event to now is added in the last known
                // state. Example: a pause at 10:00 with now at 10:07 adds 7 min of break. With two
                // or more periods a matching tail is merged into the last one; with zero or one
                // period the tail is always appended as a new entry.
                if (live) {
                    int idx = durations.size() - 1;
                    if (idx > 0) {
                        StDur stDur = durations.get(idx);
                        if (stDur.st.equals(lastStatus)) {//case lastStatus + lastStatus => extend last item (do not add another one)
                            stDur.dur += now - lastTimestamp;
                        } else {
                            durations.add(new StDur(lastStatus, now - lastTimestamp, now));
                        }
                    } else {
                        if (lastStatus.equals(St.DRIVING)) {//case UNKNOWN + DRIVING
                            durations.add(new StDur(St.DRIVING, now - lastTimestamp, now));
                        } else if (lastStatus.equals(St.NOT_DRIVING)) {//case UNKNOWN + NOT_DRIVING
                            durations.add(new StDur(St.NOT_DRIVING, now - lastTimestamp, now));
                        }
                    }
                }

                ArrayList<String> xVals = new ArrayList<>();
                // One x label, because the whole trip is a single bar.
                xVals.add(mContext.getString(R.string.triptrack_stats_trip_steps));

                ArrayList<BarEntry> yVals1 = new ArrayList<>();
                int j = 0;
                // Filled in reverse, so reversedDurations[0] is the latest period. Example: durations D
                // 10 min, B 5 min, D 20 min give reversedDurations 20, 5, 10 min.
                final float[] reversedDurations = new float[durations.size()];
                for (int i = durations.size() - 1; i > -1; i--) {
                    reversedDurations[j++] = durations.get(i).dur;
                }
                // Passing a float array makes one stacked bar at x index 0, with one segment per
                // period.
                yVals1.add(new BarEntry(reversedDurations, 0));

                ArrayList<Integer> orderedColors;
                // When the latest period is a break, the colors are reversed so that color index 0
                // matches the status of reversedDurations[0].
                if (durations.get(durations.size() - 1).st.equals(St.NOT_DRIVING)) {
                    orderedColors = new ArrayList<>();
                    for (int i = colors.size() - 1; i > -1; i--) {
                        orderedColors.add(colors.get(i));
                    }
                } else {
                    orderedColors = colors;
                }

                ValueFormatter yValueFormatter = new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {

                        // Treats the axis value as milliseconds after the first event: 600,000
                        // prints the first event's clock time plus ten minutes.
                        long absoluteDate = (long) (mFirstEvent + value);
                        Date d = new Date(absoluteDate);
                        return DateTimeUtils.getFormattedTime(mContext, d);
                    }
                };

                ValueFormatter valueFormatter = new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {
                        // Segment labels show each period's length as a duration.
                        return TimeFormater.formatDurationInMs((long) value, TimeFormater.Precision.AUTO);
                    }
                };

                sbv.getChart().getLegend().setEnabled(false);
                sbv.getChart().setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                    @Override
                    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

                        try {
                            // A negative stack index is treated as the latest segment. Otherwise
                            // the index is mapped back through the reversal: with three periods,
                            // index 0 is durations[2] and index 2 is durations[0].
                            int idx = h.getStackIndex();
                            if (reversedDurations.length != 0) {
                                StDur stDur;
                                long duration;
                                if (idx < 0) {
                                    stDur = durations.get(durations.size() - 1);
                                    duration = (long) reversedDurations[0];
                                } else {
                                    duration = (long) reversedDurations[idx];
                                    stDur = durations.get(durations.size() - 1 - idx);
                                }

                                Log.d("triptrack", "Stacked bar - clicked value is " + duration);

                                String durationString = TimeFormater.formatDurationInMs(duration, TimeFormater.Precision.AUTO);

                                // The period's start is computed as its stored when minus the
                                // selected duration.
                                String whenString = DateTimeUtils.getFormattedTime(mContext, Long.valueOf(stDur.when - duration));

                                int statusRes;

                                switch (stDur.st) {
                                    case DRIVING:
                                        statusRes = R.string.triptrack_stats_travelling;
                                        break;
                                    case NOT_DRIVING:
                                        statusRes = R.string.triptrack_stats_on_break;
                                        break;
                                    // Any other state gets the break label.
                                    default:
                                        statusRes = R.string.triptrack_stats_on_break;
                                        break;
                                }

                                String str = mContext.getString(R.string.triptrack_stats_trip_steps_click,
                                        mContext.getString(statusRes),
                                        whenString,
                                        durationString);
                                Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e("triptrack", "Problem when click on this bar. " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onNothingSelected() {
                    }
                });

                // Uses the reordered colors so that the first color matches the state of the
                // latest period, which is drawn as the first segment.
                sbv.setValues(xVals, yVals1, orderedColors, yValueFormatter, valueFormatter);
            }
        }
    }
}
