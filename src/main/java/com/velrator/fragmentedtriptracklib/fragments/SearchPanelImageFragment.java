/*
 * Lets the user pick an image filter (all trips, only those with images, or only those without)
 * from a radio group, and reports the choice as a DbTripDAO.ImageFiltering value. A starting value
 * given to the constructor is applied to the group once the activity is created. Every change of
 * the checked button calls doDelayedSearch from the base class, which can then read the choice
 * through getCriteriaValue.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;

public class SearchPanelImageFragment
    extends SearchPanelCriteriaFragment<DbTripDAO.ImageFiltering>
    implements RadioGroup.OnCheckedChangeListener {

  /**
   * Starting filter. It stays null with the no-argument constructor, and then syncView checks
   * nothing and the layout's default selection stays.
   */
  private DbTripDAO.ImageFiltering mDefaultImageFiltering;
  private RadioGroup mImageFilterGroup;


  public SearchPanelImageFragment() {
  }

  public SearchPanelImageFragment(DbTripDAO.ImageFiltering initFilterImages) {
    mDefaultImageFiltering = initFilterImages;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View rootView = inflater.inflate(R.layout.fragment_search_panel_images, container, false);

    mImageFilterGroup = (RadioGroup) rootView.findViewById(R.id.image_filter_group);
    mImageFilterGroup.setOnCheckedChangeListener(this);

    return rootView;
  }


  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, so mImageFilterGroup is already set. If check() changes the
    // selection, onCheckedChanged fires and schedules a search.
    syncView();
  }


  private void syncView() {
    if (mDefaultImageFiltering != null) {
      if (mDefaultImageFiltering.equals(DbTripDAO.ImageFiltering.ALL)) {
        mImageFilterGroup.check(R.id.filter_all);
      } else if (mDefaultImageFiltering.equals(DbTripDAO.ImageFiltering.WITH_IMAGES)) {
        mImageFilterGroup.check(R.id.filter_with_images);
      } else if (mDefaultImageFiltering.equals(DbTripDAO.ImageFiltering.WITHOUT_IMAGES)) {
        mImageFilterGroup.check(R.id.filter_without_images);
      }
    }
  }


  @Override
  public DbTripDAO.ImageFiltering getCriteriaValue() {
    final int checked = mImageFilterGroup.getCheckedRadioButtonId();
    // Any id that is not one of the three buttons falls back to ALL, including the -1 returned
    // when no button is checked.
    return (checked == R.id.filter_all) ? DbTripDAO.ImageFiltering.ALL
        : (checked == R.id.filter_with_images) ? DbTripDAO.ImageFiltering.WITH_IMAGES
            : (checked == R.id.filter_without_images) ? DbTripDAO.ImageFiltering.WITHOUT_IMAGES
                : DbTripDAO.ImageFiltering.ALL;
  }


  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    doDelayedSearch();
  }
}
