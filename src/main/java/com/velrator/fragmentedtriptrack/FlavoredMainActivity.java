/*
 * Configures the shared application object for the lite build: its type, its launcher class and
 * the digital typeface loaded from assets. It then forwards any widget action from the launching
 * intent to the module selector screen. The screen finishes as soon as it is paused, so it does
 * not stay behind the screen it started.
 */
package com.velrator.fragmentedtriptrack;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

public class FlavoredMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TripTrackApp app = (TripTrackApp) getApplicationContext();
        app.setApplicationType(TripTrackApp.ApplicationType.LITE);
        app.setLauncherClass(FlavoredMainActivity.class);
        app.setDigitalTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital_counter_7.ttf"));

        // Launches activity independantly of flavor.
        String widgetAction = null;
        // When the intent has no extras, widgetAction stays null, and that null is still put into
        // the forwarded intent.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Log.w("triptrack", "=========== FlavoredMainActivity - onCreate:" + b.getString("widgetAction"));
            widgetAction = b.getString("widgetAction");
        }
        Intent i = new Intent(this, ModuleSelectorActivity.class);
        i.putExtra("widgetAction", widgetAction);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here removes this screen from the back stack, so Back from the module selector
        // does not return to it.
        finish();
    }

}
