/*
 * Acts as the module selector screen. On creation it starts in-app billing setup and records
 * already-owned SKUs. It registers broadcast receivers, then either launches SplashActivity on
 * first launch or calls delayedStart directly. It routes selections from ModuleSelectorFragment to
 * the matching screens. A widget action from the launch intent is kept in mWidgetBundle until
 * performWidgetAction succeeds. That can happen in delayedStart's runnable or later, when the
 * all-trips-loaded broadcast arrives. On first launch, delayedStart waits for the splash-started
 * boot step, so the service starts only after the splash is up.
 */
package com.velrator.fragmentedtriptracklib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.constants.RecorderControlsButtons;
import com.velrator.fragmentedtriptracklib.customviews.CircleProgressBar;
import com.velrator.fragmentedtriptracklib.customviews.ModuleItemView;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomLoginPasswordSetDialog;
import com.velrator.fragmentedtriptracklib.fragments.ModuleSelectorFragment;
import com.velrator.fragmentedtriptracklib.interfaces.OnModuleSelected;
import com.velrator.fragmentedtriptracklib.interfaces.TripCacheListener;
import com.velrator.fragmentedtriptracklib.permissions.PermissionObject;
import com.velrator.fragmentedtriptracklib.server.ServerService;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.util.BitmapHelper;
import com.velrator.fragmentedtriptracklib.util.CircularBitmap;
import com.velrator.fragmentedtriptracklib.util.IabHelper;
import com.velrator.fragmentedtriptracklib.util.IabResult;
import com.velrator.fragmentedtriptracklib.util.Inventory;
import com.velrator.fragmentedtriptracklib.util.Purchase;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;
import com.velrator.fragmentedtriptracklib.widgets.WidgetAction;

import java.util.ArrayList;
import java.util.Date;

public class ModuleSelectorActivity extends TriptrackActivity
        implements OnModuleSelected, TripCacheListener, View.OnClickListener, PermissionObject.PermissionListener {

    /**
     * Extra key and the two values read by mReceiverBootSequence. Matching ignores case.
     */
    public static final String sBOOT_STEP = "step";
    public static final String sBOOT_STEP_SPLASH_STARTED = "splashStarted";
    public static final String sBOOT_STEP_SPLASH_ENDED = "splashEnded";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_selector);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Fills mFilter with this screen's actions and replaces mReceiver with the dispatcher
        // below. This happens before settings are loaded.
        initReceiver();
        mApp.loadSettings();
        mApp.loadVersionSpecific();

        // Billing setup runs only when a helper exists. Both callbacks below run asynchronously,
        // after onCreate has returned.
        if (mHelper != null) {

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("triptrack", "Problem setting up In-app Billing: " + result);
                    } else {
                        Log.d("triptrack", "ok for in app purchase");
                        // Builds the SKU of every PurchasableItem, so the inventory query covers
                        // all of them and not only what is owned.
                        ArrayList<String> additionalSkuList = new ArrayList<String>();
                        for (PurchasableItem pi : PurchasableItem.values()) {
                            additionalSkuList.add(pi.getSku());
                        }
                        mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {

                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                                if (!result.isFailure()) {
                                    // valid turns true as soon as one known SKU has a purchase.
                                    // For example, if two items are owned, both SKUs are added to
                                    // the app and a single PURCHASED_ITEMS_READY broadcast is
                                    // sent. If none are owned, nothing is broadcast.
                                    boolean valid = false;
                                    ArrayList<Purchase> unsorted = new ArrayList<Purchase>();
                                    for (PurchasableItem pi : PurchasableItem.values()) {
                                        if (inventory.getPurchase(pi.getSku()) != null) {
                                            valid = true;
                                            unsorted.add(inventory.getPurchase(pi.getSku()));
                                        }
                                    }

                                    if (valid) {
                                        for (Purchase purchase : unsorted) {
                                            mApp.addNewPurchasedSku(purchase.getSku());
                                        }
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.velrator.triptracker.IA_PURCHASED_ITEMS_READY");
                                        sendBroadcast(broadcast);
                                    }
                                }
                            }
                        });
                    }

                }

            });
        }

        // The restored "limited" flag is only logged; nothing here acts on it.
        if (savedInstanceState != null) {
            boolean limited = savedInstanceState.getBoolean("limited");
            Log.d("triptrack", "non empty bundle that says'limited=" + limited + "'");
        }

        FragmentManager fm = getSupportFragmentManager();

        // Looked up by tag so that a dialog that survived recreation still gets login-availability
        // updates. The field stays null when no such dialog is showing.
        mCustomLoginPasswordSetDialog = (CustomLoginPasswordSetDialog) fm.findFragmentByTag(CustomLoginPasswordSetDialog.TAG);
        mModuleSelectorFragment = ((ModuleSelectorFragment) (fm.findFragmentById(R.id.fragmentModuleSelector)));

        // These three receivers need the sender to hold IntentActions.IA_PERMISSION. They are
        // separate from mFilter/mReceiver, and onDestroy unregisters each of them.
        registerReceiver(mReceiverTripsLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);
        registerReceiver(mReceiverBootSequence, new IntentFilter("com.velrator.triptracker.BOOT_SEQUENCE"), IntentActions.IA_PERMISSION, null);
        registerReceiver(mReceiverUserLoginAvailability, new IntentFilter("com.velrator.triptracker.USER_LOGIN_AVAILABILITY"), IntentActions.IA_PERMISSION, null);


        // On first launch the service start is deferred: mReceiverBootSequence calls delayedStart
        // when the splash reports it has started. On later launches it starts right away.
        if (mApp.isFirstLaunch()) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } else {
            delayedStart();
        }
        // The extras are kept only when they carry a "widgetAction". performWidgetAction consumes
        // them later, once the trips can be looked up.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            String widgetAction = b.getString("widgetAction");
            Log.w("triptrack", "=========== ModuleSelectorActivity-onCreate, bundle (b.getString):" + widgetAction);
            if (widgetAction != null) {
                mWidgetBundle = b;
            }
        }

        mAvatarSpecificItem = (ModuleItemView) findViewById(R.id.avatarImage);
        mAvatarSpecificItem.setOnClickListener(this);

        // Initial avatar state comes from the user object's login flag. The USER_READY handler
        // later uses mApp.isLoginSet() instead.
        if (mApp.getUser_2().isLoginSet()) {
            mAvatarSpecificItem.setPositive();
        } else {
            mAvatarSpecificItem.setNegative();
        }

        // ---------------- TRIP CACHING --------------------
        mCacheTripProgressBar = (CircleProgressBar) findViewById(R.id.tripCacheProgressBar);
        // Both caching views stay hidden until setCachingProgression reports unfinished work.
        mCacheTripProgressBar.setVisibility(View.INVISIBLE);

        mTripCacheProgressValue = (TextView) findViewById(R.id.tripCacheProgressValue);
        mTripCacheProgressValue.setVisibility(View.INVISIBLE);
        // ---------------- TRIP CACHING --------------------

        ImageView ivBackground = (ImageView) findViewById(R.id.background);
        // The splash drawable is blurred for the background, with 25 passed as BitmapHelper.blur's
        // third argument.
        ivBackground.setImageBitmap(BitmapHelper.blur(this, R.drawable.ic_splash, 25));

        setUserImage();
        // The results of this check come back through onGranted and onDenied on this activity.
        doMultiplePermissionCheck(this, false,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Settings are saved on every stop. The service is stopped and the trip reset only when the
     * activity is finishing and delayedStart has run. If the splash never reported its start,
     * mTriptrackService is still null and nothing is stopped.
     */
    @Override
    protected void onStop() {
        mApp.saveSettings();
        if (mTriptrackService != null && isFinishing()) {
            stopService(new Intent(getApplicationContext(), ServerService.class));
            mTriptrackService = null;
            mApp.resetTrip();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiverTripsLoaded);
        unregisterReceiver(mReceiverBootSequence);
        unregisterReceiver(mReceiverUserLoginAvailability);
        super.onDestroy();
    }


    /**
     * Starts ServerService and keeps its Intent so onStop can stop it later. The remaining work is
     * posted to a Handler on the calling thread and runs 50 ms later.
     */
    private void delayedStart() {
        mTriptrackService = new Intent(this, ServerService.class);
        startService(mTriptrackService);

        Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {
            public void run() {
                // On first launch this branch runs the token, version and trip fetches. The flag
                // is cleared right after, so the branch runs only on the first delayed start.
                if (mApp.isFirstLaunch()) {
                    setOrRequestUserToken();
                    checkVersion();
                    fechTrips();
                }
                mApp.setFirstLaunch(false);
                // If the trip for a load or share action is not known yet, the bundle is kept.
                // mReceiverTripsLoaded then retries once all trips are loaded.
                if (performWidgetAction(mWidgetBundle)) {
                    mWidgetBundle = null;
                }
            }
        };

        handler.postDelayed(myRunnable, 50);
    }

    // --------------------------- [ private fields ] ---------------------------------------
    private Intent mTriptrackService;
    private ModuleSelectorFragment mModuleSelectorFragment;
    private ModuleItemView mAvatarSpecificItem;
    private ModuleItemView mStatisticSpecificItem;
    /**
     * Widget extras from the launch intent. They are set to null once the action has been
     * performed, so it runs at most once.
     */
    private Bundle mWidgetBundle;
    private TextView mTripCacheProgressValue;
    /**
     * Caching progress views, toggled by setCachingProgression.
     */
    private CircleProgressBar mCacheTripProgressBar;

    // --------------------------- [ receiver initialization ] ------------------------------------
    @Override
    protected void initReceiver() {
        super.initReceiver();
        // ALL_TRIPS_LOADED is also registered separately for mReceiverTripsLoaded, so both
        // receivers see it. This one only refreshes the trip count.
        mFilter.addAction("com.velrator.triptracker.USER_READY");
        mFilter.addAction("com.velrator.triptracker.ALL_TRIPS_LOADED");
        mFilter.addAction("com.velrator.triptracker.IA_TRIPS_DELETED");
        mFilter.addAction("com.velrator.triptracker.VIP_LIST_CHANGED");
        mFilter.addAction("com.velrator.triptracker.MESSAGE_LIST_CHANGED");
        mFilter.addAction("com.velrator.triptracker.IA_APP_UNLOCKED");
        mFilter.addAction("com.velrator.triptracker.NEWER_VERSION_AVAILABLE");
        mFilter.addAction("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE");
        mFilter.addAction("com.velrator.triptracker.IA_PURCHASE_REQUESTED");
        mFilter.addAction("com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY");
        mFilter.addAction("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED");
        mFilter.addAction("com.velrator.triptracker.IA_DEBUG_CONSUME_ALL_INAPPS");
        mFilter.addAction("com.velrator.triptracker.IA_PASSWORD_REQUIRED");
        mFilter.addAction(Intent.ACTION_MAIN);

        mReceiver = new TriptrackerReceiver() {
            @Override
            public void onReceiveCustomized(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MAIN)) {
                    Log.d("triptrack", "ACTION_MAIN detected");
                } else if (action.equals("com.velrator.triptracker.USER_READY")) {
                    // Account sync and the avatar text and state are updated only when the extras
                    // carry a "status". The lock status is re-synced for every USER_READY, with or
                    // without extras.
                    if (b != null) {
                        String status = b.getString("status");
                        if (status != null) {
                            mModuleSelectorFragment.syncAccount();
                            String login = mApp.getUser_2().getLogin();
                            if (mApp.isLoginSet()) {
                                mAvatarSpecificItem.setSubText(login);
                                mAvatarSpecificItem.setPositive();
                            } else {
                                mAvatarSpecificItem.setSubText(R.string.triptrack_module_selector_account_not_set);
                                mAvatarSpecificItem.setNegative();
                            }
                        }
                        setUserImage();
                    }
                    mModuleSelectorFragment.syncAppLockStatus(mApp.isAdFree());
                } else if (action.equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                    mModuleSelectorFragment.syncNbTrips();
                } else if (action.equals("com.velrator.triptracker.IA_TRIPS_DELETED")) {
                    mModuleSelectorFragment.syncNbTrips();
                    // After trips are deleted, login stats are requested again only when the
                    // cached stats are no longer valid.
                    if (!mApp.getLoginStatCache().isValid()) {
                        requestLoginStats(true, false);
                    }
                } else if (action.equals("com.velrator.triptracker.VIP_LIST_CHANGED")) {
                    mModuleSelectorFragment.syncNbFollowers();
                } else if (action.equals("com.velrator.triptracker.MESSAGE_LIST_CHANGED")) {
                    mModuleSelectorFragment.syncNbPredefMessages();
                } else if (action.equals("com.velrator.triptracker.IA_APP_UNLOCKED")) {
                    mModuleSelectorFragment.syncAppLockStatus(true);
                } else if (action.equals("com.velrator.triptracker.NEWER_VERSION_AVAILABLE")) {
                    mModuleSelectorFragment.newerVersionAvailable(b.getString("downloadUrl"), b.getBoolean("mandatory"));
                } else if (action.equals("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE")) {
                    // Falls back to 0 when the extra is absent.
                    mUserTotalDistance = intent.getDoubleExtra("userTotalDistance", 0);
                    mModuleSelectorFragment.syncUserTotalDistance(mUserTotalDistance);
                } else if (action.equals("com.velrator.triptracker.IA_PURCHASE_REQUESTED")) {
                    if (b.getString("sku") != null) {
                        purchaseProduct(b.getString("sku"));
                    }
                } else if (action.equals("com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY")) {
                    mModuleSelectorFragment.syncPurchasableItems();
                } else if (action.equals("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED")) {
                    // Purchasable items are queried only when three conditions hold: a data
                    // connection is available, the purchase service exists, and no item list has
                    // been loaded yet. Once a list is loaded, later connectivity changes skip the
                    // query.
                    if ((mApp.isDataConnectionAvailable()) && (mInAppPurchaseService != null) && (mApp.getPurchasableItems() == null)) {
                        queryPurchasableItems();
                    }
                } else if (action.equals("com.velrator.triptracker.IA_DEBUG_CONSUME_ALL_INAPPS")) {
                    consumeAllInappPurchases();
                } else if (action.equals("com.velrator.triptracker.IA_PASSWORD_REQUIRED")) {
                    loginPasswordRequired();
                }
            }
        };
    }

    /**
     * Clips the user's bitmap to a circle only when one exists; otherwise the avatar keeps its
     * current image. The sub-text shows the login, or the not-set string when no login is set.
     */
    private void setUserImage() {
        Bitmap b = mApp.getUser_2().getBitmap();
        if (mAvatarSpecificItem != null) {
            if (b != null) {
                Bitmap circularBitmap = CircularBitmap.GetBitmapClippedCircle(mApp.getUser_2().getBitmap());
                mAvatarSpecificItem.setImageBitmap(circularBitmap);
            }
        }

        if (mApp.isLoginSet()) {
            mAvatarSpecificItem.setSubText(mApp.getUser_2().getLogin());
        } else {
            mAvatarSpecificItem.setSubText(R.string.triptrack_module_selector_account_not_set);
        }


    }

    /**
     * Maps each ModuleSelectorFragment constant to its screen or action, and unknown values are
     * ignored. MS_EXIT finishes the activity, which makes onStop stop the service and reset the
     * trip.
     */
    @Override
    public void OnSelected(int selection) {
        if (selection == ModuleSelectorFragment.MS_ACCOUNT)
            openAccount();
        else if (selection == ModuleSelectorFragment.MS_EXIT)
            finish();
        else if (selection == ModuleSelectorFragment.MS_HELP)
            openHelp();
        else if (selection == ModuleSelectorFragment.MS_ABOUT)
            openAbout();
        else if (selection == ModuleSelectorFragment.MS_TRIP_LIST)
            openTextListOfTrips();
        else if (selection == ModuleSelectorFragment.MS_THUMBNAIL)
            openThumbnailListOfTrips();
        else if (selection == ModuleSelectorFragment.MS_MESSAGES)
            openCustomMessages();
        else if (selection == ModuleSelectorFragment.MS_SEARCH)
            openSearchTrip();
        else if (selection == ModuleSelectorFragment.MS_SETTINGS)
            openSettings();
        else if (selection == ModuleSelectorFragment.MS_START)
            startNewTrip();
        else if (selection == ModuleSelectorFragment.MS_STATS)
            showFullChartStats();
        else if (selection == ModuleSelectorFragment.MS_VPI_GROUP)
            openGroupEditor();
        else if (selection == ModuleSelectorFragment.MS_LOVE_IT)
            openLoveIt();

    }

    /**
     * Returns true only when the action was carried out, and callers then clear mWidgetBundle. The
     * stored "widgetAction" string must match a WidgetAction constant name, since valueOf rejects
     * any other name.
     */
    private boolean performWidgetAction(Bundle bundle) {
        boolean done = false;
        if (bundle != null) {

            WidgetAction widget = WidgetAction.valueOf(mWidgetBundle.getString("widgetAction"));
            if (widget.equals(WidgetAction.WIDGET_ACTION_LOAD_LAST)) {
                // Opens the last trip only if the app already holds a trip with that id. Otherwise
                // done stays false and the bundle is kept for the trips-loaded retry.
                ClientTripData ctd = ClientTripData.loadLastTrip(mApp);
                if (mApp.getTripDataFromId(ctd.getId()) != null) {
                    mApp.putTrip(ctd);
                    Intent intent = new Intent(this, TripDetailsActivity.class);
                    intent.putExtra("tripId", ctd.getId());
                    startActivity(intent);
                    done = true;
                }
            } else if (widget.equals(WidgetAction.WIDGET_ACTION_SHARE)) {
                ClientTripData ctd = ClientTripData.loadLastTrip(mApp);
                if (mApp.getTripDataFromId(ctd.getId()) != null) {
                    mApp.putTrip(ctd);
                    Intent intent = new Intent(this, TripDetailsActivity.class);
                    intent.putExtra("tripId", ctd.getId());
                    intent.putExtra("extraAction", "share");
                    startActivity(intent);
                    done = true;
                }
            } else if (widget.equals(WidgetAction.WIDGET_ACTION_PAUSE)) {
                // Pause and stop are sent as ACTION_REQUIRED broadcasts with a button code, and
                // they always count as done. Only pause adds "ts", the current time in
                // milliseconds.
                Intent i = new Intent();
                i.setAction("com.velrator.triptracker.ACTION_REQUIRED");
                i.putExtra("button", RecorderControlsButtons.ACTION_BUTTON_PAUSE_REQUESTED);
                i.putExtra("ts", new Date().getTime());
                sendBroadcast(i);
                done = true;
            } else if (widget.equals(WidgetAction.WIDGET_ACTION_STOP)) {
                Intent i = new Intent();
                i.setAction("com.velrator.triptracker.ACTION_REQUIRED");
                i.putExtra("button", RecorderControlsButtons.ACTION_BUTTON_STOP_REQUESTED);
                sendBroadcast(i);
                done = true;
            }

        }

        return done;
    }

    /**
     * Shows and updates the views while current < total, and hides them otherwise. The percentage
     * uses integer division: current 3 of total 8 gives 300 / 8 = 37, shown as "37 %". With total
     * 0 and current 0 the else branch hides the views, so no division runs.
     */
    @Override
    public void setCachingProgression(int current, int total) {
        Log.d("triptrack", "Caching progression :" + current + "/" + total);
        if (current < total) {
            mCacheTripProgressBar.setVisibility(View.VISIBLE);
            mTripCacheProgressValue.setVisibility(View.VISIBLE);

            int progression = current * 100 / total;
            if (mCacheTripProgressBar != null)
                mCacheTripProgressBar.setProgress(progression);
            if (mTripCacheProgressValue != null)
                mTripCacheProgressValue.setText(progression + " %");
        } else {
            mCacheTripProgressBar.setVisibility(View.INVISIBLE);
            mTripCacheProgressValue.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Forwards login availability to the dialog found in onCreate. If no dialog was found, the
     * broadcast is dropped.
     */
    private BroadcastReceiver mReceiverUserLoginAvailability = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.USER_LOGIN_AVAILABILITY")) {
                if (mCustomLoginPasswordSetDialog != null) {
                    Bundle b = intent.getExtras();
                    boolean availability = b.getBoolean("availability");
                    String login = b.getString("login");
                    mCustomLoginPasswordSetDialog.updateLoginAvailability(availability, login);
                }
            }
        }
    };


    /**
     * Retries a pending widget action once all trips are loaded. This covers load and share
     * actions that failed in delayedStart because the trip was not known yet.
     */
    private BroadcastReceiver mReceiverTripsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                if (performWidgetAction(mWidgetBundle)) {
                    mWidgetBundle = null;
                }
            }
        }
    };

    // boot sequence listener ------------------------------------------------
    private BroadcastReceiver mReceiverBootSequence = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.BOOT_SEQUENCE")) {
                Bundle b = intent.getExtras();
                String sequence = b.getString(sBOOT_STEP);
                if (sBOOT_STEP_SPLASH_STARTED.equalsIgnoreCase(sequence)) {
                    mModuleSelectorFragment.setDoEntryAnimOnResume(true);
                    delayedStart();
                }

                if (sBOOT_STEP_SPLASH_ENDED.equalsIgnoreCase(sequence)) {
                    showFullScreenAd();
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the avatar view registers this listener, in onCreate.
        if (viewId == R.id.avatarImage) {
            openAccount();
        }
    }


    /**
     * Once contacts access is granted, contact bitmaps are loaded for the followers, when a
     * follower list exists.
     */
    @Override
    public void onGranted(String permission, int code) {
        if (permission.equals(Manifest.permission.READ_CONTACTS)) {
            // Read contacts was granted
            if (mApp.getFollowers() != null) {
                mApp.getFollowers().loadContactBitmaps(this);
            }
        }
    }


    @Override
    public void onDenied(String permission, int code) {

    }
}
