/*
 * Lists past trips as text or thumbnails, with a search panel fragment that can be shown or hidden
 * above the list. Intent extras can preset filters on a category, a date range and a weekday; any
 * one of them forces search mode and is pushed into the panel, and the getPredefined methods hand
 * the same values back to callers. Filter requests from the panel arrive through filter or
 * filterOn and are passed to the list fragments, which report counts back through
 * updateTripCounter and setNbMatches. mSearchMode sets the panel's visibility, the action bar
 * title and whether the search menu item is shown.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.fragments.SearchPanelFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripThumbnailListFragment;
import com.velrator.fragmentedtriptracklib.interfaces.SearchActionListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripSearchControlInterface;
import com.velrator.fragmentedtriptracklib.interfaces.TripSearchInterface;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SearchTripHistoryActivity extends TripListActivity implements DatePickerDialog.OnDateSetListener, TripSearchInterface, TripSearchControlInterface, SearchActionListener {

	
	// Intent Args constants
	
	protected static final String FILTER_ON_CATEGORY = "category";
	protected static final String FILER_ON_FROM_DATE = "fromDate";
	protected static final String FILER_ON_TO_DATE = "toDate";
	protected static final String FILER_ON_WEEK_DAY = "weekDay";
	protected static final String SEARCH_MODE = "searchMode";
	protected static final String THUMBNAIL_VIEW = "thumbnailView";
	
	private TextView	mMatches;
	private Set<PredefCategory> mCategories = new HashSet<PredefCategory>();
	/**
	 * Both stay null unless the intent gives non-zero from and to dates.
	 */
	private Date mPredefFromDate = null, mPredefToDate = null;
	private boolean mSearchMode;
	private ArrayList<Integer> mPredefWeekDays = null;
	private SearchPanelFragment mSearchPanelFragment;
	/**
	 * Kept so that back can tell an activity opened straight into search from one where the user
	 * opened the panel.
	 */
	private boolean mStartInSearchMode;
	
	/**
	 * Chooses the layout and is saved in onSaveInstanceState, so it survives recreation.
	 */
	boolean thumbnailMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		if (mApp.isCaching()) {
			// While trips are still being cached the screen shows a toast and closes at once,
			// before any layout is set.
			Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT)
					.show();
			finish();

		} else {
			mSearchMode = false;
			
			int viewToUse = R.layout.activity_search_trip_text;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				thumbnailMode = extras.getBoolean(THUMBNAIL_VIEW, Boolean.FALSE);
			}

			if (savedInstanceState != null) {
				// The saved value overrides the intent extra, so a recreated activity keeps the
				// view mode it already had.
				thumbnailMode = savedInstanceState.getBoolean(THUMBNAIL_VIEW);
			}

			// Adapt layout according to view mode : text / thumbnail
			if (thumbnailMode) {
				viewToUse = R.layout.activity_search_trip_thumbnail;
			} 
			setContentView(viewToUse);
			
			FragmentManager fm = getSupportFragmentManager();
			
			// Either list fragment may be null depending on the layout; every later use checks for
			// null.
			mListTextFragment = (TripTextListFragment) fm.findFragmentById(R.id.fragment_history_text);
			mListThumbnailFragment = (TripThumbnailListFragment) fm.findFragmentById(R.id.fragment_history_thumbnail);
			mSearchPanelFragment = (SearchPanelFragment) fm.findFragmentById(R.id.fragment_search_panel);
			
			mMatches = (TextView) findViewById(R.id.matches);

			if (extras != null) {
				String category = extras.getString(FILTER_ON_CATEGORY);
				// getLong gives 0 when the key is absent, so the date range applies only when both
				// extras are non-zero.
				Long fromDate = extras.getLong(FILER_ON_FROM_DATE);
				Long toDate = extras.getLong(FILER_ON_TO_DATE);
				// getInt gives 0 when the key is absent, so the weekday filter applies only when
				// the extra is greater than 0.
				Integer weekDay = extras.getInt(FILER_ON_WEEK_DAY);

				mSearchMode = extras.getBoolean(SEARCH_MODE, false);
								
				if (category != null) {
					mCategories.add(PredefCategory.findCategoryFromString(category));
					mSearchMode = true;
					mSearchPanelFragment.setFilterOnCategories(mCategories);
				}
				if (fromDate != 0 && toDate != 0) {
					mPredefFromDate = new Date(fromDate);
					mPredefToDate = new Date(toDate);
					mSearchMode = true;
					mSearchPanelFragment.setFilterOnDates(mPredefFromDate, mPredefToDate);
				}

				if (weekDay != null && weekDay > 0) {
					mPredefWeekDays = new ArrayList<Integer>();
					mPredefWeekDays.add(weekDay);
					mSearchMode = true;
					mSearchPanelFragment.setFilterWeekDays(mPredefWeekDays);
				}

			} else
				setNbMatches(mApp.getNbTrips());

			// A search started from the intent keeps its panel when back is pressed.
			mStartInSearchMode = mSearchMode;
			if (!mSearchMode) {
				hideSearchPanel();
			} else {
				showSearchPanel();
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a panel the user opened; otherwise it leaves the activity.
		if (!mStartInSearchMode && isSearchPanel()) {
			hideSearchPanel();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(THUMBNAIL_VIEW, thumbnailMode);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time, and the panel methods call invalidateOptionsMenu so the
		// search item appears only outside search mode.
		menu.clear();
	    getMenuInflater().inflate(R.menu.search, menu);
	    
	    MenuItem mi = menu.findItem(R.id.action_search);
	    // displays the search menu only if not already in SearchMode
	    mi.setVisible(!mSearchMode);
	    
	    return true;
	}

	private void doFilter(String editedString, Set<PredefCategory> categories, Date filterDate, ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {
		Date fromDate = mPredefFromDate;
		Date toDate = mPredefToDate;

		// filterDate : seaching for trips matching the selected day
		if (filterDate != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(filterDate);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			fromDate = c.getTime();
			c.add(Calendar.HOUR, 24);
			toDate = c.getTime();

		}

		// Unlike filterOn, this sends the filter to every list fragment that exists.
		if (mListTextFragment != null) {
			mListTextFragment.filterOn(true, editedString, fromDate, toDate, categories, weekDays, images);
		}

		if (mListThumbnailFragment != null) {
			mListThumbnailFragment.filterOn(true, editedString, fromDate, toDate, categories, weekDays, images);
		}
	}

	@Override
	public void setNbMatches(int nbTrips) {
		if (!mApp.hasTrips()) {
			// Without any stored trip the count argument is ignored and a no-trip message is
			// shown.
			mMatches.setText(getString(R.string.triptrack_widget_no_trip_found));
		} else {

			if (mListTextFragment != null) {
				// The text list takes precedence; when neither fragment exists the label is left
				// as it was.
				mMatches.setText(getString(R.string.triptrack_search_total_trips, nbTrips));
			} else if (mListThumbnailFragment != null) {
				mMatches.setText(getString(R.string.triptrack_search_total_trips_with_images, nbTrips));
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// called from DatePicker
		Calendar c = Calendar.getInstance();
		// The month comes zero-based from DatePicker and is passed straight to Calendar; the view
		// tag tells the panel which date field was edited.
		c.set(year, month, day, 0, 0);

		mSearchPanelFragment.setSearchDate(c.getTime(), view.getTag());
		
		mSearchPanelFragment.triggerSearchByDate();
	}

	@Override
	public Set<PredefCategory> getPredefinedCategories() {
		// An empty set is returned as null.
		return (mCategories.size() > 0) ? mCategories : null;
	}

	@Override
	public TimeSpan getPredefinedTimeSpan() {
		// Both ends are null when the intent gave no date range.
		TimeSpan ts = new TimeSpan();
		ts.from = mPredefFromDate;
		ts.to = mPredefToDate;

		return ts;
	}

	@Override
	public ArrayList<Integer> getPredefinedWeekDays() {
		return mPredefWeekDays;
	}

	@Override
	public void filter(String editedString, Set<PredefCategory> categories, Date filterDate, ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {
		doFilter(editedString, categories, filterDate, weekDays, images);
	}

	@Override
	public void showSearchPanel() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.show(mSearchPanelFragment);
		ft.commit();
		
		// These flags drive onPrepareOptionsMenu, which invalidateOptionsMenu re-runs below.
		mSearchMode = true;
		
		getSupportActionBar().setTitle(R.string.title_activity_search);

		invalidateOptionsMenu();
	}

	@Override
	public void hideSearchPanel() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(mSearchPanelFragment);
		ft.commit();
		
		mSearchMode = false;
		
		getSupportActionBar().setTitle(R.string.title_activity_history);

		invalidateOptionsMenu();
	}

	@Override
	public boolean isSearchPanel() {
		return mSearchMode;
	}

	@Override
	public void updateTripCounter() {
		int nbMatches = 0;
		
		// The text list is read first, matching the order used in setNbMatches.
		if (mListTextFragment != null) {
			nbMatches = mListTextFragment.getNbMatches();
		} else if (mListThumbnailFragment != null) {
			nbMatches = mListThumbnailFragment.getNbMatches();
		}

		setNbMatches(nbMatches);
	}

	@Override
	public void filterOn(String editedString, Date fromDate, Date toDate, Set<PredefCategory> categories, ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {
		// Only the first list fragment found is filtered.
		if (mListTextFragment != null) {
			mListTextFragment.filterOn(true, editedString, fromDate, toDate, categories, weekDays, images);
		} else if (mListThumbnailFragment != null) {
			mListThumbnailFragment.filterOn(true, editedString, fromDate, toDate, categories, weekDays, images);
		}
	}

}
