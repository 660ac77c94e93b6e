/*
 * Checks under Robolectric that CheckPermissions.canUseGps refuses GPS for a fresh test
 * application and allows it once the shadow grants the fine location permission at runtime.
 */
package com.velrator.fragmentedtriptracklib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void gpsNeedsTheRuntimeGrant() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(CheckPermissions.canUseGps(app));
        // Granting only ACCESS_FINE_LOCATION must be enough for canUseGps to pass, as the second
        // assertion requires.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(CheckPermissions.canUseGps(app));
    }
}
