/*
 * A base for the app's screens that links each one to the background service, the billing service
 * and the dialogs it opens. onCreate binds the store's billing service, and subclasses build their
 * filter with initReceiver. onStart registers the receiver, onResume runs postponed actions and
 * onDestroy releases everything. Requests leave as broadcast intents carrying extras, and answers
 * come back through TriptrackerReceiver. That receiver handles trip caching and purchased items
 * itself, then passes every intent to the subclass. Dialog answers arrive in onPositive and
 * onNegative, keyed by DialogAction. Permission requests wait in a map keyed by permission name
 * until the system answers.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctask.cachetrips.CacheTripsAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctask.cachetrips.CacheTripsReq;
import com.velrator.fragmentedtriptracklib.asynctasks.inapp.PurchasableItemsReq;
import com.velrator.fragmentedtriptracklib.asynctasks.inapp.PurchasableItemsTask;
import com.velrator.fragmentedtriptracklib.asynctasks.tokml.ToKmlFileReq;
import com.velrator.fragmentedtriptracklib.asynctasks.tokml.ToKmlFileTask;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomAboutDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomLoginPasswordSetDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomMergeAccountsDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.GraphicalStatsDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume;
import com.velrator.fragmentedtriptracklib.interfaces.CacheTripsListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnGooglePlayActionListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnInboxMessageDialogListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnPurchasableItemReponseListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripCacheListener;
import com.velrator.fragmentedtriptracklib.interfaces.UserAccountListener;
import com.velrator.fragmentedtriptracklib.permissions.PermissionObject;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.TripStepsBeforeExit;
import com.velrator.fragmentedtriptracklib.trip.TripStepsBeforeReset;
import com.velrator.fragmentedtriptracklib.user.ClientUser;
import com.velrator.fragmentedtriptracklib.util.IabHelper;
import com.velrator.fragmentedtriptracklib.util.IabResult;
import com.velrator.fragmentedtriptracklib.util.Inventory;
import com.velrator.fragmentedtriptracklib.util.Purchase;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;
import com.velrator.fragmentedtriptracklib.widgets.MyWidgetProvider;
import com.velrator.fragmentedtriptracklib.widgets.WidgetConf;
import com.velrator.triptrackercommon.common.InboxMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of every screen. It holds the application, the screen's receiver (built by initReceiver,
 * registered once the screen is started and kept until it is destroyed, so a screen behind
 * another one still hears what is sent to it), the actions postponed until the screen is resumed,
 * the navigation between screens, the requests sent to ServerService, the permission requests,
 * the billing service and the answers of the dialogs the screens open.
 */
public abstract class TriptrackActivity extends AppCompatActivity implements SimpleDialogListener,
        OnInboxMessageDialogListener, OnGooglePlayActionListener,
        TripMetaDataEditorDialog.TripMetaDataEditorListener, PermissionObject.PermissionListener, UserAccountListener {

    /**
     * Passed to launchPurchaseFlow, so the purchase result comes back to onActivityResult under
     * this code, where mHelper picks it up.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    protected TripTrackApp mApp;
    protected IntentFilter mFilter;
    protected TriptrackerReceiver mReceiver;
    /**
     * True from onPause until the next onResume; dialogs asked for in that window are queued with
     * addActionOnResume instead of being opened.
     */
    public boolean mIsPaused = false;
    protected IabHelper mHelper;
    /**
     * Set when the billing service connects and set back to null when it disconnects;
     * queryPurchasableItems hands it to its task as it is at call time.
     */
    protected IInAppBillingService mInAppPurchaseService;
    /**
     * Holds the last login dialog opened, which is assigned only when the screen was not paused.
     */
    protected CustomLoginPasswordSetDialog mCustomLoginPasswordSetDialog;
    protected double mUserTotalDistance;
    /**
     * Set by onEditorOpened and cleared when the editor is dismissed here; the postal-address
     * override answers act on it only while it is set.
     */
    protected TripMetaDataEditorDialog mTripMetaDataEditorDialog;

    /**
     * The receiver that was actually registered, kept apart from mReceiver so onStart registers
     * once and onDestroy unregisters exactly that object.
     */
    private BroadcastReceiver mRegisteredReceiver;
    /**
     * Actions run in the order they were added; only onResume removes them, and only after they
     * report success.
     */
    private Vector<ActionOnResume> mActionsOnResume = new Vector<ActionOnResume>();
    /**
     * Keyed by permission name, so a second request for the same permission before the first
     * answer replaces the earlier listener and code.
     */
    private HashMap<String, PermissionObject> mPendingPermissions = new HashMap<String, PermissionObject>();
    /**
     * Raised once per doMultiplePermissionCheck call before use, so the first request code is 1.
     */
    private int mPermissionRequestCode = 0;
    /**
     * Records whether bindService succeeded, so unbindService is called only for a real binding,
     * for example not when the store app is absent.
     */
    private boolean mBillingBound = false;
    /**
     * Remembered by newerVersionAvailable for the dialog answer: the URL is opened on yes, and the
     * mandatory flag closes the screen on no.
     */
    private String mNewVersionUrl;
    private boolean mNewVersionMandatory;
    /**
     * Created on first playback and reused after that; mTtsText keeps the last message so that
     * play-again can repeat it.
     */
    private TextToSpeech mTts;
    private String mTtsText;

    private ServiceConnection mBillingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Turns the raw binder into the billing interface.
            mInAppPurchaseService = IInAppBillingService.Stub.asInterface(binder);
            // Purchasable items are fetched only if the application does not hold them yet, so a
            // second screen binding later does not query again.
            if (mInAppPurchaseService != null && mApp.getPurchasableItems() == null) {
                queryPurchasableItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later calls see that the service is gone.
            mInAppPurchaseService = null;
        }
    };

    /**
     * Handles the actions only the base knows, then hands every action to the screen.
     */
    public abstract class TriptrackerReceiver extends BroadcastReceiver {
        /**
         * Only the two base actions are handled here; every intent, including those two, still
         * reaches onReceiveCustomized.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Start of trip caching: the "lst" extra carries the trip ids, and the application
            // stays flagged as caching until onTripsCached.
            if ("com.velrator.triptracker.IA_INIT_DB_CACHE".equals(action)) {
                mApp.setCaching(true);
                // The cache task runs off the main thread and reports progress and completion
                // through the listener below.
                new CacheTripsAsyncTask().execute(new CacheTripsReq(mApp, intent.getIntArrayExtra("lst"),
                        new CacheTripsListener() {
                            @Override
                            public void onProgress(int current, int total) {
                                // Progress reaches the screen only if it implements
                                // TripCacheListener; other screens ignore it.
                                if (TriptrackActivity.this instanceof TripCacheListener) {
                                    ((TripCacheListener) TriptrackActivity.this).setCachingProgression(current, total);
                                }
                            }

                            @Override
                            public void onTripsCached(int[] trips) {
                                // Clears the flag set before the task was started.
                                mApp.setCaching(false);
                            }
                        }));
            } else if ("com.velrator.triptracker.IA_PURCHASED_ITEMS_READY".equals(action)) {
                // When the purchased SKUs unlock the app, the unlock is forced and announced to
                // every listening screen.
                if (mApp.checkIfPurchasedSkusUnlockApp(mApp.getPurchasedSkus())) {
                    mApp.setForceUnlock(true);
                    sendBroadcast(new Intent("com.velrator.triptracker.IA_APP_UNLOCKED"));
                }
            }
            // Called last, so the subclass sees state already updated by the branches above.
            onReceiveCustomized(context, intent);
        }

        /**
         * Subclasses put their own action handling here.
         */
        public abstract void onReceiveCustomized(Context context, Intent intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest's application class must be TripTrackApp, or this cast fails.
        mApp = (TripTrackApp) getApplication();

        // Without the store key no purchase verifies, so nothing is unlocked by a purchase.
        mHelper = new IabHelper(this, mApp.getBase64PublicKey());
        // Recent Android versions refuse to bind to implicit intents, so the intent is tied to the
        // store's package.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // Returns false when no billing service exists; the screen still works, but
        // mInAppPurchaseService stays null.
        mBillingBound = bindService(billingIntent, mBillingConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Subclasses call it from onCreate, add their actions to mFilter and set mReceiver.
     */
    protected void initReceiver() {
        // A fresh filter with the two base actions; a subclass must call this first and then add
        // its own actions, all before onStart.
        mFilter = new IntentFilter();
        mFilter.addAction("com.velrator.triptracker.IA_INIT_DB_CACHE");
        mFilter.addAction("com.velrator.triptracker.IA_PURCHASED_ITEMS_READY");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only on the first onStart; later starts skip this because nothing unregisters
        // until onDestroy. mReceiver and mFilter must already be set.
        if (mRegisteredReceiver == null && mReceiver != null && mFilter != null) {
            mRegisteredReceiver = mReceiver;
            registerReceiver(mReceiver, mFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the queue runs, because queued actions check mIsPaused and report failure
        // while it is true.
        mIsPaused = false;
        // Iterates over a copy so removal does not disturb the loop. For example, a pseudoRequired
        // action queued while paused now finds mIsPaused false, opens its dialog, returns true and
        // is removed; an action returning false stays for the next resume.
        for (ActionOnResume action : new ArrayList<ActionOnResume>(mActionsOnResume)) {
            if (action.doAction()) {
                mActionsOnResume.remove(action);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as not able to show dialogs until it resumes.
        mIsPaused = true;
    }

    @Override
    protected void onDestroy() {
        // Only the receiver registered in onStart is unregistered, and the field is cleared
        // afterwards.
        if (mRegisteredReceiver != null) {
            unregisterReceiver(mRegisteredReceiver);
            mRegisteredReceiver = null;
        }
        if (mBillingBound) {
            // Matches the successful bind in onCreate.
            unbindService(mBillingConnection);
            mBillingBound = false;
        }
        if (mHelper != null) {
            // Disposed and set to null, so a late onActivityResult falls through to the
            // superclass.
            mHelper.dispose();
            mHelper = null;
        }
        if (mTts != null) {
            // Stops the speech engine started by onPlayAgain.
            mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results are consumed by the helper; every other result, or every result once
        // the helper is gone, goes to the superclass.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Queues an action; it runs on the next resume and stays queued while it returns false.
     */
    public void addActionOnResume(ActionOnResume action) {
        // Nothing runs now; onResume runs the action, even if the screen is already resumed.
        mActionsOnResume.add(action);
    }

    // --------------------------- [ navigation ] ---------------------------------------

    protected void openAccount() {
        startActivity(new Intent(this, AccountActivity.class));
    }

    protected void openGroupEditor() {
        startActivity(new Intent(this, GroupEditorActivity.class));
    }

    protected void openCustomMessages() {
        startActivity(new Intent(this, MsgEditorActivity.class));
    }

    protected void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    protected void openAbout() {
        CustomAboutDialog.doOpenAboutDialog(this);
    }

    protected void openHelp() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The help page address depends on the device language; the share extra turns off sharing
        // from the web screen.
        intent.putExtra("url", Const.getLocalizedHelpUrl());
        intent.putExtra("share", false);
        startActivity(intent);
    }

    protected void openLoveIt() {
        startActivity(new Intent(this, LoveItActivity.class));
    }

    protected void openSearchTrip() {
        Intent intent = new Intent(this, SearchTripHistoryActivity.class);
        // The same trip-history screen serves three modes: search here, then a text list and a
        // thumbnail list below, chosen by the thumbnailView extra.
        intent.putExtra("searchMode", true);
        startActivity(intent);
    }

    protected void openTextListOfTrips() {
        Intent intent = new Intent(this, SearchTripHistoryActivity.class);
        intent.putExtra("thumbnailView", false);
        startActivity(intent);
    }

    protected void openThumbnailListOfTrips() {
        Intent intent = new Intent(this, SearchTripHistoryActivity.class);
        intent.putExtra("thumbnailView", true);
        startActivity(intent);
    }

    protected void showFullChartStats() {
        startActivity(new Intent(this, GlobalChartsStatsActivity.class));
    }

    protected void startNewTrip() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * A null trip id stands for the live trip.
     */
    protected void showGraphicalStats(Integer tripId, boolean live) {
        // A null id falls back to the application's current trip id.
        GraphicalStatsDialog.doOpen(this, tripId != null ? tripId : mApp.getTripId(), live);
    }

    public void mergeAccountsConfirmation() {
        CustomMergeAccountsDialog.doOpenMergeAccountsDialog(this);
    }

    protected void shareImage(String url) {
        // The link is shared as plain text, and the system chooser lets the user pick the target
        // app.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getText(R.string.trips_context_menu_share_with)));
    }

    protected void exportToKml(Integer tripId) {
        // The trip is looked up by id in the application; the task writes the KML file off the
        // main thread and reports through the callbacks below.
        ToKmlFileReq req = new ToKmlFileReq();
        req.setContext(this);
        req.setTripData(mApp.getTripDataFromId(tripId));
        req.setOnResponse(new ClientTripData.OnResponse() {
            @Override
            public void onSuccess(ClientTripData td, String destinationFile) {
                // On success, the written file path is shown for a long time so the user can find
                // the file.
                Toast.makeText(TriptrackActivity.this, destinationFile, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(ClientTripData td) {
                Toast.makeText(TriptrackActivity.this, R.string.triptrack_error_missing_data, Toast.LENGTH_SHORT).show();
            }
        });
        new ToKmlFileTask().execute(req);
    }

    protected void updateWidgetView(TripTrackApp.State state, ClientTripData td) {
        // The home-screen widget is redrawn from the given state, the user settings and the trip
        // (null when there is none); the launcher class is what the widget opens.
        MyWidgetProvider.updateWidgetContent(this, AppWidgetManager.getInstance(this),
                new WidgetConf(this, state, mApp.getUserSettings(), td), mApp.getLauncherClass());
    }

    protected void doAd() {
        // Loads a banner only when the app is not ad-free and the layout has an AdView with this
        // id; screens without one get nothing.
        View adView = findViewById(R.id.adView);
        if (!mApp.isAdFree() && adView instanceof AdView) {
            ((AdView) adView).loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        }
    }

    /**
     * No interstitial ad library is in this build: the lite app's ads are the banners of doAd.
     */
    protected void showFullScreenAd() {
    }

    // --------------------------- [ requests to the service ] ---------------------------------------

    public void deleteTrip(ClientTripData ctd) {
        // A single trip goes through the batch path below.
        Vector<ClientTripData> trips = new Vector<ClientTripData>();
        trips.add(ctd);
        deleteTrips(trips);
    }

    /**
     * Trips without a server id are not known to the server and are skipped.
     */
    protected void deleteTrips(Vector<ClientTripData> trips) {
        // Null entries and trips without an id are dropped. For example, three trips with one
        // lacking an id give a two-element tripIds array, and no broadcast is sent when none is
        // left.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ClientTripData ctd : trips) {
            if (ctd != null && ctd.getId() != null) {
                ids.add(ctd.getId());
            }
        }
        if (ids.size() > 0) {
            int[] tripIds = new int[ids.size()];
            for (int i = 0; i < tripIds.length; i++) {
                tripIds[i] = ids.get(i);
            }
            Intent i = new Intent("com.velrator.triptracker.TRIPS_TO_DELETE");
            i.putExtra("tripIds", tripIds);
            sendBroadcast(i);
        }
    }

    protected void updateTripStatus(Integer tripId, ClientTripMetaData.Status status) {
        // Uses the current time as the change timestamp.
        updateTripStatus(tripId, status, new Date().getTime());
    }

    protected void updateTripStatus(Integer tripId, ClientTripMetaData.Status status, Long ts) {
        // The change is recorded locally with its time before the service is told.
        mApp.addTripStatusChange(status, new Date(ts));
        Intent i = new Intent("com.velrator.triptracker.UPDATE_TRIP_STATUS");
        // The trip id is sent only when known; the status is sent as the enum's name.
        if (tripId != null) {
            i.putExtra("tripId", tripId.intValue());
        }
        i.putExtra("status", status.toString());
        // Index of the live trip's last point, taken from the application's current trip whatever
        // tripId is; a trip with no points gives -1.
        i.putExtra("idx", mApp.getTripData().getNbPoints() - 1);
        // Unboxed here, so ts must not be null.
        i.putExtra("ts", ts.longValue());
        sendBroadcast(i);
    }

    /**
     * The trip's points, followers, messages and status are fetched; ALL_TRIPS_LOADED tells when
     * they are in.
     */
    public void fetchTripFullData(Integer tripId) {
        Intent i = new Intent("com.velrator.triptracker.FETCH_TRIPS");
        // Arguments are sent as key=value strings; a null tripId becomes "tripId=null".
        i.putExtra("args", new String[] {"tripId=" + tripId, "fetch=points,followers,messages,status"});
        sendBroadcast(i);
    }

    protected void fechTrips() {
        // With no arguments the request carries no filter.
        sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
    }

    protected void setOrRequestUserToken() {
        // Asks the service for the user token, under the shared constant action.
        sendBroadcast(new Intent(Const.ACTIVITY_TO_SERVICE_USER_ID_REQ));
    }

    protected void checkVersion() {
        // The flag is set when the request is sent, not when the answer arrives.
        sendBroadcast(new Intent("com.velrator.triptracker.CHECK_VERSION"));
        mApp.setHasCheckedVersion(true);
    }

    /**
     * force asks again even while a request is pending; once asks only if no request was made
     * since the application started.
     */
    protected void requestLoginStats(boolean force, boolean once) {
        // For example, force=false and once=true sends on the first call, and later calls are
        // skipped because a request was already made. force=true with once=false sends even while
        // an answer is pending.
        TripTrackApp.LoginStatCache cache = mApp.getLoginStatCache();
        if ((force || !cache.isRequesting()) && !(once && mApp.hasRequestedLoginStats())) {
            // Marks the request as pending and as made at least once before sending.
            cache.setRequesting(true);
            mApp.setHasRequestedLoginStats(true);
            sendBroadcast(new Intent("com.velrator.triptracker.IA_LOGIN_STATS_REQUEST"));
        }
    }

    public void notifyMessageListChanged() {
        // Tells the other screens and the service that the message list changed.
        sendBroadcast(new Intent("com.velrator.triptracker.MESSAGE_LIST_CHANGED"));
    }

    public void notifyVipListChanged() {
        sendBroadcast(new Intent("com.velrator.triptracker.VIP_LIST_CHANGED"));
    }

    // --------------------------- [ dialogs ] ---------------------------------------

    public void pseudoRequired() {
        // Opens now if the screen is visible; otherwise the dialog waits for the next resume.
        if (!mIsPaused) {
            SimpleTextInputDialog.doOpenPseudoRequiredDialog(this);
        } else {
            // The queued callback checks the pause flag again, because a resume can be followed by
            // a pause before the queue runs.
            addActionOnResume(new ActionOnResume(null, new ActionOnResume.ActionOnResumeCallback() {
                @Override
                public boolean doAction(Object data) {
                    if (mIsPaused) {
                        return false;
                    }
                    SimpleTextInputDialog.doOpenPseudoRequiredDialog(TriptrackActivity.this);
                    return true;
                }
            }));
        }
    }

    /**
     * The login and password dialog, for an account that has no password yet; its answers come
     * back through checkUniqueLogin and onLoginPasswordDialogValidation.
     */
    public void loginPasswordRequired() {
        if (!mIsPaused) {
            // The returned dialog is kept so later answers can reach it; it is opened with the
            // current user token.
            mCustomLoginPasswordSetDialog = CustomLoginPasswordSetDialog.doOpenLoginPasswordDialog(this,
                    mApp.getUserToken());
        } else {
            // The retry calls loginPasswordRequired again, which rechecks the pause flag and
            // assigns mCustomLoginPasswordSetDialog.
            addActionOnResume(new ActionOnResume(null, new ActionOnResume.ActionOnResumeCallback() {
                @Override
                public boolean doAction(Object data) {
                    if (mIsPaused) {
                        return false;
                    }
                    loginPasswordRequired();
                    return true;
                }
            }));
        }
    }

    @Override
    public void checkUniqueLogin(String userToken, String login) {
        // Asks whether the login is free; setPackage limits the broadcast to receivers in this
        // app's own package.
        Intent i = new Intent("com.velrator.triptracker.USER_CONTROL");
        i.putExtra("action", "checklogin");
        i.putExtra("login", login);
        i.putExtra("userToken", userToken);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    public void onLoginPasswordDialogValidation(AlertDialog dialog, String login, String clearPassword) {
        // Login and password are sent through the user object, and the dialog closes without
        // waiting for the server.
        mApp.getUser_2().setLoginRemote(this, login);
        mApp.getUser_2().setPasswordRemote(this, clearPassword);
        dialog.dismiss();
    }

    /**
     * The profile itself is edited on the account screen only.
     */
    @Override
    public void updateUserRequest(ClientUser clientUser) {
    }

    @Override
    public void userAvatarUpdated(String filePath) {
    }

    @Override
    public void removeUserAvatar(ClientUser clientUser) {
    }

    public void enterUnlockCode() {
        SimpleTextInputDialog.doOpenUnlockCodeDialog(this);
    }

    protected void tooManyTripsNotification() {
        SimpleDialog.doOpenSimpleDialog(this, DialogAction.TOO_MANY_TRIPS, R.string.app_name,
                getString(R.string.triptrack_max_trips_reached_pro, mApp.getNbMaxTrips()),
                R.string.triptrack_max_trips_reached_delete, R.string.triptrack_cancel);
    }

    protected void newerVersionAvailable(String url, boolean mandatory) {
        mNewVersionUrl = url;
        mNewVersionMandatory = mandatory;
        SimpleDialog.doOpenSimpleDialog(this, DialogAction.NEW_VERSION_AVAILABLE, R.string.app_name,
                R.string.triptrack_new_version_available, R.string.triptrack_yes, R.string.triptrack_no);
    }

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        // Each DialogAction tells which dialog was answered; actions not listed are ignored.
        switch (dialogAction) {
            case PSEUDO_REQUIRED:
                // The text is trimmed, so "  Bob " becomes "Bob"; a blank entry leaves the dialog
                // open.
                String pseudo = ((SimpleTextInputDialog) dialog).getText().trim();
                if (pseudo.length() > 0) {
                    ClientUser user = mApp.getUser_2();
                    user.setPseudo(pseudo);
                    // The user's other fields are sent with the new pseudo, so the service
                    // receives a full profile update.
                    Intent i = new Intent("com.velrator.triptracker.USER_CONTROL");
                    i.putExtra("action", "updateuser");
                    i.putExtra("userToken", user.getToken());
                    i.putExtra("login", user.getLogin());
                    i.putExtra("pseudo", pseudo);
                    i.putExtra("email", user.getEmail());
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                    dialog.dismiss();
                }
                break;
            case UNLOCK_CODE:
                // No code is known to this app: every code is refused.
                Toast.makeText(this, R.string.triptrack_unlock_code_invalid, Toast.LENGTH_SHORT).show();
                // The dialog closes after the refusal toast.
                dialog.dismiss();
                break;
            case EDIT_VIP_LIST:
                openGroupEditor();
                break;
            case LIMITED_FEATURE_NOTIF:
                // A limited feature leads to the pro upgrade screen.
                startActivity(new Intent(this, GoProActivity.class));
                break;
            case PASSWORD_REQUIRED:
                openAccount();
                break;
            case MERGE_FAILURE_RETRY_QUESTION:
                mergeAccountsConfirmation();
                break;
            case TOO_MANY_TRIPS:
                openTextListOfTrips();
                break;
            case NEW_VERSION_AVAILABLE:
                // A URL sent with the new version takes priority; without one, the store page
                // opens.
                if (mNewVersionUrl != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mNewVersionUrl)));
                } else {
                    gotoStore();
                }
                break;
            case OVERRIDE_FROM_POSTAL_ADDRESS:
                // Nothing happens if the editor is no longer open.
                if (mTripMetaDataEditorDialog != null) {
                    mTripMetaDataEditorDialog.overrideFromAddress();
                }
                break;
            case OVERRIDE_TO_POSTAL_ADDRESS:
                if (mTripMetaDataEditorDialog != null) {
                    mTripMetaDataEditorDialog.overrideToAddress();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, DialogAction dialogAction) {
        // Refusing a mandatory update closes the screen.
        if (dialogAction == DialogAction.NEW_VERSION_AVAILABLE && mNewVersionMandatory) {
            finish();
        }
    }

    @Override
    public void onNeutral(DialogFragment dialog, DialogAction dialogAction) {
    }

    @Override
    public void onCancel(DialogFragment dialog, DialogAction dialogAction) {
    }

    // --------------------------- [ inbox message dialog ] ---------------------------------------

    /**
     * The message is read aloud when audio and text-to-speech are on in the settings.
     */
    @Override
    public void onCreated(InboxMessage msg) {
        // Keeps the text so that play-again can repeat it, then plays it at once.
        mTtsText = msg.getMessage();
        onPlayAgain();
    }

    @Override
    public void onPlayAgain() {
        // Says nothing when there is no message or when audio or speech is off in the settings.
        if (mTtsText == null || !mApp.getUserSettings().isAudioEnable() || !mApp.getUserSettings().isPlayTts()) {
            return;
        }
        if (mTts == null) {
            // The engine starts asynchronously, so the first message is spoken in onInit once it
            // is ready; failing to start says nothing.
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // The language setting is split on a dash or underscore: "en-US" gives
                        // Locale("en","US"), and "de" gives an empty country.
                        String[] lang = mApp.getUserSettings().getTtsLanguage().split("[-_]");
                        mTts.setLanguage(new Locale(lang[0], lang.length > 1 ? lang[1] : ""));
                        mTts.speak(mTtsText, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        } else {
            // QUEUE_FLUSH cuts off anything still being spoken.
            mTts.speak(mTtsText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
    }

    @Override
    public void onNeutral() {
    }

    // --------------------------- [ trip metadata editor ] ---------------------------------------

    @Override
    public void onEditorOpened(TripMetaDataEditorDialog dialog) {
        // Remembered so the address override answers can reach the open editor.
        mTripMetaDataEditorDialog = dialog;
    }

    /**
     * The dialog has written the edits into td. A just-finished trip keeps the dialog in its
     * saving state until the service has saved it (the live trip is then reset for the next one);
     * otherwise the dialog closes.
     */
    @Override
    public void onTripMetaDataSave(TripMetaDataEditorDialog dialog, ClientTripData td, boolean isNewTrip) {
        if (isNewTrip) {
            // A remote save is registered as a step that must finish before the live trip is
            // reset.
            TripStepsBeforeReset steps = new TripStepsBeforeReset();
            steps.addStep(TripStepsBeforeExit.SAVE_REMOTE);
            mApp.setTripStepsBeforeReset(steps);
            // Kept on the device as the last trip, which the widget and the reload menu read back.
            td.toJsonFile(this, null, new ClientTripData.OnResponse() {
                @Override
                public void onSuccess(ClientTripData trip, String destinationFile) {
                    // The file path is saved in the settings right away, then the widget shows the
                    // stopped trip.
                    mApp.getUserSettings().setLastTripFilename(destinationFile);
                    mApp.saveSettings();
                    updateWidgetView(TripTrackApp.State.STOPPED, trip);
                }

                @Override
                public void onFailure(ClientTripData trip) {
                }
            });
        }
        // The service is asked to upload the metadata; the trip id is left out when the trip has
        // none.
        Intent i = new Intent(Const.ACTIVITY_TO_SERVICE_UPDATE_METADATA);
        if (td.getId() != null) {
            i.putExtra("tripId", td.getId().intValue());
        }
        sendBroadcast(i);
        // Only edits to existing trips close the dialog here.
        if (!isNewTrip) {
            dialog.dismiss();
            mTripMetaDataEditorDialog = null;
        }
    }

    /**
     * For a just-finished trip the button reads "discard trip": the trip is deleted.
     */
    @Override
    public void onTripMetaDataCancel(TripMetaDataEditorDialog dialog, ClientTripData td, boolean isNewTrip) {
        // The dialog always closes; a discarded new trip is deleted (only if it has an id, as
        // deleteTrips requires) and the widget is cleared.
        dialog.dismiss();
        mTripMetaDataEditorDialog = null;
        if (isNewTrip) {
            deleteTrip(td);
            updateWidgetView(TripTrackApp.State.STOPPED, null);
        }
    }

    // --------------------------- [ permissions ] ---------------------------------------

    /**
     * Asks at once for every permission not granted yet; the answer goes to the listener.
     * showRationale shows the permission's rationale when the system says it should be shown.
     */
    public void doMultiplePermissionCheck(PermissionObject.PermissionListener listener, boolean showRationale,
                                          String... permissions) {
        // Every permission in one call shares one request code. Already-granted permissions are
        // skipped, and if all are granted, no request is made and the listener is not called.
        ArrayList<String> missing = new ArrayList<String>();
        int code = ++mPermissionRequestCode;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                PermissionObject po = new PermissionObject(this, permission,
                        mApp.getPermissionDescriptor(permission).mRational, listener, code);
                // The rationale appears as a long toast only when asked for and when the system
                // says it should be shown.
                if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Toast.makeText(this, po.getRational(), Toast.LENGTH_LONG).show();
                }
                // Recorded before the request, so the answer can find the listener and code.
                mPendingPermissions.put(permission, po);
                missing.add(permission);
            }
        }
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each answered permission is taken out of the map and reported with its own code;
        // permissions not in the map are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            PermissionObject po = mPendingPermissions.remove(permissions[i]);
            if (po != null) {
                // Results are matched by position, so grantResults[i] belongs to permissions[i].
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    po.mPermissionListener.onGranted(po.mPermission, po.mCode);
                } else {
                    po.mPermissionListener.onDenied(po.mPermission, po.mCode);
                }
            }
        }
    }

    /**
     * This screen reacts to no permission itself; subclasses override these methods.
     */
    @Override
    public void onGranted(String permission, int permissionCode) {
    }

    @Override
    public void onDenied(String permission, int permissionCode) {
    }

    // --------------------------- [ in-app billing ] ---------------------------------------

    @Override
    public void purchaseProduct(String productId) {
        // Starts the store purchase flow, whose result arrives through onActivityResult.
        mHelper.launchPurchaseFlow(this, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                Log.d("triptrack", "Purchase finished: " + result);
                // A successful purchase adds the SKU; if the purchased SKUs now unlock the app,
                // the unlock is forced and announced with the SKU.
                if (result.isSuccess() && info != null) {
                    mApp.addNewPurchasedSku(info.getSku());
                    if (mApp.checkIfPurchasedSkusUnlockApp(mApp.getPurchasedSkus())) {
                        mApp.setForceUnlock(true);
                        Intent i = new Intent("com.velrator.triptracker.IA_APP_UNLOCKED");
                        i.putExtra("sku", info.getSku());
                        sendBroadcast(i);
                    }
                }
            }
        }, "");
    }

    @Override
    public void gotoStore() {
        // Opens the store page of the lite or pro app, whichever this one is.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(mApp.isLimitedApp() ? Const.PLAY_STORE_URL_LITE : Const.PLAY_STORE_URL_PRO)));
    }

    protected void queryPurchasableItems() {
        // On success the items are stored in the application before the broadcast, so listeners
        // can read them at once; a failure leaves them unset.
        new PurchasableItemsTask().execute(new PurchasableItemsReq(mApp, mInAppPurchaseService,
                new OnPurchasableItemReponseListener() {
                    @Override
                    public void onSuccess(LinkedHashMap<String, PurchasableItem> items) {
                        mApp.setPurchasableItems(items);
                        sendBroadcast(new Intent("com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY"));
                    }

                    @Override
                    public void onFailure() {
                    }
                }));
    }

    /**
     * Debug: every owned item is consumed, so that it can be bought again.
     */
    public void consumeAllInappPurchases() {
        // The inventory is queried without item details; each owned purchase is consumed
        // separately.
        mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                Log.d("triptrack", "Consumption of " + purchase.getSku() + ": " + result);
                                // A SKU is removed from the local list only after its consumption
                                // succeeds.
                                if (result.isSuccess() && mApp.getPurchasedSkus() != null) {
                                    mApp.getPurchasedSkus().remove(purchase.getSku());
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
