package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrator.fragmentedtriptracklib.R;

/**
 * Search panel criterion for the text a trip's name or addresses hold. Each edit starts a delayed
 * search.
 */
public class SearchPanelTextFragment extends SearchPanelCriteriaFragment<String> implements TextWatcher {

  private EditText mSearchText;

  public SearchPanelTextFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View rootView = inflater.inflate(R.layout.fragment_search_panel_text, container, false);

    mSearchText = (EditText) rootView.findViewById(R.id.search_text);
    mSearchText.addTextChangedListener(this);

    return rootView;
  }

  /**
   * The trimmed text; empty means no text filter.
   */
  @Override
  public String getCriteriaValue() {
    return mSearchText.getText().toString().trim();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    doDelayedSearch();
  }
}
