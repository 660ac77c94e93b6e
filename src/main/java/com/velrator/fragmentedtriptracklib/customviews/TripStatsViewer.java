/*
 * Shows a trip's distance, top speed, duration, average speed and point count in a dialog. When
 * the constructor receives finished stats, it fills the views at once. Otherwise it hides the info
 * layout, shows a progress bar and runs AdvancedStatsAsyncTask on a request built from the trip
 * and the live flag. The request's callback stores the result, fills the views through initView
 * and forwards success or error to the caller's AdvancedStatsResponse, passing this dialog.
 * initView needs the content view set and mAdvancedStats non-null.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskReq;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;
import com.velrator.fragmentedtriptracklib.interfaces.AdvancedStatsResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public class TripStatsViewer extends Dialog {
	private Context mContext;
	private ClientTripData mTripData;
	private AdvancedStatsAsyncTaskRes mAdvancedStats;
	private AdvancedStatsResponse mAdvancedStatsResponse;

	/**
	 * Sets only a title: no layout is loaded and no stats are requested.
	 */
	public TripStatsViewer(Context context) {
		super(context);
		setTitle("Stats");
	}

	/**
	 * 
	 * @param context
	 * @param td
	 *            : The trip whose stats are computed when none are given
	 * @param isLive
	 *            : Passed on to the stats request
	 * @param stats
	 *            : If the AdvancedStatsAsyncTaskRes is not null (means it has
	 *            already been downloaded). Info is simply displayed.
	 * @param advancedStatsResponse : A callback to handle when stats loading has finished.
	 */
	public TripStatsViewer(Context context, ClientTripData td,
			boolean isLive, AdvancedStatsAsyncTaskRes stats
			, AdvancedStatsResponse advancedStatsResponse) {
		super(context);
		mContext = context;
		mTripData = td;
		mAdvancedStats = stats;
		mAdvancedStatsResponse = advancedStatsResponse;
		// The layout has to be set before either path below looks up views with findViewById.
		setContentView(R.layout.stats_viewer_layout);
		setTitle(R.string.triptrack_stats_title);
		if(stats != null) {
			initView();
		} else {
			LinearLayout infoLayout = (LinearLayout) findViewById(R.id.infolayout); 
			infoLayout.setVisibility(View.GONE);
			ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
			pb.setVisibility(View.VISIBLE);
			
			AdvancedStatsAsyncTaskReq req = new AdvancedStatsAsyncTaskReq(td, isLive);
			// Both onStatsReady forms do the same thing: keep the result so initView can read it,
			// fill the views, then notify the caller with this dialog rather than the Dialog
			// argument.
			req.setOnStatsReady(new AdvancedStatsResponse() {
				@Override
				public void onStatsReady(Dialog d, AdvancedStatsAsyncTaskRes res) {
					mAdvancedStats = res;
					initView();
					if(mAdvancedStatsResponse != null)
						mAdvancedStatsResponse.onStatsReady(TripStatsViewer.this, res);
				}

				@Override
				public void onStatsReady(AdvancedStatsAsyncTaskRes res) {
					mAdvancedStats = res;
					initView();
					if(mAdvancedStatsResponse != null)
						mAdvancedStatsResponse.onStatsReady(TripStatsViewer.this, res);
				}

				@Override
				public void onStatsError(AdvancedStatsAsyncTaskRes res) {
					// On error the progress bar keeps showing and the info layout stays hidden;
					// only the caller is told.
					if(mAdvancedStatsResponse != null)
						mAdvancedStatsResponse.onStatsError(TripStatsViewer.this, res);
				}

				@Override
				public void onStatsError(Dialog d, AdvancedStatsAsyncTaskRes res) {
					if(mAdvancedStatsResponse != null)
						mAdvancedStatsResponse.onStatsError(TripStatsViewer.this, res);
				}
			});
			// No reference to the task is kept, so the dialog has no handle with which to cancel
			// it.
			new AdvancedStatsAsyncTask().execute(req);
		}
	}

	private void initView() {
		TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();
		
		String speedUnit = " " + app.getSpeedUnitString();
		String distance = app.getDistanceString(mAdvancedStats.getDistance());
		// Top speed is read from the highest-speed point, so the result has to carry a non-null
		// point there.
		String maxSpeed = app.getSpeedString(mAdvancedStats.getHighestSpeedPoint().getSpeed()) + speedUnit;
		// Concatenation with an empty string turns the point count into text for the TextView.
		String nbPoints = "" + mAdvancedStats.getNbPoints();
		String duration = app.getDurationString(mAdvancedStats.getDuration());
		String averageSpeed = app.getSpeedString(mAdvancedStats.getAverageSpeed()) + speedUnit;

		TextView tvDistance = (TextView) findViewById(R.id.distance);
		tvDistance.setText(distance);
		TextView tvMaxSpeed = (TextView) findViewById(R.id.maxspeed);
		tvMaxSpeed.setText(maxSpeed);
		TextView tvDuration = (TextView) findViewById(R.id.duration);
		tvDuration.setText(duration);
		TextView tvAverage = (TextView) findViewById(R.id.averagespeed);
		tvAverage.setText(averageSpeed);
		TextView tvNbPoints = (TextView) findViewById(R.id.nbpoints);
		tvNbPoints.setText(nbPoints);
		
		// Switches from the loading state set up by the constructor's fetch path to the filled
		// layout.
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.infolayout);
		infoLayout.setVisibility(View.VISIBLE);
		ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
		pb.setVisibility(View.GONE);
	}
	
	public AdvancedStatsResponse getmAdvancedStatsResponse() {
		return mAdvancedStatsResponse;
	}

	/**
	 * The callback reads this field only when stats arrive, so a listener set after construction
	 * but before completion still gets the result.
	 */
	public void setmAdvancedStatsResponse(
			AdvancedStatsResponse mAdvancedStatsResponse) {
		this.mAdvancedStatsResponse = mAdvancedStatsResponse;
	}
}
