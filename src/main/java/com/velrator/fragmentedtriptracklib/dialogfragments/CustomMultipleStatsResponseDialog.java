/*
 * Shows a read-only summary of trip statistics: trip count, total distance, total duration, top
 * speed, average speed and a distance summed over all users. Values travel through the fragment's
 * arguments bundle, which newInstance builds and onCreateDialog reads back to fill the rows of one
 * layout. A negative duration, top speed, average speed or all-users distance hides that row
 * together with its label. doOpenAdvancedStats derives the values from per-trip results, while
 * doOpenPreprocessedStats shows values computed elsewhere.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class CustomMultipleStatsResponseDialog extends DialogFragment {
	
	private static final String TAG = "CustomMultipleStatsResponseDialog";
	
	/**
	 * Keys for the arguments bundle; each is written in newInstance and read in onCreateDialog, so
	 * both sides must use the same constant.
	 */
	private static final String NB_TRIPS = "nbTrips";
	private static final String TOTAL_DISTANCE = "totalDistance";
	private static final String TOTAL_DURATION = "totalDuration";
	private static final String FASTEST_SPEED = "fastestSpeed";
	private static final String ALL_USERS_TOTAL_DISTANCE = "allUsersTotalSpeed";
	private static final String SPEED_UNIT = "speedUnit";
	private static final String TOTAL_AVERAGE_SPEED = "totalAverageSpeed";
	
	/**
	 * The values are kept in the arguments rather than in fields, so the dialog can rebuild them
	 * when the fragment is recreated. Pass a negative duration, speed or distance to hide that
	 * row.
	 */
	public static CustomMultipleStatsResponseDialog newInstance(int nbTrips, double totalDistance, long totalDuration, float fastestSpeed, double allUsersTotalDistance, String speedUnit, float totalAverageSpeed) {
		
		CustomMultipleStatsResponseDialog frag = new CustomMultipleStatsResponseDialog();
		Bundle args = new Bundle();
		args.putInt(NB_TRIPS, nbTrips);
		args.putDouble(TOTAL_DISTANCE, totalDistance);
		args.putLong(TOTAL_DURATION, totalDuration);
		args.putFloat(FASTEST_SPEED, fastestSpeed);
		args.putDouble(ALL_USERS_TOTAL_DISTANCE, allUsersTotalDistance);
		args.putString(SPEED_UNIT, speedUnit);
		args.putFloat(TOTAL_AVERAGE_SPEED, totalAverageSpeed);
	    frag.setArguments(args);
		return frag;
	}

	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 
		 Context context = getActivity();
		 
		 NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
		 DecimalFormat df = (DecimalFormat) nf;
		 df.applyPattern("###,###.##");
		 
		 int nbTrips = getArguments().getInt(NB_TRIPS);		 
		 double totalDistance = getArguments().getDouble(TOTAL_DISTANCE);
		 long totalDuration = getArguments().getLong(TOTAL_DURATION);
		 float fastestSpeed = getArguments().getFloat(FASTEST_SPEED);
		 double allUsersTotalDistance = getArguments().getDouble(ALL_USERS_TOTAL_DISTANCE);
		 String speedUnit = getArguments().getString(SPEED_UNIT);
		 float totalAverageSpeed = getArguments().getFloat(TOTAL_AVERAGE_SPEED);

		 TripTrackApp app = (TripTrackApp) context.getApplicationContext();

		 LayoutInflater inflater = LayoutInflater.from(context);
		 View v = null;
		 v = inflater.inflate(R.layout.multiple_stats_response_dialog, null);

		 TextView tvNbTrips = (TextView) v.findViewById(R.id.stats_value_nbtrips);
		 // Concatenating with an empty string turns the int count into text.
		 tvNbTrips.setText(""+nbTrips);
		 TextView tvTotalDistance = (TextView) v.findViewById(R.id.stats_value_totaldistance);
		 tvTotalDistance.setText(app.getDistanceString(totalDistance));
		 TextView tvTotalTime = (TextView) v.findViewById(R.id.stats_value_totaltime);
		 // A negative duration means there is no value, so the label and value are both set to
		 // GONE and take no space, rather than showing a blank.
		 if (totalDuration < 0)
		 {
			 TextView label = (TextView) v.findViewById(R.id.stats_label_totaltime);
			 label.setVisibility(View.GONE);
			 tvTotalTime.setVisibility(View.GONE);
		 }
		 else
			 tvTotalTime.setText(app.getDurationString(totalDuration));
		 TextView tvMaxSpeed = (TextView) v.findViewById(R.id.stats_value_maxspeed);
		 // doOpenAdvancedStats passes -1 here when it was given no trips, because its search for
		 // the top speed starts at -1.
		 if (fastestSpeed < 0)
		 {
			 TextView label = (TextView) v.findViewById(R.id.stats_label_maxspeed);
			 label.setVisibility(View.GONE);
			 tvMaxSpeed.setVisibility(View.GONE);
		 }
		 else
			 tvMaxSpeed.setText(app.getSpeedString(fastestSpeed) + " " + speedUnit);
		 TextView tvTotalAverageSpeed = (TextView) v.findViewById(R.id.stats_value_averagespeed);
		 if (totalAverageSpeed < 0)
		 {
			 TextView label = (TextView) v.findViewById(R.id.stats_label_averagespeed);
			 label.setVisibility(View.GONE);
			 tvTotalAverageSpeed.setVisibility(View.GONE);
		 }
		 else
			 tvTotalAverageSpeed.setText(app.getSpeedString(totalAverageSpeed) + " " + speedUnit);
		 TextView tvAllUsersTotalDistance = (TextView) v.findViewById(R.id.stats_value_allusers_distance);
		 // doOpenAdvancedStats always passes -1 here, so this row appears only for preprocessed
		 // stats.
		 if (allUsersTotalDistance < 0)
		 {
			 TextView label = (TextView) v.findViewById(R.id.stats_label_allusers_distance);
			 label.setVisibility(View.GONE);
			 tvAllUsersTotalDistance.setVisibility(View.GONE);
		 }
		 else
			 tvAllUsersTotalDistance.setText(app.getDistanceString(allUsersTotalDistance));

		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder
		 .setTitle(R.string.triptrack_trip_stats_dialog_title)
		 .setView(v)
		 .setCancelable(true)
		 .setIcon(R.drawable.ic_launcher)
		 ;
		 return builder.create();
	 }
	 
	 /**
	  * Sums distance and duration over all results and keeps the highest speed among each result's
	  * highest-speed point. The overall average weights each trip's average speed by its duration:
	  * trips of 100 s at 10 and 300 s at 20 give (1000 + 6000) / 400 = 17.5. With an empty vector
	  * the count and totals are 0, the top speed stays -1 so its row is hidden, and the zero check
	  * keeps the average at 0 instead of dividing by zero.
	  */
	 public static void doOpenAdvancedStats(Context context, Vector<AdvancedStatsAsyncTaskRes> resp)
	 {
		 TripTrackApp app = (TripTrackApp) context.getApplicationContext();
		 
		 LayoutInflater inflater = LayoutInflater.from(context);
		 View v = null;
		 v = inflater.inflate(R.layout.multiple_stats_response_dialog, null);
		 
		 TextView tvNbTrips = (TextView) v.findViewById(R.id.stats_value_nbtrips);
		 tvNbTrips.setText(""+resp.size());
		 double totalDistance = 0;
		 long totalDuration = 0;
		 float fastestSpeed = -1;
		 float sumDurationxAverageSpeed = 0;
		 ClientTripPoint fastestPoint;
		 for (AdvancedStatsAsyncTaskRes r : resp)
		 {
			 totalDistance += r.getDistance();
			 totalDuration += r.getDuration();
			 // The strict comparison keeps the earlier result when two share the same top speed;
			 // starting at -1 means any non-negative speed replaces the start value.
			 if (r.getHighestSpeedPoint().getSpeed() > fastestSpeed)
			 {
				 fastestPoint = r.getHighestSpeedPoint();
				 fastestSpeed = fastestPoint.getSpeed();
			 }
			 // A long times a float yields a float, so this sum and the later division are done in
			 // float precision.
			 sumDurationxAverageSpeed += (r.getDuration() * r.getAverageSpeed());
		 }
		 // Duration-weighted average over all trips
		 float totalAverageSpeed = totalDuration > 0 ? sumDurationxAverageSpeed / totalDuration : 0f;
		 // The unit string is read from the app and shown after each speed value in the dialog.
		 String speedUnit = app.getSpeedUnitString();

		 FragmentActivity fa = (FragmentActivity) context;
		 FragmentManager fm = fa.getSupportFragmentManager();
		 // The -1 for the all-users distance hides that row.
		 CustomMultipleStatsResponseDialog mmsh = CustomMultipleStatsResponseDialog.newInstance(resp.size(), totalDistance, totalDuration, fastestSpeed, -1, speedUnit, totalAverageSpeed);
		 mmsh.show(fm, TAG);
	 }
	 
	 /**
	  * Forwards the given values unchanged, so callers pass negative values for any row they want
	  * hidden. The Context must be a FragmentActivity.
	  */
	 public static void doOpenPreprocessedStats(Context context, int nbTrips, double totalDistance, long totalDuration, float fastestSpeed, double allUsersTotalDistance, String speedUnit, float totalAverageSpeed)
	 {
		 FragmentActivity fa = (FragmentActivity) context;
		 FragmentManager fm = fa.getSupportFragmentManager();
		 CustomMultipleStatsResponseDialog mmsh = CustomMultipleStatsResponseDialog.newInstance(nbTrips, totalDistance, totalDuration, fastestSpeed, allUsersTotalDistance, speedUnit, totalAverageSpeed);
		 mmsh.show(fm, TAG);		 
	 }

}
