/*
 * Android activity that shows global trip statistics: a summary of the user's login stats plus
 * four charts. The charts are a scatter of trips per category, bubbles per category, stacked bars
 * per month for each year, and bars per weekday. onCreate closes the activity when there are no
 * trips. Otherwise it registers four hidden chart containers, then starts one async task per
 * chart. Each success callback reveals its container, fills the chart and attaches a selection
 * listener. The listeners store the selection in fields that the "open" buttons later pass to
 * SearchTripHistoryActivity or TripDetailsActivity. Login stats come either from the app's cache
 * or from a broadcast handled by the receiver built in initReceiver.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsBubblePerCategoryReq;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsBubblePerCategoryRes;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsBubblePerCategoryTask;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameDayReq;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameDayRes;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameDayTask;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameDayTask.SameDayBarEntry;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameMonthReq;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameMonthRes;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameMonthTask;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerSameMonthTask.SameMonthBarEntry;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerTripCategoryReq;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerTripCategoryRes;
import com.velrator.fragmentedtriptracklib.asynctasks.heavystats.StatsPerTripCategoryTask;
import com.velrator.fragmentedtriptracklib.customviews.ChartBubbleView;
import com.velrator.fragmentedtriptracklib.customviews.ChartScatterView;
import com.velrator.fragmentedtriptracklib.customviews.ChartStackedBarView;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TreeMap;

public class GlobalChartsStatsActivity extends TriptrackActivity{
	/**
	 * Keys into mChartViewManager; each one maps to exactly one chart container registered in
	 * onCreate.
	 */
	private static final int CHART_PER_TRIP_CATEGORY = 1;
	private static final int CHART_PER_CATEGORY = 2;
	private static final int CHART_PER_SAME_MONTH = 3;
	private static final int CHART_PER_SAME_DAY = 4;
	
	/**
	 * Wraps one chart container. The constructor hides it, and setVisible only ever shows it
	 * (false does nothing), so once revealed a container stays visible for the life of the
	 * activity.
	 */
	private class ChartViewManager {
		LinearLayout mHolder;
        
		ChartViewManager(LinearLayout holder) {
			mHolder = holder;
			// GONE rather than INVISIBLE, so a chart whose task returns no data takes no room in
			// the layout.
			mHolder.setVisibility(View.GONE);
		}
		
		void setVisible(boolean visible) {
			if(visible) {
				mHolder.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Filled in onCreate before any stats task starts, so every success callback can look up its
	 * container by key.
	 */
	private SparseArray<ChartViewManager> mChartViewManager = new SparseArray<GlobalChartsStatsActivity.ChartViewManager>();
	
	private LinearLayout mMetaStats;
	private ProgressBar mMetaStatsLoading;
	
	private ChartScatterView mChartPerTripCategory;
	private Button mShowTripButton;
	private TextView mPerTripCategoryLabel;
	/**
	 * Set by the scatter chart's selection listener and read by mShowTripButton's click listener.
	 */
	private Integer mTripId;
	
	private ChartStackedBarView mChartStackedBarSameDay, mChartStackedBarSameMonth;
	private ChartBubbleView mBubblePerCategories;
	private TextView mSameDayLabel, mSameMonthLabel;
	private TextView mBubblePerCategoriesLabel;
	private Button mSameDayOpen, mBarSameMonthOpen, mBubblePerCategoriesOpen;
	/**
	 * Selection state for the open buttons. Each stays null until its chart's listener sets it,
	 * and the matching button stays invisible until then.
	 */
	private String mCurrentCategory = null;
	private Long mFromDate = null;
	private Long mToDate = null;
	private Integer mWeekDay = null;

	/**
	 * Indexed 0..11, the same as Calendar.MONTH and as the x index of the month chart, so one
	 * index gives the bar, the label and the calendar month.
	 */
	private static final int[] mMonthShortRes = {R.string.month_short_00, R.string.month_short_01, 
				R.string.month_short_02, R.string.month_short_03, R.string.month_short_04, R.string.month_short_05,
				R.string.month_short_06, R.string.month_short_07, R.string.month_short_08, R.string.month_short_09,
				R.string.month_short_10, R.string.month_short_11};

	private static final int[] mMonthFullRes = {R.string.month_full_00, R.string.month_full_01, 
				R.string.month_full_02, R.string.month_full_03, R.string.month_full_04, R.string.month_full_05,
				R.string.month_full_06, R.string.month_full_07, R.string.month_full_08, R.string.month_full_09,
				R.string.month_full_10, R.string.month_full_11};

	// Calendar day-of-week values, Monday first
	private static final Integer[] sDayArray = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
			Calendar.SATURDAY, Calendar.SUNDAY};
	/**
	 * Same Monday-first order as sDayArray, so an x index of 6 gives the Sunday labels and
	 * Calendar.SUNDAY.
	 */
	private static final int[] mDayShortRes = {R.string.day_short_00, R.string.day_short_01, 
				R.string.day_short_02, R.string.day_short_03, R.string.day_short_04, R.string.day_short_05, 
				R.string.day_short_06};
	private static final int[] mDayFullRes = {R.string.day_full_00, R.string.day_full_01, 
				R.string.day_full_02, R.string.day_full_03, R.string.day_full_04, R.string.day_full_05, 
				R.string.day_full_06};

	/**
	 * Zero values get an empty label, so empty bars and bubbles show no text. The float goes
	 * through its string form before becoming a Double, so 0.1f becomes 0.1 rather than the
	 * widened 0.10000000149.
	 */
	private ValueFormatter mDistanceValueFormatter = new ValueFormatter() {
		@Override
		public String getFormattedValue(float value) {
			return (value == 0)?"":
				mApp.getDistanceString(Double.valueOf("" + value), false);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Adds the login-stats action to mFilter and installs mReceiver, which renders the stats
		// when they arrive by broadcast.
		initReceiver();
		
		setContentView(R.layout.activity_global_charts_stats);
		
		// No data, no stats activity
		if(mApp.getNbTrips() == 0) {
			finish();
			return;
		}
					
		// Containers are registered, and hidden by the constructor, before the tasks below start,
		// so no callback finds a missing key.
		mChartViewManager.put(CHART_PER_TRIP_CATEGORY, new ChartViewManager((LinearLayout) findViewById(R.id.per_trip_category_container)));
		mChartViewManager.put(CHART_PER_CATEGORY, new ChartViewManager((LinearLayout) findViewById(R.id.per_category_container)));
		mChartViewManager.put(CHART_PER_SAME_MONTH, new ChartViewManager((LinearLayout) findViewById(R.id.same_month_container)));
		mChartViewManager.put(CHART_PER_SAME_DAY, new ChartViewManager((LinearLayout) findViewById(R.id.same_day_container)));
	
		mMetaStatsLoading = (ProgressBar) findViewById(R.id.meta_stats_loading);
		mMetaStats = (LinearLayout) findViewById(R.id.meta_stats);
		// The spinner stays until setLoginStatView swaps it for the stats block.
		mMetaStatsLoading.setVisibility(View.VISIBLE);
		mMetaStats.setVisibility(View.GONE);
		// User stats retrieval
		if(!mApp.getLoginStatCache().isValid()){
			requestLoginStats(true, false);
		}else{
			if(!mApp.getLoginStatCache().isRequesting()){
				setLoginStatView(mApp.getLoginStatCache());
			}
		}
		
		// Stats per category bubble chart
		mBubblePerCategoriesLabel = (TextView) findViewById(R.id.bubble_per_category_label);
		mBubblePerCategories = (ChartBubbleView) findViewById(R.id.bubble_per_category);
		mBubblePerCategoriesOpen = (Button) findViewById(R.id.open_trip_category);
		// Hidden until a bubble is selected, which also sets mCurrentCategory.
		mBubblePerCategoriesOpen.setVisibility(View.INVISIBLE);
		mBubblePerCategoriesOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(GlobalChartsStatsActivity.this, SearchTripHistoryActivity.class);
				// mCurrentCategory holds the raw category name from the response, not the
				// localized label shown on screen.
				intent.putExtra("category", mCurrentCategory);
				intent.putExtra("searchMode", true);
				startActivity(intent);
			}
		});
		
		// Month bar chart
		mBarSameMonthOpen = (Button) findViewById(R.id.open_trip_same_month);
		mBarSameMonthOpen.setVisibility(View.INVISIBLE);
		mBarSameMonthOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(GlobalChartsStatsActivity.this, SearchTripHistoryActivity.class);
				intent.putExtra("fromDate", mFromDate);
				intent.putExtra("toDate", mToDate);
				intent.putExtra("searchMode", true);
				startActivity(intent);
			}
		});
		// On empty or null data the callback returns early, so the container stays hidden.
		// Otherwise each category name is mapped through PredefCategory.valueOf, which throws for
		// a name that isn't an enum constant.
		new StatsBubblePerCategoryTask().execute(new StatsBubblePerCategoryReq(this, mBubblePerCategories, new StatsBubblePerCategoryReq.OnResponse() {
			@Override
			public void success(final StatsBubblePerCategoryRes resp) {
					
				// colors and xLabels are built in the same loop, so entry i of each belongs to
				// category i of resp.getXvals().
				ArrayList<Integer> colors = new ArrayList<Integer>();
				if(resp == null || resp.getYvals() == null || resp.getYvals().size() == 0) {
					// Keep it hidden
					return;
				}
				mChartViewManager.get(CHART_PER_CATEGORY).setVisible(true);
				// Recovering category colors and labels
				ArrayList<String> xLabels = new ArrayList<String>();
				for(String cat : resp.getXvals()) {
					colors.add(PredefCategory.valueOf(cat).getColorCode());
					
					xLabels.add(mApp.getString(PredefCategory.valueOf(cat).getStringRes()));
				}

				mBubblePerCategories.setValues(xLabels, resp.getYvals(), colors, mDistanceValueFormatter, R.string.triptrack_stats_per_category_legend);
				
				mBubblePerCategories.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					
					@Override
					public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
						Log.d("triptrack", "Click on a bubble");
						// In this chart a bubble's value is the number of trips and its size is
						// the total distance, as read below.
						BubbleEntry be = (BubbleEntry) e;
						mBubblePerCategoriesOpen.setVisibility(View.VISIBLE);
						
						// The trip count is carried as a float value, so it is cast back to int
						// for the message.
						int nbTrips = (int) be.getVal();
						String distance = mApp.getDistanceString(Double.valueOf("" + be.getSize()), false);
						String category = mApp.getString(PredefCategory.valueOf(resp.getXvals().get(be.getXIndex())).getStringRes());

						// The bubble's x index picks the category name, which the open button
						// passes to the search screen.
						mCurrentCategory = resp.getXvals().get(be.getXIndex());
						mBubblePerCategoriesOpen.setText(mApp.getString(R.string.triptrack_stats_open_all_category_button, category));
					
						String str = mApp.getString(R.string.triptrack_stats_per_category_on_bubble_click, distance, nbTrips, category);
						mBubblePerCategoriesLabel.setText(str);
					}
					
					@Override
					public void onNothingSelected() {
						// Deselecting restores the prompt and hides the button, so it never opens
						// a stale category.
						mBubblePerCategoriesLabel.setText(R.string.triptrack_stats_click_on_chart);
						mBubblePerCategoriesOpen.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			@Override
			public void failure() {
				Log.d("triptrack", "StatsBubblePerCategory stats resp ERROR");
			}
		}));
		
		// Same month chart
		mSameMonthLabel = (TextView) findViewById(R.id.same_month_label);
		mChartStackedBarSameMonth = (ChartStackedBarView) findViewById(R.id.bars_same_month);
		new StatsPerSameMonthTask().execute(new StatsPerSameMonthReq(this, mChartStackedBarSameMonth, new StatsPerSameMonthReq.OnResponse() {
			
			@Override
			public void success(final StatsPerSameMonthRes resp) {
				Log.d("triptrack", "Same month stats resp ok");
				// Maps year to its month entries. Because it is a TreeMap, years iterate in
				// ascending order.
				TreeMap<Integer, ArrayList<SameMonthBarEntry>> mapSeries = resp.getYvals();
				
				if(mapSeries == null || mapSeries.size() == 0) {
					// Keep it hidden
					return;
				}
				mChartViewManager.get(CHART_PER_SAME_MONTH).setVisible(true);
				
				// Build the xs axis 
				ArrayList<String> xs = new ArrayList<String>();
				// Always 12 month labels, whatever months have trips.
				for(int i = 0; i < 12; i++) {
					xs.add(mApp.getString(mMonthShortRes[i]));
				}
				
				// Build the ys axis 					
				Set<Integer> years = mapSeries.keySet();
				TreeMap<Integer, ArrayList<BarEntry>> ys = new TreeMap<Integer, ArrayList<BarEntry>>();
				
				// One bar series per year. Each year's list must hold at least 12 entries, indexed
				// by month, since get(i) runs to 11.
				for(Integer year : years) {					
					ArrayList<BarEntry> yValsSerie = new ArrayList<BarEntry>();
					ArrayList<SameMonthBarEntry> months = mapSeries.get(year);
				
					for(int i = 0; i < 12; i++) {
						yValsSerie.add(new BarEntry((float)months.get(i).distance, i));
					}
					ys.put(year, yValsSerie);
				}
				
				// ys is also a TreeMap keyed by the same years, so the series are passed in
				// ascending year order.
				mChartStackedBarSameMonth.setValues(xs, ys, null, mDistanceValueFormatter, mDistanceValueFormatter, false);
					
				mChartStackedBarSameMonth.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					
					@Override
					public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
						Log.d("triptrack", "Click on a chart bar");
						TreeMap<Integer, ArrayList<SameMonthBarEntry>> yVals = resp.getYvals();
						// The selected data set index is turned back into a year by its position
						// in the ascending key set. This relies on the chart's data sets keeping
						// the same year order as ys.
						Integer serieKey = (Integer) yVals.keySet().toArray()[dataSetIndex];
						ArrayList<SameMonthBarEntry> monthsForThatYear = yVals.get(serieKey);
						
						String distance = mApp.getDistanceString(Double.valueOf(e.getVal()), false);
						String month = mApp.getString(mMonthFullRes[e.getXIndex()]);
						String nbTrips = "" + monthsForThatYear.get(e.getXIndex()).nbTrips;
						String year = serieKey + "";
					
						String str = mApp.getString(R.string.triptrack_stats_same_month_on_click, distance, nbTrips, month, year);
					
						// Set 'from' and 'to' dates for the same month
						// Compute first day of the month at 00am
						Calendar calendar = new GregorianCalendar(serieKey, e.getXIndex(), 1);
						mFromDate = calendar.getTimeInMillis();
						calendar.add(Calendar.MONTH, 1);
						// One month ahead minus one millisecond gives the last instant of the
						// chosen month, so the calendar handles month lengths and leap years.
						calendar.add(Calendar.MILLISECOND, -1);
						mToDate = calendar.getTimeInMillis();
						
						mSameMonthLabel.setText(str);
						// The button text names the year and month that the stored range covers.
						mBarSameMonthOpen.setText(getString(R.string.triptrack_open_trips_of_month, year, month));
						mBarSameMonthOpen.setVisibility(View.VISIBLE);
						
					}
					
					@Override
					public void onNothingSelected() {
						mSameMonthLabel.setText(R.string.triptrack_stats_click_on_chart);
						mBarSameMonthOpen.setVisibility(View.INVISIBLE);
					}
				});
			}

			@Override
			public void failure() {
				Log.d("triptrack", "Same month stats resp ERROR");
			}
		}));
		
		// Same day chart
		mSameDayOpen = (Button) findViewById(R.id.same_day_button);
		mSameDayOpen.setVisibility(View.INVISIBLE);
		mSameDayOpen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(GlobalChartsStatsActivity.this, SearchTripHistoryActivity.class);
				intent.putExtra("weekDay", mWeekDay);
				intent.putExtra("searchMode", true);
				startActivity(intent);	
			}
		});
			
		mSameDayLabel = (TextView) findViewById(R.id.same_day_label);
		mChartStackedBarSameDay = (ChartStackedBarView) findViewById(R.id.bars_same_day);
		new StatsPerSameDayTask().execute(new StatsPerSameDayReq(this, mChartStackedBarSameDay, new StatsPerSameDayReq.OnResponse() {
			
			@Override
			public void success(final StatsPerSameDayRes resp) {
				// Builds 7 weekday labels and 7 bars, Monday first; resp.getYvals() must hold an
				// entry for each of the 7 indexes.
				mChartViewManager.get(CHART_PER_SAME_DAY).setVisible(true);
				
				ArrayList<String> xs = new ArrayList<String>();
				for(int i = 0; i < 7; i++) {
					xs.add(mApp.getString(mDayShortRes[i]));
				}
				
				ArrayList<BarEntry> ys = new ArrayList<BarEntry>();
				for(int i = 0; i < 7; i++) {
					ys.add(new BarEntry((float)resp.getYvals().get(i).distance, i));
				}
				ArrayList<Integer> colors = new ArrayList<Integer>();
				// A single series, so one color, the app's line color, is enough.
				colors.add(mApp.getLineColor());
				
				mChartStackedBarSameDay.setValues(xs, ys, colors, mDistanceValueFormatter, mDistanceValueFormatter, false, R.string.triptrack_stats_same_day_legend);
				
				mChartStackedBarSameDay.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					
					@Override
					public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
						Log.d("triptrack", "Click on a chart bar");
						ArrayList<SameDayBarEntry> yVals = resp.getYvals();
						String distance = mApp.getDistanceString(Double.valueOf(e.getVal()), false);
						String day = mApp.getString(mDayFullRes[e.getXIndex()]);
						// The trip count comes from the response entry at the same x index as the
						// selected bar.
						String nbTrips = "" + yVals.get(e.getXIndex()).nbTrips;
					
						String str = mApp.getString(R.string.triptrack_stats_same_day_on_click, distance, nbTrips, day);
				
						mSameDayLabel.setText(str);
						// Converts the Monday-first x index into a Calendar constant for the
						// search screen. For example, index 0 gives Calendar.MONDAY.
						mWeekDay = sDayArray[e.getXIndex()];
						mSameDayOpen.setText(getString(R.string.triptrack_open_trips_of_day, day));
						mSameDayOpen.setVisibility(View.VISIBLE);
						
					}
					
					@Override
					public void onNothingSelected() {
						mSameDayLabel.setText(R.string.triptrack_stats_click_on_chart);
						mSameDayOpen.setVisibility(View.INVISIBLE);
					}
				});
			}

			@Override
			public void failure() {
				Log.d("triptrack", "Same day stats resp ERROR");
			}
		}));
		
		// Trip per categories label
		mPerTripCategoryLabel = (TextView) findViewById(R.id.per_trip_category_label);
		
		// Trip per categories chart
		mChartPerTripCategory = (ChartScatterView) findViewById(R.id.per_trip_category);

		mShowTripButton = (Button) findViewById(R.id.open_trip);
		mShowTripButton.setVisibility(View.INVISIBLE);
		mShowTripButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the trip details and closes this activity, so returning from details skips
				// the stats screen.
				showTrip(mTripId);
				finish();
			}
		});
		
		new StatsPerTripCategoryTask().execute(new StatsPerTripCategoryReq(this, mChartPerTripCategory, new StatsPerTripCategoryReq.OnResponse() {
			
			@Override
			public void success(StatsPerTripCategoryRes resp) {	
				
				if(resp.getYvals() == null || resp.getYvals().size() == 0) {
					// Keep it hidden
					return;
				}

				// Unlike the other callbacks, this one only reveals its chart after the response's
				// y values are found non-empty.
				mChartViewManager.get(CHART_PER_TRIP_CATEGORY).setVisible(true);
				mChartPerTripCategory.setValues(resp.getXvals(), resp.getYvals(), mDistanceValueFormatter);
				
				mChartPerTripCategory.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					
					@Override
					public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
						// Each scatter entry carries its trip id as its data payload.
						mTripId = (Integer) e.getData();
						
						ClientTripData ctd = mApp.getTripDataFromId(mTripId);
						// When no trip matches the id, the label and button are left as they were.
						if(ctd != null) {
							String name = ctd.getTripName();
							// Duration is the trip's end time minus its start time. The date shown
							// is the start time in the locale's short format.
							String duration = mApp.getDurationString(ctd.getToTime() - ctd.getFromTime());
							String distance = mApp.getDistanceString(ctd.getDistance(), false);
							String date = DateFormat.getDateInstance(DateFormat.SHORT).format(ctd.getFromTime());

							String str = mApp.getString(R.string.triptrack_stats_ctegory_trip_click, name, date, distance, duration);
							
							mPerTripCategoryLabel.setText(str);
							mShowTripButton.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onNothingSelected() {
						mPerTripCategoryLabel.setText(R.string.triptrack_stats_click_on_chart);
						mShowTripButton.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			@Override
			public void failure() {
				Log.d("triptrack", "Stat per trip resp ERROR");
			}
		}));
	}
	
	 // Event receive actions -------------------------------------------------
	@Override
	protected void initReceiver() {
		super.initReceiver();
		// The receiver reacts only to this action, so the sender must broadcast exactly this
		// string.
		mFilter.addAction("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE");
		mReceiver = new TriptrackerReceiver() {
			@Override
			public void onReceiveCustomized(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				String action = intent.getAction();
				Log.d("triptrack", "GlobalChartsStatsActivity receiver called");
				// Bundle getters return 0 for missing keys, so absent extras become zero stats
				// rather than failing. The cache is updated before rendering, so later visits find
				// it valid.
				if(action.equals("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE")){
					if(bundle!=null){
						Double allTotalDistance = bundle.getDouble("allTotalDistance");
						Integer userNbTrips = bundle.getInt("userNbTrips");
						Double userTotalDistance = bundle.getDouble("userTotalDistance");
						Long userTotalDuration = bundle.getLong("userTotalDuration");
						mApp.getLoginStatCache().setData(allTotalDistance, userNbTrips, userTotalDistance, userTotalDuration);
						setLoginStatView(mApp.getLoginStatCache());
					}
				}
			}
		};
	}

	/**
	 * Sends the trip id as the "tripId" extra to the details screen.
	 */
	private void showTrip(Integer tripId) {
        Intent intent = new Intent(GlobalChartsStatsActivity.this, TripDetailsActivity.class);
		intent.putExtra("tripId", tripId);
		startActivity(intent);
	}
	
	/**
	 * Fills the three user stat views from the cache and then swaps the spinner for the stats
	 * block. Both onCreate and the receiver call it.
	 */
	private void setLoginStatView(TripTrackApp.LoginStatCache cache){
		TextView tvUserTotalDistance = (TextView) findViewById(R.id.userTotalDistanceValue);
		TextView tvUserTotalDuration = (TextView) findViewById(R.id.userTotalDurationValue);
		TextView tvUserAverageSpeed = (TextView) findViewById(R.id.userAverageSpeedValue);
		tvUserTotalDistance.setText(mApp.getDistanceString(Double.valueOf(cache.getUserTotalDistance())));
		// The cached duration is multiplied by 1000 before formatting. For example, 3600 becomes
		// 3600000.
		tvUserTotalDuration.setText(mApp.getDurationString(Long.valueOf(cache.getUserTotalDuration()*1000L)));
		// Average speed is total distance divided by total duration in the cache's own units. For
		// example, 10000 over 3600 gives about 2.78.
		tvUserAverageSpeed.setText(mApp.getFullSpeedString((float)(cache.getUserTotalDistance()/cache.getUserTotalDuration())));
		mMetaStatsLoading.setVisibility(View.GONE);
		mMetaStats.setVisibility(View.VISIBLE);
	}
}
