/*
 * Shows totals passed in as intent extras: a distance covering all users, and the current user's
 * distance, duration and average speed, next to the user's avatar. A close button ends the screen.
 * A second button opens the detailed charts and is enabled only when the application holds at
 * least one trip.
 */
package com.velrator.fragmentedtriptracklib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.customviews.CircleImageView;

public class GlobalStatsActivity extends TriptrackActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_stats);

        // getDouble, getInt and getLong return zero for a missing key, so an absent statistic
        // shows as zero.
        Bundle b = getIntent().getExtras();
        Double allTotalDistance = b.getDouble("allTotalDistance");
        Integer userNbTrips = b.getInt("userNbTrips");
        Double userTotalDistance = b.getDouble("userTotalDistance");
        Long userTotalDuration = b.getLong("userTotalDuration");

        CircleImageView iv = (CircleImageView)findViewById(R.id.avatarImage);
        iv.setImageBitmap(mApp.getUser_2().getBitmap());

        TextView tvAlltotalDistance = (TextView)findViewById(R.id.allTotalDistance);
        TextView tvUserTotalDistance = (TextView)findViewById(R.id.userTotalDistanceValue);
        TextView tvUserTotalDuration = (TextView)findViewById(R.id.userTotalDurationValue);
        TextView tvUserAcerageSpeed = (TextView)findViewById(R.id.userAverageSpeedValue);

        tvAlltotalDistance.setText(mApp.getDistanceString(allTotalDistance));
        tvUserTotalDistance.setText(mApp.getDistanceString(userTotalDistance));
        // The duration extra is multiplied by 1000 before formatting; for example, 90 becomes
        // 90000.
        tvUserTotalDuration.setText(mApp.getDurationString(1000 * userTotalDuration));
        // Average speed is distance divided by duration, or zero when the duration is zero or
        // less. For example, 30 over 60 gives 0.5, which is then cast to float.
        tvUserAcerageSpeed.setText(mApp.getFullSpeedString((float) (userTotalDuration > 0 ? userTotalDistance / userTotalDuration : 0d)));

        findViewById(R.id.close).setOnClickListener(this);
        Button launchAdvancedStats = (Button)findViewById(R.id.open_advanced_stats);
        launchAdvancedStats.setEnabled(mApp.getNbTrips() > 0);
        launchAdvancedStats.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.close) {
            finish();
        } else if (viewId == R.id.open_advanced_stats) {
            showFullChartStats();
        }
    }

}
