/*
 * Shows a trip's statistics as charts and text labels. The trip is looked up by the id in the
 * intent extras, falling back to the app's current trip. From it the activity fills a pie of
 * driving versus break time, a horizontal stacked bar of consecutive driving and break segments,
 * and a speed line chart, plus distance, duration, speed and point-count labels. The "live" extra
 * selects whether durations run up to the current time or stop at the last recorded event. The
 * stacked bar is built by walking the trip's started/paused/finished status events into ordered
 * segments; the same segment list is read again when a bar piece is tapped.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.HeavyStatsBubbleReq;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.HeavyStatsBubbleRes;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.HeavyStatsBubbleTask;
import com.velrator.fragmentedtriptracklib.customviews.ChartApplePieView;
import com.velrator.fragmentedtriptracklib.customviews.ChartBubbleView;
import com.velrator.fragmentedtriptracklib.customviews.ChartLineView;
import com.velrator.fragmentedtriptracklib.customviews.ChartMakerView;
import com.velrator.fragmentedtriptracklib.customviews.ChartStackedBarHorizontalView;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.SpeedStatsForChartLine;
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

public class TripStatsActivity extends TriptrackActivity implements
        View.OnClickListener {

    private ChartBubbleView mCbv;
    private TextView mErrorTextView;
    private ClientTripData mTripData;
    /**
     * Sum of driving and break milliseconds, set while building the pie and read back by the pie's
     * value formatter to turn a percentage into a duration; holds 1 until the pie is built.
     */
    private long mTotalDurationMs = 1;
    /**
     * Timestamp of the first status event; the stacked-bar axis formatter adds its offsets to this
     * to show clock times.
     */
    private Long mFirstEvent;

    /**
     * Keys of the intent extras read in onCreate.
     */
    public static final String TRIP_ID = "tripId";
    public static final String LIVE_TRIP = "liveTrip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphical_trip_stats);

        mErrorTextView = (TextView) findViewById(R.id.chartError);

        ImageView iv = (ImageView) findViewById(R.id.close);
        iv.setOnClickListener(this);

        FrameLayout frameLaout = (FrameLayout) findViewById(R.id.background);
        frameLaout.setOnClickListener(this);

        ImageView imageLessMore = (ImageView) findViewById(R.id.image_less_more);
        imageLessMore.setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, so a missing id goes through the same
        // lookup and fallback as an unknown one.
        Integer tripId = b.getInt(TRIP_ID);
        boolean live = b.getBoolean(LIVE_TRIP);

        mTripData = mApp.getTripDataFromId(tripId);
        if (mTripData == null) mTripData = mApp.getTripData();

        // Without trip data only the error text is made visible; charts and labels are left as the
        // layout defines them.
        if (mTripData == null) {
            mErrorTextView.setVisibility(View.VISIBLE);
        } else {
            initView(this, mTripData, live);
            initTextLabel(live);
            syncViews();
        }
    }

    /**
     * Sets the starting state of the text panel: with recorded points it is collapsed behind the
     * more/less toggle, without points it is shown directly and the toggle is hidden.
     */
    private void syncViews() {
        LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_stats);
        LinearLayout moreOrLess = (LinearLayout) findViewById(R.id.more_less_text_stats);
        // hide/show show more/less and text stats
        if (mTripData.getNbPoints() > 0) {
            textContainer.setVisibility(View.GONE);
            moreOrLess.setVisibility(View.VISIBLE);
        } else {
            textContainer.setVisibility(View.VISIBLE);
            moreOrLess.setVisibility(View.GONE);
        }

    }

    private void initTextLabel(boolean live) {

        // distance
        TextView distance = (TextView) findViewById(R.id.distance);
        distance.setText(mApp.getDistanceString(mTripData.getDistance()));

        // duration
        TextView duration = (TextView) findViewById(R.id.duration);
        // live is forwarded so the shown duration uses the same end point as the charts.
        duration.setText(mApp.getDurationString(mTripData
                .getTotalTripDuration(live)));

        // average
        TextView average = (TextView) findViewById(R.id.averagespeed);
        average.setText(mApp.getFullSpeedString(mTripData.getAverageSpeed()));

        TextView maxSpeed = (TextView) findViewById(R.id.maxspeed);
        maxSpeed.setText(mApp.getFullSpeedString(mTripData.getFastestSpeed()));

        TextView nbPoint = (TextView) findViewById(R.id.nbpoints);
        // Appending "" turns the int count into the String setText needs here.
        nbPoint.setText(mTripData.getNbPoints() + "");
    }

    private void initView(Context c, ClientTripData td, boolean live) {
        if (td != null) {
            ChartApplePieView apv;
            ChartStackedBarHorizontalView sbv;
            ChartLineView slv;

            ClientTripData.DriveBreakGlobalDuration global = td
                    .getDriveBreakGlobalDuration(live);

            slv = (ChartLineView) findViewById(R.id.lines);
            sbv = (ChartStackedBarHorizontalView) findViewById(R.id.stacked_bar);
            apv = (ChartApplePieView) findViewById(R.id.apple_pie2);

            // With no totals, or a driving-plus-break sum of zero, the error text replaces all
            // three charts and none of them is filled.
            if (global == null
                    || (global.breakingDuration + global.drivingDuration) == 0) {
                mErrorTextView.setVisibility(View.VISIBLE);
                sbv.setVisibility(View.GONE);
                apv.setVisibility(View.GONE);
                slv.setVisibility(View.GONE);
            } else {
                // A trip that never paused has no break share, so pie and stacked bar are hidden;
                // they are still filled below.
                if (!td.hasEverPaused()) {
                    sbv.setVisibility(View.GONE);
                    apv.setVisibility(View.GONE);
                }

                if (!td.hasEnoughPointsForChartLine()) {
                    slv.setVisibility(View.GONE);
                    mErrorTextView.setVisibility(View.VISIBLE);
                } else {
                    mErrorTextView.setVisibility(View.GONE);
                }

                // Index 0 (line colour) is the driving colour and index 1 the break colour,
                // matching entry order in the pie and the stacked bar.
                ArrayList<Integer> colors = new ArrayList<Integer>();
                colors.add(mApp.getLineColor());
                colors.add(ContextCompat.getColor(this,
                        R.color.chart_on_break));
                initAllBubbles(mCbv);
                initTravellingOnBreakPie(td, apv, colors, live);
                initTripsStatusStackedBar(td, sbv, colors, live);
                initTripSpeedLines(td, slv, colors.get(0), live);
            }
        }
    }

    /**
     * Runs a background task with the view and the current time; on success the response carries
     * both the target view and the x/y values drawn into it, and on failure the chart is left
     * unchanged.
     */
    private void initAllBubbles(final ChartBubbleView cbv) {
        if (cbv != null) {
            new HeavyStatsBubbleTask().execute(new HeavyStatsBubbleReq(this, cbv, null, (new Date()).getTime(), new HeavyStatsBubbleReq.OnResponse() {
                @Override
                public void success(HeavyStatsBubbleRes res) {
                    res.getView().setValues(res.getXvals(), res.getYvals(), null);
                }

                @Override
                public void failure() {

                }
            }));
        }
    }

    private void initTripSpeedLines(ClientTripData td, ChartLineView slv,
                                    Integer color, boolean live) {

        // The trip data fills the line chart itself and returns the sampling it used; a null
        // result leaves the chart without a press marker.
        SpeedStatsForChartLine lineStats = td.initTripSpeedLines(slv, color,
                live);

        if (lineStats != null) {
            // Make markers (displayed on pressed)
            ChartMakerView mv = new ChartMakerView(mApp
                    .getApplicationContext(), R.layout.chart_marker_layout);
            // The marker gets the sample x indexes and the sample duration so a pressed point can
            // be labelled with its time.
            mv.setIndexes(lineStats.getXs());
            mv.setSampleDuration(lineStats.getSampleDuration());

            slv.getChart().setMarkerView(mv);
        }
    }

    /**
     * Builds a two-slice pie with values stored as percentages; the formatter turns each
     * percentage back into a duration through mTotalDurationMs.
     */
    private void initTravellingOnBreakPie(ClientTripData td, ChartApplePieView apf,
                                          ArrayList<Integer> colors, boolean live) {

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        ClientTripData.DriveBreakGlobalDuration global = td.getDriveBreakGlobalDuration(live);

        apf.setUsePercentValues(true);

        if (global != null) {
            Log.d("triptrack", "trip durations=("
                    + global.drivingDuration + " " + global.breakingDuration + ")");

            // Example: driving 1,800,000 ms and break 600,000 ms give a total of 2,400,000, so
            // driving is 75% and break 25%.
            mTotalDurationMs = global.breakingDuration + global.drivingDuration;
            float drivingPercent = (float) (global.drivingDuration * 100)
                    / mTotalDurationMs;
            float breakingPercent = (float) (global.breakingDuration * 100)
                    / mTotalDurationMs;

            int index = 0;
            // Entry index 0 is driving and 1 is break, in the same order as the labels and
            // colours; when global is null the labels are still added but no entries are.
            yVals1
                    .add(new Entry(drivingPercent, index++));
            yVals1
                    .add(new Entry(breakingPercent, index++));
        }

        xVals.add(getString(R.string.triptrack_stats_travelling));
        xVals.add(getString(R.string.triptrack_stats_on_break));

        ValueFormatter vf = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Reverses the percentage: 75 with a total of 2,400,000 gives 1,800,000 ms, shown
                // as that duration followed by " (75%)"; the percentage is truncated by the int
                // cast.
                long val = (long) (mTotalDurationMs * value / 100);

                StringBuilder sb = new StringBuilder(TimeFormater
                        .formatDurationInMs(val, TimeFormater.Precision.AUTO));

                sb.append(" (");
                sb.append((int) value);
                sb.append("%)");

                return sb.toString();
            }
        };

        apf.setValues(xVals, yVals1, colors, vf);
    }

    /**
     * One bar segment: its status, its length in ms, and the timestamp at which it ends.
     */
    private class StDur {
        public St st;
        public long dur;
        public long when;

        StDur(St st, long dur, long when) {
            this.st = st;
            this.dur = dur;
            this.when = when;

            Log.d("triptrack", st.toString() + " " + dur);
        }
    }

    /**
     * UNKNOWN is only the state before the first event is read.
     */
    private enum St {
        DRIVING, NOT_DRIVING, UNKNOWN
    }

    /**
     * Converts status events into alternating driving and break segments, stacks them in reverse
     * order as one horizontal bar, and shows the tapped segment's status, start time and length in
     * a toast.
     */
    private void initTripsStatusStackedBar(ClientTripData td,
                                           ChartStackedBarHorizontalView sbv, ArrayList<Integer> colors,
                                           boolean live) {
        if (td != null) {
            ArrayList<TripStatusTracking> list = td.getTripStatusChange();

            if (list != null) {

                int n = list.size();
                long now;

                // End point of the last open segment: the current time for a live trip, otherwise
                // the last event's timestamp.
                if (live) {
                    now = (new Date()).getTime();
                } else {
                    // we are going to use last event
                    now = list.get(list.size() - 1).getTs();
                }

                // Starting at the first event's time makes the first delta zero.
                long lastTimestamp = list.get(0).getTs();
                St lastStatus = St.UNKNOWN;

                final ArrayList<StDur> durations2 = new ArrayList<StDur>();

                int i;

                mFirstEvent = list.get(0).getTs();

                // Each event closes the segment running since the previous event, labelled by the
                // status before it. Example: started@0, paused@600000, started@900000,
                // finished@1500000 yields [DRIVING 600000 ending 600000, NOT_DRIVING 300000 ending
                // 900000, DRIVING 600000 ending 1500000].
                for (i = 0; i < n; i++) {

                    long ts = list.get(i).getTs();
                    long delta = ts - lastTimestamp;

                    // on start, we have 2 possibilities :
                    // 1) first start or 2) on break
                    if (list.get(i).getStatus()
                            .equals(ClientTripMetaData.Status.started.toString())) {
                        // A first "started" adds nothing; a later one after a pause closes a break
                        // segment.
                        if (!lastStatus.equals(St.UNKNOWN)) {
                            if (lastStatus.equals(St.NOT_DRIVING)) {
                                durations2.add(new StDur(St.NOT_DRIVING,
                                        delta, ts));
                            } else if (lastStatus.equals(St.DRIVING)) {
                                Log.e("triptrack", "Unexpected status-1");
                            }
                        }
                        lastStatus = St.DRIVING;
                    } else if (list
                            .get(i)
                            .getStatus()
                            .equals(ClientTripMetaData.Status.paused
                                    .toString())) {
                        // this pause follow a start
                        if (lastStatus.equals(St.DRIVING)) {
                            // A pause after driving closes a driving segment.
                            durations2.add(new StDur(St.DRIVING, delta,
                                    ts));
                        } else {
                            Log.e("triptrack", "Unexpected status-2");
                        }

                        // app has been paused between this event and next one
                        lastStatus = St.NOT_DRIVING;
                    } else if (list
                            .get(i)
                            .getStatus()
                            .equals(ClientTripMetaData.Status.finished
                                    .toString())) {
                        // we finished or paused. In any case, previous one should have been
                        // a started or a pause
                        if (lastStatus.equals(St.DRIVING)) {
                            // A finish after driving closes a driving segment.
                            durations2.add(new StDur(St.DRIVING, delta,
                                    ts));
                        } else if (lastStatus.equals(St.NOT_DRIVING)) {
                            // maybe possible on poor devices to get two events
                            // paused and finished at the same time
                            int idx = durations2.size() - 1;

                            // After a pause, the time up to the finish is merged into the last
                            // segment if it is a break, so paused and finished together do not add
                            // a second break piece.
                            StDur stDur = durations2
                                    .get(idx);
                            if (stDur.st.equals(St.NOT_DRIVING)) {
                                stDur.dur +=
                                        delta;
                            } else {
                                durations2
                                        .add(new StDur(
                                                St.NOT_DRIVING,
                                                delta,
                                                ts));
                            }
                        }

                        lastStatus = St.NOT_DRIVING;
                    }

                    lastTimestamp = list.get(i).getTs();
                }

                // For a live trip the open stretch from the last event up to now is added. When at
                // least two segments exist, it extends the last one if the status matches or
                // appends a new one ending now; otherwise a segment is appended for the current
                // status, and nothing is added while the status is UNKNOWN.
                if (live) {
                    // we have to think about now to finish it all
                    int idx = durations2.size() - 1;
                    if (idx > 0) {
                        StDur stDur = durations2.get(idx);

                        if (stDur.st.equals(lastStatus)) {
                            stDur.dur += now - lastTimestamp;
                        } else {
                            durations2.add(new StDur(lastStatus, (now
                                    - lastTimestamp), now));
                        }
                    } else {
                        if (lastStatus.equals(St.DRIVING)) {
                            durations2.add(new StDur(St.DRIVING,
                                    (now - lastTimestamp), now));
                        } else if (lastStatus.equals(St.NOT_DRIVING)) {
                            durations2.add(new StDur(St.NOT_DRIVING,
                                    (now - lastTimestamp), now));
                        }

                    }
                }

                ArrayList<String> xVals = new ArrayList<String>();
                xVals.add(getString(R.string.triptrack_stats_trip_steps));

                ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

                int pos = 0;
                // reversedDurations[k] holds durations2[size-1-k], so the newest segment is
                // stacked first. Example: [D 600000, N 300000] becomes [300000, 600000]; the tap
                // handler maps stack index k back the same way.
                final float[] reversedDurations = new float[durations2.size()];

                for (i = durations2.size() - 1; i > -1; i--) {
                    reversedDurations[pos++] = ((float) durations2.get(i).dur);
                }

                yVals1.add(new BarEntry(reversedDurations, 0));

                ArrayList<Integer> reversedColors = colors;

                // The first stacked value is the newest segment; when it is a break, the colour
                // order is flipped so the break colour comes first.
                if (durations2.get(durations2.size() - 1).st.equals(St.NOT_DRIVING)) {
                    reversedColors = new ArrayList<Integer>();
                    for (i = (colors.size() - 1); i > -1; i--) {
                        reversedColors.add(colors.get(i));
                    }
                }

                // Axis values are ms offsets from the first event; adding mFirstEvent gives the
                // clock time shown.
                ValueFormatter yValueFormatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        long absoluteDate = (long) (mFirstEvent + value);
                        Date d = new Date(absoluteDate);
                        return DateTimeUtils.getFormattedTime(mApp, d);
                    }
                };

                // Each stacked value is a segment length in ms, shown as a duration.
                ValueFormatter valueFormatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return TimeFormater.formatDurationInMs(
                                (long) value, TimeFormater.Precision.AUTO);
                    }
                };

                sbv.getChart().getLegend().setEnabled(false);
                sbv.getChart().setOnChartValueSelectedListener(
                        new OnChartValueSelectedListener() {
                            @Override
                            public void onValueSelected(Entry e, int dataSetIndex,
                                                        Highlight h) {
                                try {
                                    // The stack index points into reversedDurations; a negative
                                    // index falls back to 0, the newest segment.
                                    int idx = h.getStackIndex();
                                    if (reversedDurations.length != 0) {
                                        StDur stDur;
                                        long duration;

                                        if (idx < 0) {
                                            // for whatever reason, we
                                            // sometimes does not have stackedIndex
                                            // use first value in this case !
                                            idx = 0;
                                            stDur = durations2.get(durations2.size() - 1);
                                            duration = (long) reversedDurations[idx];
                                        } else {
                                            duration = (long) reversedDurations[idx];
                                            stDur = durations2
                                                    .get(durations2.size() - 1 - idx);
                                        }

                                        Log.d("triptrack",
                                                "Stacked bar - clicked value is "
                                                        + duration);
                                        int statusRes;
                                        String durationString = TimeFormater
                                                .formatDurationInMs(duration,
                                                        TimeFormater.Precision.AUTO);
                                        // stDur.when is the segment's end, so subtracting its
                                        // length gives its start. Example: a break of 300000
                                        // ending at 900000 started at 600000.
                                        String whenString = DateTimeUtils
                                                .getFormattedTime(mApp,
                                                        (stDur.when - duration));

                                        // UNKNOWN falls back to the break label.
                                        switch (stDur.st) {
                                            case DRIVING:
                                                statusRes = R.string.triptrack_stats_travelling;
                                                break;
                                            case NOT_DRIVING:
                                                statusRes = R.string.triptrack_stats_on_break;
                                                break;
                                            default:
                                                statusRes = R.string.triptrack_stats_on_break;
                                                break;

                                        }

                                        // Message arguments are the status label, the start time
                                        // and the duration.
                                        String str = TripStatsActivity.this
                                                .getString(
                                                        R.string.triptrack_stats_trip_steps_click,
                                                        getString(statusRes),
                                                        whenString,
                                                        durationString);
                                        Toast.makeText(TripStatsActivity.this,
                                                str, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.e("triptrack",
                                            "Problem when click on this bar. "
                                                    + ex.getMessage());
                                }
                            }

                            @Override
                            public void onNothingSelected() {

                            }
                        });

                sbv.setValues(xVals, yVals1, reversedColors, yValueFormatter,
                        valueFormatter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the close icon and the background area dismiss the screen.
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.background) {
            finish();
        } else if (id == R.id.image_less_more) {
            toggleTextStats();
        }
    }

    /**
     * Swaps which of the two containers is visible, keeping the one-of-two state that syncViews
     * sets up.
     */
    private void toggleTextStats() {
        LinearLayout moreOrLess = (LinearLayout) findViewById(R.id.more_less_text_stats);
        LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_stats);
        if (textContainer.getVisibility() == View.GONE) {
            moreOrLess.setVisibility(View.GONE);
            textContainer.setVisibility(View.VISIBLE);
        } else {
            moreOrLess.setVisibility(View.VISIBLE);
            textContainer.setVisibility(View.GONE);
        }
    }
}
