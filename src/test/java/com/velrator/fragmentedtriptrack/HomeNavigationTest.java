/*
 * Taps each tile of the home grid and checks which activity it starts and with which extras; it
 * also checks the avatar, the tile that shows the about dialog, and the tile that closes the home
 * screen. Navigation is read from the started-activity queue of the home activity's Robolectric
 * shadow.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velrator.fragmentedtriptracklib.AccountActivity;
import com.velrator.fragmentedtriptracklib.GlobalChartsStatsActivity;
import com.velrator.fragmentedtriptracklib.GroupEditorActivity;
import com.velrator.fragmentedtriptracklib.LoveItActivity;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.MsgEditorActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.SearchTripHistoryActivity;
import com.velrator.fragmentedtriptracklib.SettingsActivity;
import com.velrator.fragmentedtriptracklib.WebViewActivity;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomAboutDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each tile of the home grid opens its screen, with the extras that screen reads. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    @After
    public void endProcess() {
        TripTrackRun.endProcess();
    }

    /**
     * Skips started intents that have no component until it reaches one that names a class, then
     * checks that class. If the queue runs out first, assertNotNull fails.
     */
    private static Intent tap(ModuleSelectorActivity home, int tile, Class<?> expected) {
        TripTrackRun.tapTile(home, tile);
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
            assertNotNull(started);
        } while (started.getComponent() == null);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        tap(home, R.id.module_selector_00, MainActivity.class);
        // Tiles 02 and 03 open the same screen; only the thumbnailView extra differs. Each default
        // is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(false, tap(home, R.id.module_selector_02, SearchTripHistoryActivity.class)
                .getBooleanExtra("thumbnailView", true));
        assertEquals(true, tap(home, R.id.module_selector_03, SearchTripHistoryActivity.class)
                .getBooleanExtra("thumbnailView", false));
        // Tile 04 opens the same search screen with searchMode set.
        assertEquals(true, tap(home, R.id.module_selector_04, SearchTripHistoryActivity.class)
                .getBooleanExtra("searchMode", false));
        tap(home, R.id.module_selector_05, GlobalChartsStatsActivity.class);
        tap(home, R.id.module_selector_06, GroupEditorActivity.class);
        tap(home, R.id.module_selector_07, MsgEditorActivity.class);
        tap(home, R.id.module_selector_08, SettingsActivity.class);
        // The web tile passes its page in the url extra, which must start with http.
        assertTrue(tap(home, R.id.module_selector_10, WebViewActivity.class).getStringExtra("url").startsWith("http"));
        tap(home, R.id.module_selector_11, LoveItActivity.class);
        home.findViewById(R.id.avatarImage).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        TripTrackRun.tapTile(home, R.id.module_selector_09);
        // The about tile opens no activity. It adds a dialog fragment tagged with
        // CustomAboutDialog.class.toString(), which is "class " plus the full class name.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(CustomAboutDialog.class.toString()));
        TripTrackRun.tapTile(home, R.id.module_selector_01);
        // Tile 01 finishes the home screen, so it is tapped last.
        assertTrue(home.isFinishing());
    }
}
