/*
 * Draws a trip's speed line chart into a ChartLineView and attaches a ChartMakerView marker to it.
 * buildChart needs the activity, the chart view, the trip data and mApp all present. It is
 * therefore tried both in onActivityCreated and in setData, and whichever call comes when
 * everything is in place builds the chart. setData stores the trip data and a live-tracking flag,
 * which is passed on to initTripSpeedLines.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.customviews.ChartLineView;
import com.velrator.fragmentedtriptracklib.customviews.ChartMakerView;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.SpeedStatsForChartLine;

import java.util.ArrayList;

/**
 * Trip panel displaying the speed line chart of a trip.
 */
public class TripChartStatsFragment
    extends TripTrackerFragment {

  private ClientTripData mClientTripData;

  // The line chart
  private ChartLineView mChart;
  /**
   * Live-tracking flag; set only through setData and passed to initTripSpeedLines.
   */
  private boolean mLive;

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final View rootView = inflater.inflate(R.layout.fragment_trip_chart_stats, container, false);

    mChart = (ChartLineView) rootView.findViewById(R.id.lines);

    return rootView;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Log.d("triptrack", "Creating chart fragment:" + this);


    buildChart();
  }


  private void buildChart() {
    if (getActivity() != null && mChart != null && mClientTripData != null && mApp != null) {

      final ArrayList<Integer> colors = new ArrayList<Integer>();
      colors.add(mApp.getLineColor());
      colors.add(ContextCompat.getColor(getActivity(), R.color.chart_on_break));
      // The line is drawn in mApp's line color, colors.get(0). A null result skips the marker
      // setup.
      final SpeedStatsForChartLine lineStats = mClientTripData.initTripSpeedLines(mChart, colors.get(0), mLive);

      if (lineStats != null) {
        // Display a marker on chart on click.
        final ChartMakerView mv = new ChartMakerView(mApp.getApplicationContext(), R.layout.chart_marker_layout);
        // The marker gets the x indexes and sample duration from the returned stats.
        mv.setIndexes(lineStats.getXs());
        mv.setSampleDuration(lineStats.getSampleDuration());

        mChart.getChart().setMarkerView(mv);
      }
    }

  }

  public void resetAll() {
  }
  
  
  public void setData(final ClientTripData ctd, final boolean liveTracking) {

    mClientTripData = ctd;
    mLive = liveTracking;
    

    // If the view is not yet inflated or mApp is missing, buildChart returns without drawing, and
    // onActivityCreated builds the chart later.
    buildChart();
  }

}
