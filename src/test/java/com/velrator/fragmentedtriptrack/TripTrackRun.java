package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.db.DatabaseHelper;
import com.velrator.fragmentedtriptracklib.server.ServerService;
import com.velrator.triptrackerstandin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app under Robolectric as Android would: the backend stand-in on this machine (the
 * address surefire gives in triptrack.server), the billing stand-in behind the store's bind intent,
 * and the activities and the service the app starts, built in turn.
 */
public final class TripTrackRun {

    private static StandInServer sServer;

    /**
     * The backend stand-in of this sandbox. The port is one for the JVM, so a test class run in
     * another sandbox (other shadows) stops the stand-in of the sandbox before and starts its own.
     */
    public static StandInServer server() throws Exception {
        Object running = System.getProperties().get("triptrack.standin");
        if (sServer == null || running != sServer) {
            if (running != null) {
                running.getClass().getMethod("stop").invoke(running);
            }
            sServer = StandInServer.start(URI.create(System.getProperty("triptrack.server")).getPort());
            System.getProperties().put("triptrack.standin", sServer);
        }
        return sServer;
    }

    /** Opens the app from its launcher; returns the home screen once the user's trips are in. */
    public static ModuleSelectorActivity start() throws Exception {
        server();
        // A new process: the settings an earlier test left in the app's static field go, so the
        // app reads this test's preferences.
        ReflectionHelpers.setStaticField(TripTrackApp.class, "mUserSettings", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, StandInBillingService.class),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
        // A wifi network, and the system's sticky broadcast that tells a receiver of it at once.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        connectivity.setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The host plays the app's sounds (each one a second long).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Callable<Boolean> tripsLoaded = watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        Activity launcher = Robolectric.buildActivity(FlavoredMainActivity.class).setup().get();
        final ModuleSelectorActivity home = next(launcher, ModuleSelectorActivity.class);
        Activity splash = next(home, null);
        if (splash != null) {
            idle();
        }
        service(ServerService.class);
        waitFor(tripsLoaded);
        return home;
    }

    /**
     * Builds the next screen the given one started, or returns null when it started none. The
     * system's own screens (permission requests, choosers) are passed over.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                return null;
            }
        } while (intent.getComponent() == null);
        if (expected != null) {
            assertEquals(expected.getName(), intent.getComponent().getClassName());
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a tile of the home grid; the tile's animation ends before the screen reacts. */
    public static void tapTile(Activity home, int tileId) {
        home.findViewById(tileId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** Listens for a broadcast of the app; the returned condition holds once one came. */
    public static Callable<Boolean> watch(String action) {
        final Intent[] received = new Intent[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter(action));
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received[0] != null;
            }
        };
    }

    /** Creates and starts the service the app asked for, as the system would. */
    public static <T extends Service> T service(Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no service started", intent);
        } while (intent.getComponent() == null);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** The texts a person sees on the screen, one shown text view a line, in layout order. */
    public static String shownTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        addShownTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void addShownTexts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                addShownTexts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Ends the app's process after a test, as Android would between two runs: Robolectric keeps
     * the app's static fields from one test to the next, so the settings, the database and its
     * helper held there are dropped.
     */
    public static void endProcess() {
        TripTrackApp.getDatabase().close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        for (String field : new String[]{"mInstance", "DATABASE", "COMMON_CONTEXT", "mUserSettings"}) {
            ReflectionHelpers.setStaticField(TripTrackApp.class, field, null);
        }
    }

    /** The host's GPS gives a position, as the phone's location manager would hand it on. */
    public static void gpsFix(double lat, double lng, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /** Runs what is due on the main looper, the clock going on by a few milliseconds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
