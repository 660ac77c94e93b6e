/*
 * Shows the app version and, depending on mApp.isAdFree(), either the unlocked text or a locked
 * container with unlock-by-code and unlock-by-purchase buttons. All four clickable views send
 * their clicks to one onClick, which dispatches by view id. Update opens the store, code unlock
 * goes to TriptrackActivity, purchase sends a broadcast carrying the item's SKU, and the compare
 * image starts GoProActivity. initView runs in onCreateView, again in onActivityCreated and from
 * updateAppLockStatus, while syncPurchasableItems fills in the price label.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.GoProActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.interfaces.OnGooglePlayActionListener;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

/**
 * Short about panel: app version, update link and unlock options.
 */
public class ShortAboutFragment
    extends TripTrackerFragment
    implements View.OnClickListener {

  private LinearLayout mUnlockedContainer;
  private LinearLayout mLockedContainer;
  private TextView mVersionText;
  private TextView mUpdateControl;
  private TextView mUnlockedText;
  private Button mUnlockCodeControl;
  private Button mUnlockPurchaseControl;
  /**
   * Last value given to setUpdateAvailable; it only drives the update link's visibility.
   */
  private boolean mUpdatable;
  private ImageView mCompareImage;
  
  
  /**
   * Optional text color for the version, unlock buttons and unlocked text; null keeps the layout's
   * colors and icon.
   */
  private Integer mColor = null;
  
  public ShortAboutFragment() {
    super();
  }

  public ShortAboutFragment(int color) {
    super();
    mColor = color;
  }
  
  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View rootView = inflater.inflate(R.layout.fragment_short_about, container, false);

    mUnlockedContainer = (LinearLayout) rootView.findViewById(R.id.unlockedContainer);
    mLockedContainer = (LinearLayout) rootView.findViewById(R.id.lockedContainer);
    mVersionText = (TextView) rootView.findViewById(R.id.versionText);
    mUpdateControl = (TextView) rootView.findViewById(R.id.updateControl);
    mUnlockedText = (TextView) rootView.findViewById(R.id.unlockedText);
    mUnlockCodeControl = (Button) rootView.findViewById(R.id.unlockWithCodeControl);
    mUnlockPurchaseControl = (Button) rootView.findViewById(R.id.unlockWithPurchaseControl);
    mCompareImage = (ImageView) rootView.findViewById(R.id.compareImage);

    // The update link stays hidden until setUpdateAvailable(true) is called.
    mUpdateControl.setVisibility(View.GONE);
    mUpdateControl.setOnClickListener(this);
    mUnlockCodeControl.setOnClickListener(this);
    mUnlockPurchaseControl.setOnClickListener(this);
    mCompareImage.setOnClickListener(this);

    // initView does nothing while mApp is null, so onActivityCreated runs it a second time.
    initView();
    return rootView;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.initView();
    syncPurchasableItems();
  }

  public void setUpdateAvailable(final boolean isUpdatable) {
    mUpdatable = isUpdatable;
    // Needs onCreateView to have run first, because mUpdateControl is only assigned there.
    mUpdateControl.setVisibility((mUpdatable) ? View.VISIBLE : View.GONE);
  }

  private void initView() {
    // With no mApp the containers, version text and colors keep their layout defaults.
    if (mApp != null) {

      if (mApp.isAdFree()) {
        mUnlockedContainer.setVisibility(View.VISIBLE);
        mLockedContainer.setVisibility(View.GONE);
      } else {
        mUnlockedContainer.setVisibility(View.GONE);
        mLockedContainer.setVisibility(View.VISIBLE);
      }

      String version = mApp.getCodeVersion(true);

      mVersionText.setText(getString(R.string.triptrack_short_about_version, version));
      if(mColor != null){
        mVersionText.setTextColor(mColor.intValue());
        mUnlockCodeControl.setTextColor(mColor.intValue());
        mUnlockPurchaseControl.setTextColor(mColor.intValue());
        mUnlockedText.setTextColor(mColor.intValue());
        // When a custom color is set, the compare icon also switches to the black drawable.
        mCompareImage.setImageResource(R.drawable.ic_compare_black);        
      }
    }
  }

  public void updateAppLockStatus(boolean appUnlocked) {
    // The lock state is read again from mApp.isAdFree() through initView.
    this.initView();
  }




  /**
   * Takes the unlock item's price from mApp and formats it into the purchase button label. Unlike
   * initView it does not check mApp for null, so mApp must already be set.
   */
  public void syncPurchasableItems() {
    final String price = mApp.getPurchasableItemPrice(PurchasableItem.unlock);
    mUnlockPurchaseControl.setText(getString(R.string.triptrack_unlock_purchase, price));
  }

  @Override
  public void onClick(final View v) {
    final int viewId = v.getId();

    if (viewId == R.id.updateControl) {
      // The host activity must implement OnGooglePlayActionListener; otherwise this cast throws
      // ClassCastException.
      final OnGooglePlayActionListener googlePlayAction = (OnGooglePlayActionListener) getActivity();
      googlePlayAction.gotoStore();
    } else if (viewId == R.id.unlockWithCodeControl) {
      final TriptrackActivity activity = (TriptrackActivity) getActivity();
      activity.enterUnlockCode();
    } else if (viewId == R.id.unlockWithPurchaseControl) {
      // Unlock via In-App purchase
      final Intent i = new Intent();
      // The fragment does not perform the purchase itself; it only broadcasts a request under this
      // action, with the SKU in the "sku" extra.
      i.setAction("com.velrator.triptracker.IA_PURCHASE_REQUESTED");
      i.putExtra("sku", PurchasableItem.unlock.getSku());
      getActivity().sendBroadcast(i);
      
    } else if (viewId == R.id.compareImage) {
      final Intent intent = new Intent(getActivity(), GoProActivity.class);
      startActivity(intent);
    }
  }


}
