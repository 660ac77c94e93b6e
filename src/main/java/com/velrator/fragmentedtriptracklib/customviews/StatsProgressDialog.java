/*
 * Replaces the ProgressDialog content with a custom layout showing a bar, a percentage, a
 * current/max counter, and running totals of distance and duration. show must run before
 * incrementProgressBy or updateStats, because the views are looked up only there. setMessage must
 * be called before show for its text to appear. The max and progress set on the base dialog before
 * show are copied into the custom bar.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;

public class StatsProgressDialog extends ProgressDialog {

    private Context mContext;
    private TripTrackApp mApp;
    private ProgressBar mProgressBar;
    private TextView mMessageTv;
    private TextView mPercentProgressTv;
    private TextView mCounterProgressTv;
    private TextView mDistanceTv;
    private TextView mDurationTv;
    private String mMessage;
    /**
     * Totals that add up across updateStats calls; nothing in this class resets them.
     */
    private double mDistance = 0;
    private long mDuration = 0L;

    public StatsProgressDialog(Context context) {
        super(context);
        mContext = context;
        mApp = (TripTrackApp) mContext.getApplicationContext();
    }

    public StatsProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mApp = (TripTrackApp) mContext.getApplicationContext();
    }


    @Override
    public void show() {
        super.show();
        // Replaces the default content once the dialog is showing, so the inherited progress views
        // no longer display progress.
        setContentView(R.layout.stats_progress_dialog_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Copies the base dialog's values so the custom bar starts in step with it.
        mProgressBar.setMax(getMax());
        mProgressBar.setProgress(getProgress());
        mMessageTv = (TextView) findViewById(R.id.message);
        mMessageTv.setText(mMessage);
        mPercentProgressTv = (TextView) findViewById(R.id.progressPercent);
        mCounterProgressTv = (TextView) findViewById(R.id.progressCounter);
        mDistanceTv = (TextView) findViewById(R.id.distance);
        mDurationTv = (TextView) findViewById(R.id.duration);
        syncProgressIndicators();
    }

    @Override
    public void incrementProgressBy(int diff) {
        // Both the base and the custom bar are advanced, so getProgress and the visible bar stay
        // equal.
        super.incrementProgressBy(diff);
        mProgressBar.incrementProgressBy(diff);
        syncProgressIndicators();
    }

    public void updateStats(AdvancedStatsAsyncTaskRes res) {
        // Each result adds its distance and duration to the totals, which are then formatted
        // through the app's unit helpers.
        mDistance += res.getDistance();
        mDuration+= res.getDuration();
        mDistanceTv.setText(mApp.getDistanceString(mDistance));
        mDurationTv.setText(mApp.getDurationString(mDuration));
    }

    public void setMessage(String message){
        // Only stores the text and does not call the inherited setMessage; show puts it into the
        // layout, and later calls do not change text already displayed.
        mMessage = message;
    }

    private void syncProgressIndicators() {
        int current = mProgressBar.getProgress();
        int max = mProgressBar.getMax();

        // Integer division truncates: with 7 of 9 done, 700/9 = 77, giving "77%". A max of 0 makes
        // this division throw.
        String labelPercent = (current*100/max) + "%";
        mPercentProgressTv.setText(labelPercent);

        String labelCounter = current + "/" + max;
        mCounterProgressTv.setText(labelCounter);
    }
}
