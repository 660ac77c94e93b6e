/*
 * Starts the app, lets three seconds of main-looper time pass, then prints the home screen's texts
 * and writes its picture to a PNG. It asserts that a user token was obtained and that the
 * limited-module notice is shown.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the README's start command runs it: it prints what the home screen shows
 * and draws it into target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Runs after each test so the next one starts a fresh process.
     */
    @After
    public void endProcess() {
        TripTrackRun.endProcess();
    }

    @Test
    public void startsLogsInAndShowsTheHomeScreen() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        FlavoredTripTrackApp app = (FlavoredTripTrackApp) home.getApplication();
        // Idles the main looper for three seconds so delayed start-up work runs before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        String shown = TripTrackRun.shownTexts(home);
        System.out.println("=== The home screen shows:\n" + shown);
        TripTrackRun.writePng(home, new File("target/home-screen.png"));
        assertNotNull(app.getUser_2().getToken());
        assertTrue(shown, shown.contains(app.getString(R.string.triptrack_module_selector_limited)));
    }
}
