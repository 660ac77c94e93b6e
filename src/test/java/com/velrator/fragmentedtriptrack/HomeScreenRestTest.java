/*
 * Robolectric tests that run the app from its home grid through settings, about, help, love-it and
 * go-pro screens, the unlock paths, a trip's start and stop with its Bluetooth handling, and the
 * home-screen widget. The two shadows named in @Config change how widget updates and broadcasts
 * are delivered, so the widget's views can be read back and an activity's inner receivers get that
 * activity as their context. The @Before method clears the app's static singletons, since the
 * statics otherwise keep one test's values into the next. Each test starts the app through
 * TripTrackRun.start and uses the private helpers at the end, which chain taps, looper idling,
 * dialog lookups and trip steps in the order the screens need them.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.velrator.fragmentedtriptracklib.GoProActivity;
import com.velrator.fragmentedtriptracklib.LoveItActivity;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.SettingsActivity;
import com.velrator.fragmentedtriptracklib.SlideToLogActivity;
import com.velrator.fragmentedtriptracklib.TripDetailsActivity;
import com.velrator.fragmentedtriptracklib.WebViewActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.DatabaseHelper;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomAboutDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.helper.AudioHelper;
import com.velrator.fragmentedtriptracklib.helper.BluetoothHelper;
import com.velrator.fragmentedtriptracklib.widgets.MyWidgetProvider;
import com.velrator.triptrackercommon.common.TripStatusTracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The rest of the home screen and its purchase paths, from the app's start:
 * settings, about, help, love it, go pro, unlock code, the slide-to-log tip, Bluetooth around a
 * trip and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {HomeScreenRestTest.HostWidgets.class, HomeScreenRestTest.HostReceivers.class})
public class HomeScreenRestTest {

    /** The host's widget manager; Robolectric's leaves out the update of every widget of a provider. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        /**
         * Forwards a provider-wide update to the id-array overload, using every id registered for
         * that provider, so each widget made with createWidget gets the new views and getViewFor
         * returns what the provider pushed.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Ids come from widgets created through this manager for that provider; with none, the
            // array is empty and no view changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Android hands a receiver the context that registered it, so an activity's own receivers get
     * their activity; Robolectric hands them the sender's context.
     */
    @Implements(BroadcastReceiver.class)
    public static class HostReceivers extends ShadowBroadcastReceiver {
        /**
         * The receiver behind this shadow, injected by Robolectric, whose own fields are searched
         * for an enclosing activity.
         */
        @RealObject BroadcastReceiver mReceiver;

        /**
         * An inner-class receiver holds its enclosing instance in a field whose name starts with
         * this$. When that instance is an Activity, it replaces the sender's context before
         * delivery goes on.
         */
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // Only fields declared on the receiver's own class are searched, so a reference
            // inherited from a superclass is not found. If several fields match, the last one
            // returned wins.
            for (Field f : mReceiver.getClass().getDeclaredFields()) {
                if (f.getName().startsWith("this$") && Activity.class.isAssignableFrom(f.getType())) {
                    // Enclosing objects that are not activities fail the type check and leave the
                    // context as given.
                    context = ReflectionHelpers.getField(mReceiver, f.getName());
                }
            }
            // Delivery and abort handling then run exactly as in the base shadow, only with the
            // chosen context.
            super.onReceive(context, intent, abort);
        }
    }

    /** Each test is a new process: the app's static state is dropped before the app is created. */
    @Before
    public void newProcess() {
        // Robolectric keeps one sandbox class loader for tests of the same configuration, so these
        // statics would otherwise carry a previous test's user settings, database helper and media
        // player.
        ReflectionHelpers.setStaticField(TripTrackApp.class, "mUserSettings", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioHelper.class, "mediaPlayer", null);
        // Bluetooth's saved state and asked flag are reset too, so each Bluetooth test starts as
        // if nothing had been recorded or asked yet.
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "originalBTState", null);
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "alreadyAsked", false);
        // The host plays the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Each data source reports a 1000 ms duration with no preparation delay;
                // ShadowMediaPlayer cannot set a data source it has no media info for.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @Test
    public void settingsChangesReachWhatReadsThem() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        // Tile 08 opens settings. setValue and setChecked persist straight to the default shared
        // preferences without going through a preference's OnPreferenceChangeListener, so the
        // checks below can only pass through listeners on the preferences themselves.
        SettingsActivity settings = (SettingsActivity) tap(home, R.id.module_selector_08, SettingsActivity.class);

        ((ListPreference) settings.findPreference("unitSystem")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("batterySaving")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("autoWeather")).setChecked(false);
        ((ListPreference) settings.findPreference("btPolicy")).setValue("0");
        ((CheckBoxPreference) settings.findPreference("showMyPosOnHistoryTrips")).setChecked(true);
        TripTrackRun.idle();

        // With unit system "1", the distance tile's subtext is the yards string for a zero
        // distance, formatted to two decimals as "0.00".
        assertEquals(app.getString(R.string.triptrack_yards, "0.00"), subText(home, R.id.module_selector_05));
        assertEquals(app.getString(R.string.triptrack_settings_battery_saving_notif_on), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getUserSettings().isBatterySaving());
        assertFalse(app.isAutoWeather());
        // The policy set as the string "0" is read back as the Integer 0; intValue would throw if
        // the setting were null.
        assertEquals(0, app.getUserSettings().getBTPolicy().intValue());
        assertTrue(app.isShowMyPosOnHistoryTrips());
    }

    @Test
    public void aboutSharesRatesShowsCreditsAndComparesWithGoProWhereNothingIsSold() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        tap(home, R.id.module_selector_09, null);
        // The about dialog is found by the tag CustomAboutDialog.class.toString(), which is "class
        // " followed by the class's qualified name.
        Dialog about = ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(CustomAboutDialog.class.toString())).getDialog();
        assertTrue(((TextView) about.findViewById(R.id.aboutCredits)).getText().toString().startsWith("Icons made by"));

        about.findViewById(R.id.about_share).performClick();
        // The share button starts a chooser; the send intent sits in its EXTRA_INTENT, whose text
        // carries the pro store URL.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Const.PLAY_STORE_URL_PRO));
        about.findViewById(R.id.about_rate).performClick();
        assertEquals(Const.PLAY_STORE_URL_LITE, shadowOf(home).getNextStartedActivity().getDataString());
        // This purchase is cancelled by the billing service and counts as the first of the two
        // cancelled unlock purchases checked below.
        about.findViewById(R.id.unlockWithPurchaseControl).performClick();
        TripTrackRun.idle();

        about.findViewById(R.id.compareImage).performClick();
        GoProActivity goPro = TripTrackRun.next(home, GoProActivity.class);
        TextView purchase = (TextView) goPro.findViewById(R.id.purchaseButton);
        // The purchase button's text is the unlock string formatted with the price, here €2.99.
        assertEquals(app.getString(R.string.triptrack_unlock_purchase, "€2.99"), purchase.getText().toString());
        purchase.performClick();
        TripTrackRun.idle();
        // Two cancellations: one from the about dialog's unlock button, one from the go-pro
        // purchase button; neither unlocks the app.
        assertEquals(2, cancelledPurchases("unlock"));
        assertLocked(home);
        // The title opens the pro store page and also finishes the go-pro screen.
        goPro.findViewById(R.id.title).performClick();
        assertEquals(Const.PLAY_STORE_URL_PRO, shadowOf(goPro).getNextStartedActivity().getDataString());
        assertTrue(goPro.isFinishing());
    }

    @Test
    public void shortAboutShowsTheUpdateLinkOnceANewerVersionIsReported() throws Exception {
        // The server reports a newer version before the app starts, so the short-about panel can
        // show its update control at start.
        TripTrackRun.server().setLatestVersion(321, false, "https://example.org/triptrack.apk");
        try {
            ModuleSelectorActivity home = TripTrackRun.start();
            View update = home.findViewById(R.id.updateControl);
            assertEquals(View.VISIBLE, update.getVisibility());
            update.performClick();
            // The update control opens the lite store page, not the download address the server
            // reported.
            assertEquals(Const.PLAY_STORE_URL_LITE, shadowOf(home).getNextStartedActivity().getDataString());
        } finally {
            // Restored in finally, so later tests that share the server see no newer version even
            // when an assertion above fails.
            TripTrackRun.server().setLatestVersion(0, false, null);
        }
    }

    @Test
    public void helpShowsTheHelpPageOfTheUsersLanguageWithoutShareMenu() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so the original is saved and put back in finally.
        Locale.setDefault(Locale.FRANCE);
        try {
            ModuleSelectorActivity home = TripTrackRun.start();
            WebViewActivity help = (WebViewActivity) tap(home, R.id.module_selector_10, WebViewActivity.class);
            TripTrackRun.idle();
            // The help URL's "##" placeholder is replaced by the language of the default locale:
            // "fr" for Locale.FRANCE.
            assertEquals(Const.HELP_URL.replace("##", "fr"),
                    shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
            // The menu is built by hand and passed through create and prepare as the framework
            // would, so the share item's visibility is the one the help screen sets.
            Menu menu = new MenuBuilder(help);
            help.onCreateOptionsMenu(menu);
            help.onPrepareOptionsMenu(menu);
            assertFalse(menu.findItem(R.id.action_stats_shareby).isVisible());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void loveItShowsThePricesAndEveryPurchaseComesBackUnpaid() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        LoveItActivity love = (LoveItActivity) tap(home, R.id.module_selector_11, LoveItActivity.class);
        // The expected strings show the rows' visible texts separated by newlines, each
        // purchasable item with its price in brackets.
        String shown = TripTrackRun.shownTexts(love);
        assertTrue(shown, shown.contains("Unlock all features \nRemoves the lite limits\n(€2.99)\nA coffee \n"));
        assertTrue(shown, shown.contains("A romantic meal \nBuy the developer a romantic meal\n(€9.99)"));

        ((LinearLayout) love.findViewById(R.id.table)).getChildAt(2).performClick();
        // The home screen's unlock button is still usable behind the love-it screen, which adds a
        // second, cancelled, unlock purchase.
        home.findViewById(R.id.unlockWithPurchaseControl).performClick();
        TripTrackRun.idle();
        assertEquals(1, cancelledPurchases("coffee"));
        assertEquals(1, cancelledPurchases("unlock"));
        assertLocked(home);
        // While the app stays locked, the love-it screen keeps its help text visible.
        assertEquals(View.VISIBLE, love.findViewById(R.id.help_if_locked).getVisibility());
    }

    @Test
    public void noUnlockCodeUnlocksTheApp() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        home.findViewById(R.id.unlockWithCodeControl).performClick();
        TripTrackRun.idle();
        Dialog code = ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(SimpleTextInputDialog.TAG_UNLOCK_CODE)).getDialog();
        ((EditText) ((ViewGroup) code.findViewById(android.R.id.custom)).getChildAt(0)).setText("TRIPTRACK-PRO-2016");
        ((AlertDialog) code).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        // The code is rejected with the invalid-code toast, and the dialog closes even so.
        assertEquals(home.getString(R.string.triptrack_unlock_code_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(code.isShowing());
        assertLocked(home);
    }

    @Test
    public void purchaseTheStoreCannotProveUnlocksNothing() throws Exception {
        // Adds an owned unlock purchase with purchaseState 0, which in the billing API means
        // purchased, signed with a signature the app is not expected to accept.
        StandInBillingService.addOwnedPurchaseForTest("{\"productId\":\"unlock\",\"purchaseToken\":\"t1\","
                + "\"orderId\":\"GPA.1\",\"purchaseState\":0}", "Zm9yZ2Vk");
        try {
            ModuleSelectorActivity home = TripTrackRun.start();
            TripTrackRun.idle();
            assertLocked(home);
            // The unverified purchase must not be recorded at all, not just leave the lock screen
            // in place.
            assertTrue(((TripTrackApp) home.getApplication()).getPurchasedSkus().isEmpty());
        } finally {
            // Owned purchases are cleared in finally so no other test starts with one.
            StandInBillingService.clearOwnedPurchasesForTest();
        }
    }

    @Test
    public void tripStartShowsTheTipOnceAndBluetoothIsOnForTheTripByChoice() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        MainActivity main = startTrip(home);

        // The slide-to-log tip opens on the first trip start, and the app records that it was
        // shown.
        SlideToLogActivity tip = TripTrackRun.next(main, SlideToLogActivity.class);
        assertTrue(app.hasShownSlideToLog());
        ((CheckBox) tip.findViewById(R.id.slidetologdontshow)).setChecked(true);
        assertTrue(tip.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showSlideToLog", true));

        // The dialog tagged useBluetooth asks at trip start; its ticked checkbox keeps the answer,
        // stored as btPolicy "1".
        Dialog ask = dialog(main, "useBluetooth");
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
        ((AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        assertTrue(bt.isEnabled());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("btPolicy", null));

        // Bluetooth was off before the trip, so stopping the trip turns it back off.
        stopTrip(main);
        assertFalse(bt.isEnabled());
    }

    @Test
    public void bluetoothPolicyOnTurnsItOnWithoutAskingNeverLeavesItAndAskingWaitsForTheScreen() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        MainActivity main = (MainActivity) tap(home, R.id.module_selector_00, MainActivity.class);

        // Policy 0 leaves Bluetooth off; policy 1 turns it on without adding the useBluetooth
        // dialog.
        app.getUserSettings().setBTPolicy(0);
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.TRACKING);
        assertFalse(bt.isEnabled());
        app.getUserSettings().setBTPolicy(1);
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.TRACKING);
        assertTrue(bt.isEnabled());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("useBluetooth"));
        // Stopping restores the state saved at the start of the trip, which was off.
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.STOPPED);
        assertFalse(bt.isEnabled());
        // a later trip, started with Bluetooth already on, leaves it on at its end
        bt.enable();
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.TRACKING);
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.STOPPED);
        assertTrue(bt.isEnabled());
        bt.disable();

        // Policy -1 asks. The activity is paused through instrumentation so its lifecycle
        // callbacks run; the dialog is added only after it resumes.
        app.getUserSettings().setBTPolicy(-1);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        BluetoothHelper.tripStatusChange(main, TripTrackApp.State.TRACKING);
        TripTrackRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("useBluetooth"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        TripTrackRun.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("useBluetooth"));
    }

    @Test
    public void widgetFollowsTheTripAndEachTapReopensTheAppWithItsAction() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget inflates the stopped layout for a new widget id and has the provider update
        // it; texts joins each visible text view's text followed by '|'.
        int widget = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.mywidget_layout_stopped);
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Stopped|No trip found|", texts(view));

        MainActivity main = startTrip(home);
        TripTrackRun.next(main, SlideToLogActivity.class).finish();
        // The Bluetooth question is cancelled so it does not affect what follows.
        dialog(main, "useBluetooth").cancel();
        // A speed of 10 m/s is shown as 36.00 km/h (10 × 3.6).
        fix(48.85, 2.35, 10f);
        view = shadowOf(widgets).getViewFor(widget);
        assertTrue(texts(view), texts(view).startsWith("Tracking|36.00|km/h|"));

        // The widget button's intent is caught by reopen, which replays it through the launcher;
        // the home screen then carries the tap's action as its widgetAction extra.
        view.findViewById(R.id.widget_button_pause).performClick();
        assertEquals("WIDGET_ACTION_PAUSE", reopen(app).getIntent().getStringExtra("widgetAction"));
        assertEquals(TripTrackApp.State.PAUSED, app.getAppState());
        // trips loaded afterwards, as a list refresh loads them, pause it no second time
        Callable<Boolean> loaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        app.sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
        TripTrackRun.waitFor(loaded);
        // Only one "paused" status change may exist: loading the trips again must not record the
        // pause a second time.
        int pauses = 0;
        for (TripStatusTracking change : app.getTripData().getTripStatusChange()) {
            pauses += "paused".equals(change.getStatus()) ? 1 : 0;
        }
        assertEquals(1, pauses);
        view = shadowOf(widgets).getViewFor(widget);
        assertTrue(texts(view), texts(view).startsWith("Paused|"));

        view.findViewById(R.id.widget_button_stop).performClick();
        assertEquals("WIDGET_ACTION_STOP", reopen(app).getIntent().getStringExtra("widgetAction"));
        // The stop tap has already asked for confirmation; endTrip confirms it and saves the trip
        // under the given name.
        endTrip(main, "Morning ride");

        // Once saved, the widget shows the last trip, which it opens or shares through the app.
        view = shadowOf(widgets).getViewFor(widget);
        assertTrue(texts(view), texts(view).startsWith("Stopped|Morning ride|"));
        view.findViewById(R.id.widget_button_open).performClick();
        // Open starts the trip details screen, passing the saved trip's id as tripId; -1 would
        // mean the extra is missing.
        Intent open = shadowOf(reopen(app)).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app.getTripId(), (Integer) open.getIntExtra("tripId", -1));
        view.findViewById(R.id.widget_button_shareby).performClick();
        Intent share = shadowOf(reopen(app)).getNextStartedActivity();
        // Share goes through the app as well, marked by the extraAction value "share".
        assertEquals("share", share.getStringExtra("extraAction"));
    }

    @Test
    public void homeScreenRestoredWithoutTheLauncherIsStillTheLiteApp() throws Exception {
        TripTrackRun.server();
        // Unlike TripTrackRun.start, the home screen is built straight from its class without the
        // launcher, and it still shows the lite, locked state.
        ModuleSelectorActivity home = Robolectric.buildActivity(ModuleSelectorActivity.class).setup().get();
        TripTrackRun.idle();
        assertLocked(home);
    }

    @Test
    public void widgetPlacedWhileTheAppIsNotRunningOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.mywidget_layout_stopped);
        // No activity has been started yet; the widget's open button starts the flavored launcher
        // activity through the application.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button_open).performClick();
        assertEquals(FlavoredMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------------------------------

    /** Taps a tile of the home grid; returns the screen it opened, if one is expected. */
    private static Activity tap(ModuleSelectorActivity home, int tile, Class<? extends Activity> expected) {
        home.findViewById(tile).performClick();
        // The main looper advances one second of its own clock, so delayed posts from the tap run
        // before the next screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // With a null class, the tap is expected to open a dialog rather than a screen, and
        // nothing is returned.
        return expected == null ? null : TripTrackRun.next(home, expected);
    }

    private static String subText(Activity a, int tile) {
        return ((TextView) a.findViewById(tile).findViewById(R.id.item_sub_text)).getText().toString();
    }

    /** The about tile and the short-about panel still show the lite version. */
    private static void assertLocked(ModuleSelectorActivity home) {
        // Locked means three things: ads are not removed, tile 09 shows the limited subtext, and
        // the locked container is visible.
        TripTrackApp app = (TripTrackApp) home.getApplication();
        assertFalse(app.isAdFree());
        assertEquals(app.getString(R.string.triptrack_module_selector_limited), subText(home, R.id.module_selector_09));
        assertEquals(View.VISIBLE, home.findViewById(R.id.lockedContainer).getVisibility());
    }

    /** Purchases of sku that reached the billing stand-in and came back cancelled by the buyer. */
    private static int cancelledPurchases(String sku) {
        int n = 0;
        // Counts log messages under the tag "triptrack" that exactly match the failed-purchase
        // text for sku; response 1 is the billing API's user-cancelled code.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("triptrack")) {
            n += item.msg.equals("Purchase finished: IabResult: Unable to buy item " + sku + " (response: 1)") ? 1 : 0;
        }
        return n;
    }

    private static Dialog dialog(Activity a, String tag) {
        // Only works for a MainActivity that has a dialog fragment with that tag, or the cast or
        // lookup fails.
        return ((DialogFragment) ((MainActivity) a).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Opens the map from the Start tile and starts a trip, with a GPS fix allowed. */
    private static MainActivity startTrip(ModuleSelectorActivity home) throws Exception {
        final TripTrackApp app = (TripTrackApp) home.getApplication();
        // The location permission and GPS provider are set before the tap, because tracking starts
        // right after the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = (MainActivity) tap(home, R.id.module_selector_00, MainActivity.class);
        main.findViewById(R.id.launcher_start_tracking).performClick();
        // Polls until the app has a trip id, meaning the trip really started; the looper is then
        // idled two seconds so the follow-up screens and dialogs appear.
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getTripId() != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return main;
    }

    private static void stopTrip(MainActivity main) {
        // Stop only asks; the end-of-trip dialog must then be confirmed before the trip stops.
        main.findViewById(R.id.launcher_stop_tracking).performClick();
        TripTrackRun.idle();
        ((AlertDialog) dialog(main, "EndOfTripUiSequenceHelper")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
    }

    /** Confirms the stop asked for and saves the trip under a name. */
    private static void endTrip(final MainActivity main, String name) throws Exception {
        ((AlertDialog) dialog(main, "EndOfTripUiSequenceHelper")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
        Dialog meta = dialog(main, TripMetaDataEditorDialog.class.getCanonicalName());
        ((EditText) meta.findViewById(R.id.info_namefield)).setText(name);
        meta.findViewById(R.id.info_buttonsave).performClick();
        // Saving runs asynchronously, and the map screen finishing marks that the trip is stored.
        TripTrackRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
    }

    /** A GPS fix from the host, a little later than the one before. */
    private static void fix(double lat, double lng, float speed) throws Exception {
        // Thread.sleep blocks the test thread for 1.1 s of wall-clock time, not looper time,
        // before the host sends the fix.
        Thread.sleep(1100);
        TripTrackRun.gpsFix(lat, lng, speed);
    }

    /** The app as a widget tap reopens it: the launcher, then the home screen with the tap's action. */
    private static ModuleSelectorActivity reopen(Application app) {
        // Widget taps start their activity through the application, so the intent is taken from
        // the application's shadow.
        Intent tap = shadowOf(app).getNextStartedActivity();
        Activity launcher = Robolectric.buildActivity(FlavoredMainActivity.class, tap).setup().get();
        ModuleSelectorActivity home = TripTrackRun.next(launcher, ModuleSelectorActivity.class);
        // The home screen's start-up posts run before it is returned, so its widgetAction has
        // already been handled.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return home;
    }

    /** The texts of the visible text views under v, each followed by '|'. */
    private static String texts(View v) {
        // A view that is not visible adds nothing, and neither do its children, even visible ones.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // For example, a visible group holding text views "Stopped" and "No trip found" gives
        // "Stopped|No trip found|".
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s += texts(((ViewGroup) v).getChildAt(i));
            }
        }
        return s;
    }
}
