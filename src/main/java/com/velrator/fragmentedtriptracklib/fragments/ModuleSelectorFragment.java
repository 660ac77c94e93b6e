/*
 * Shows the main menu as a grid of twelve module tiles and reports which module the user picked.
 * Each ItemDescriptor binds a module id to a placeholder view with its text and icon, and the sync
 * methods fill in each tile's sub-text and status colour from app state. A click plays the
 * selected animation on one tile and the unselected animation on the others. When the selected
 * animation ends, the hosting activity gets the module id and the other tiles are animated back.
 * onCreateView must run first: it builds the animators and the ShortAboutFragment that
 * onActivityCreated, initView and the sync methods use.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.customviews.ModuleItemView;
import com.velrator.fragmentedtriptracklib.interfaces.OnModuleSelected;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ModuleSelectorFragment extends TripTrackerFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Animator.AnimatorListener {
    /**
     * Module ids passed to OnModuleSelected.OnSelected; the descriptor table has no entry for
     * MS_ACCOUNT, so getMsById returns null for that id.
     */
    public static final int MS_START = 0;
    public static final int MS_EXIT = 1;
    public static final int MS_TRIP_LIST = 2;
    public static final int MS_VPI_GROUP = 3;
    public static final int MS_ACCOUNT = 4;
    public static final int MS_SEARCH = 5;
    public static final int MS_MESSAGES = 6;
    public static final int MS_ABOUT = 7;
    public static final int MS_SETTINGS = 8;
    public static final int MS_STATS = 9;
    public static final int MS_HELP = 10;
    public static final int MS_LOVE_IT = 11;
    public static final int MS_THUMBNAIL = 12;
    private boolean mDoEntryAnim = false;
    private ArrayList<AnimatorSet> mEntryAnimators = new ArrayList<AnimatorSet>();
    private ArrayList<AnimatorSet> mUnselectedAnimators = new ArrayList<AnimatorSet>();
    private ArrayList<AnimatorSet> mUnselectedReverseAnimators = new ArrayList<AnimatorSet>();
    private AnimatorSet mSelectedAnimator;
    private int mSelection;
    private ShortAboutFragment mShortAboutFragment;
    private double mUserTotalDistance;
    private AdView mAdView;

    /**
     * Placeholder view ids in grid order: position k holds R.id.module_selector_k.
     */
    private final int mappedResouces[] = {
            R.id.module_selector_00,
            R.id.module_selector_01,
            R.id.module_selector_02,
            R.id.module_selector_03,
            R.id.module_selector_04,
            R.id.module_selector_05,
            R.id.module_selector_06,
            R.id.module_selector_07,
            R.id.module_selector_08,
            R.id.module_selector_09,
            R.id.module_selector_10,
            R.id.module_selector_11
    };
    /**
     * Maps a placeholder position to a descriptor index; it is the identity here, so placeholder k
     * shows mDescriptor[k]. onAnimationEnd uses it to go from the clicked view back to its
     * descriptor.
     */
    private final int resourceMapping[] = {
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
    };
    /**
     * Counter used only while the fields are initialised. Instance initialisers run in textual
     * order, so it must be declared before mDescriptor; each entry takes the next placeholder,
     * e.g. the fourth entry (MS_THUMBNAIL) takes index 3, module_selector_03.
     */
    int mDescriptorInitIndex= 0;
    private final ItemDescriptor mDescriptor[] = {
            // Main trip tracker screen
            new ItemDescriptor(MS_START, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.triptrack_start_tracking, R.drawable.ic_white_full_module_start),
            new ItemDescriptor(MS_EXIT, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_exit, R.drawable.ic_white_full_module_exit),
            new ItemDescriptor(MS_TRIP_LIST, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_history, R.drawable.ic_white_full_module_list),
            new ItemDescriptor(MS_THUMBNAIL, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.triptrack_thumbnails, R.drawable.ic_white_full_module_thumbnails),
            new ItemDescriptor(MS_SEARCH, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_search, R.drawable.ic_white_full_module_search),
            new ItemDescriptor(MS_STATS, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_full_stats, R.drawable.ic_white_full_module_stats),
            new ItemDescriptor(MS_VPI_GROUP, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_group_editor, R.drawable.ic_white_full_module_vip),
            new ItemDescriptor(MS_MESSAGES, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.title_activity_msg_editor, R.drawable.ic_white_full_module_messages),
            new ItemDescriptor(MS_SETTINGS, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_settings, R.drawable.ic_white_full_module_settings),
            new ItemDescriptor(MS_ABOUT, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_about, R.drawable.ic_white_full_module_info),
            new ItemDescriptor(MS_HELP, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.action_help, R.drawable.ic_white_full_module_help),
            new ItemDescriptor(MS_LOVE_IT, mappedResouces[resourceMapping[mDescriptorInitIndex++]], R.string.triptrack_love_it, R.drawable.ic_white_full_module_love_it),
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;
        FragmentActivity a = getActivity();

        // The ad-free flag picks the layout; only the ad layout has an AdView, so mAdView stays
        // null when ad-free.
        if (mApp.isAdFree()) {
            rootView = inflater.inflate(R.layout.fragment_module_selector, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_module_selector_ads, container, false);
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        }
        int n = mDescriptor.length;

        // Load selection and entry animations
        for (int i = 0; i < n - 1; i++) {
            mUnselectedAnimators.add((AnimatorSet) AnimatorInflater.loadAnimator(a, R.animator.module_unselected_anim));
            mUnselectedReverseAnimators.add((AnimatorSet) AnimatorInflater.loadAnimator(a, R.animator.module_unselected_reverse_anim));
        }
        // One entry animator per tile, matched by index to mDescriptor in doEntryAnimation.
        for (int i = 0; i < n; i++) {
            AnimatorSet as = (AnimatorSet) AnimatorInflater.loadAnimator(a, R.animator.module_entry_anim);
            mEntryAnimators.add(as);
        }
        mSelectedAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.module_selected_anim);
        // Only the selected animator has a listener, so onAnimationEnd runs once per click, when
        // the clicked tile finishes.
        mSelectedAnimator.addListener(this);
        mShortAboutFragment = new ShortAboutFragment();
        return rootView;
    }

    /**
     * Linear scan of the descriptors; returns the first tile whose module id matches, or null when
     * no descriptor has that id.
     */
    ModuleItemView getMsById(View v, int id) {
        ModuleItemView ret = null;

        for (ItemDescriptor d : mDescriptor) {
            if (d.mId == id) {
                ret = (ModuleItemView) v.findViewById(d.mPlaceHolder);
                break;
            }
        }
        return ret;
    }


    /**
     * Pairs the i-th descriptor with the i-th entry animator; needs the view to exist, so it is
     * called only after onActivityCreated.
     */
    private void doEntryAnimation() {
        int i = 0;
        for (ItemDescriptor desc : mDescriptor) {
            ModuleItemView miv = (ModuleItemView) getView().findViewById(desc.mPlaceHolder);

            mEntryAnimators.get(i).setTarget(miv);
            mEntryAnimators.get(i).start();
            i++;
        }
    }

    /**
     * Plays the reverse animation on every tile except the selected one after a one-second delay.
     * The index advances only for unselected tiles, so it stays within the n - 1 reverse
     * animators.
     */
    protected void clearAnimations() {
        int i = 0;
        for (ItemDescriptor desc : mDescriptor) {
            ModuleItemView miv = (ModuleItemView) getView().findViewById(desc.mPlaceHolder);
            if (desc.mPlaceHolder != mSelection) {
                mUnselectedReverseAnimators.get(i).setTarget(miv);
                mUnselectedReverseAnimators.get(i).setStartDelay(1000);
                mUnselectedReverseAnimators.get(i).start();
                i++;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The short about panel is attached here because its placeholder only exists once the view
        // has been created.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.showAboutPlaceHolder, mShortAboutFragment);
        transaction.commit();

        // Must follow view creation: initView looks up every tile through getView().
        initView();

        /**
         * preferences listener
         */
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        sp.registerOnSharedPreferenceChangeListener(this);
        // On first launch the tiles appear without the entry animation.
        if (!mApp.isFirstLaunch()) {
            doEntryAnimation();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // One-shot flag set through setDoEntryAnimOnResume; it is cleared before animating so the
        // animation plays once per request.
        if (mDoEntryAnim) {
            mDoEntryAnim = false;
            doEntryAnimation();
        }
    }


    /**
     * Animate the selected module and the others; the activity is notified when the animation ends
     */
    @Override
    public void onClick(View v) {
        // The tag is the placeholder view id set in initView, not the module id; onAnimationEnd
        // maps it back to a module.
        mSelection = (Integer) v.getTag();

        int i = 0;
        View theView = getView();
        for (ItemDescriptor desc : mDescriptor) {
            ModuleItemView miv = (ModuleItemView) theView.findViewById(desc.mPlaceHolder);
            if (desc.mPlaceHolder == mSelection) {
                mSelectedAnimator.setTarget(miv);
                mSelectedAnimator.start();
            } else {
                // i counts only unselected tiles, so it runs from 0 to n - 2 and matches the size
                // of mUnselectedAnimators.
                mUnselectedAnimators.get(i).setTarget(miv);
                mUnselectedAnimators.get(i).start();
                i++;
            }
        }
    }

    private void initView() {

        // Binds text, icon and click handling to every tile; the tag stores the placeholder id
        // that onClick and clearAnimations compare against.
        for (ItemDescriptor id : mDescriptor) {
            ModuleItemView miv = (ModuleItemView) getView().findViewById(id.mPlaceHolder);
            miv.setText(id.mTextRes);
            miv.setImageResource(id.mImageRes);
            miv.setTag(id.mPlaceHolder);
            miv.setOnClickListener(this);
        }
        setExtraSubText();

        if (mApp.isAdFree() && mAdView != null) {
        }

    }

    private void setExtraSubText() {
          syncAccount();
          syncNbTrips();
          syncNbFollowers();
          syncNbPredefMessages();
          // Passes the ad-free state as the lock status, which also refreshes the About tile.
          syncAppLockStatus(mApp.isAdFree());
    }

    /**
     * Writes the trip count on the history tile and the number of trip bitmaps on the thumbnails
     * tile, both in neutral colour.
     */
    public void syncNbTrips() {
        ModuleItemView miv = getMsById(getView(), MS_TRIP_LIST);
        String s = Integer.valueOf(mApp.getNbTrips()).toString();
        miv.setSubText(s);
        miv.setNeutral();
        miv = getMsById(getView(), MS_THUMBNAIL);
        s = Integer.valueOf(mApp.getTripsBitmaps().size()).toString();
        miv.setSubText(s);
        miv.setNeutral();
    }

    public void syncAccount() {
        ModuleItemView miv = getMsById(getView(), MS_ACCOUNT);
        // The null check covers a module id with no tile, which is the case for MS_ACCOUNT.
        if (miv != null) {
            String login = mApp.getUser_2().getLogin();
            if (mApp.isLoginSet()) {
                miv.setSubText(login);
                miv.setPositive();
            } else {
                miv.setSubText(R.string.triptrack_module_selector_account_not_set);
                miv.setNegative();
            }
        }
    }

    public void syncNbFollowers() {
        ModuleItemView miv = getMsById(getView(), MS_VPI_GROUP);
        // Followers give a positive count; none shows a "no VIP" text in negative colour.
        if (mApp.hasFollowers()) {
            miv.setSubText("" + mApp.getNbFollowers());
            miv.setPositive();
        } else {
            miv.setSubText(R.string.triptrack_module_selector_no_vip);
            miv.setNegative();
        }

    }

    public void syncNbPredefMessages() {
        ModuleItemView miv = getMsById(getView(), MS_MESSAGES);
        if (mApp.hasPredefinedMessages()) {
            miv.setSubText("" + mApp.getNbPredefinedMessages());
            miv.setNeutral();
        } else {
            miv.setSubText(R.string.triptrack_module_selector_no_predef_msg);
            miv.setNegative();
        }
    }

    public void syncAdFree(boolean isAdFree) {
        ModuleItemView miv = getMsById(getView(), MS_ABOUT);
        if (mApp.isAdFree()) {
            miv.setSubText(R.string.triptrack_module_selector_full);
            miv.setPositive();
        } else {
            miv.setSubText(R.string.triptrack_module_selector_limited);
            miv.setNegative();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The hosting activity must implement OnModuleSelected or this cast throws.
        OnModuleSelected oms = (OnModuleSelected) getActivity();
        int idx= 0,nb;
        // Finds the position of the selected placeholder id. Example: clicking module_selector_03
        // gives idx 3, resourceMapping[3] is 3, and mDescriptor[3] reports MS_THUMBNAIL (12) to
        // the activity.
        for ( nb = mappedResouces.length; idx < nb; idx ++)
        {
            if (mappedResouces[idx] == mSelection) break;
        }
        int idxInItemDesc = resourceMapping[idx];
        oms.OnSelected(mDescriptor[idxInItemDesc].mId);
        // The activity is notified before the other tiles start their delayed reverse animation.
        clearAnimations();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    public void setDoEntryAnimOnResume(boolean doEntryAnim) {
        mDoEntryAnim = doEntryAnim;
    }

    /**
     * Updates the about panel and then the About tile's full or limited label.
     */
    public void syncAppLockStatus(boolean unlocked) {
        mShortAboutFragment.updateAppLockStatus(unlocked);
        syncAdFree(unlocked);
    }

    public void newerVersionAvailable(String link, boolean mandatory) {
        mShortAboutFragment.setUpdateAvailable(true);
    }

    public void syncUserTotalDistance(double userTotalDistance) {
        ModuleItemView miv = getMsById(getView(), MS_STATS);
        // The raw distance is cached so onSharedPreferenceChanged can format it again in a new
        // unit system.
        mUserTotalDistance = userTotalDistance;
        miv.setSubText(mApp.getDistanceString(userTotalDistance));
    }

    /**
     * Called on change of unit system. Need to refresh display
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Settings are reloaded for every changed key, but only a unit-system change redraws the
        // distance, and only while the view exists.
        mApp.loadSettings();
        if ("unitSystem".equals(key) && getView() != null) {
            syncUserTotalDistance(mUserTotalDistance);
        }
    }

    public void syncPurchasableItems(){
        mShortAboutFragment.syncPurchasableItems();
    }
    /**
     * ***** inner classes ********
     */

    public class ItemDescriptor {
        int mId; // ID used to determine is ID is selected id
        int mPlaceHolder; // The place holder to replace
        int mTextRes;
        int mImageRes;

        ItemDescriptor(int id, int placeHolder, int text, int image) {
            mId = id;
            mPlaceHolder = placeHolder;
            mTextRes = text;
            mImageRes = image;
        }
    }
}
