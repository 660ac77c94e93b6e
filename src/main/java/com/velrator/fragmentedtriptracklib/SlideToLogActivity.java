/*
 * Shows a one-time slide-to-log hint screen that either a tap on the image or the "don't show" box
 * closes. Each path marks the hint as shown before finishing; any change of the box, checked or
 * unchecked, also turns the hint off and saves settings.
 */
package com.velrator.fragmentedtriptracklib;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class SlideToLogActivity extends TriptrackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide_to_log);

		ImageView iv = (ImageView) findViewById(R.id.slidetolog);
		iv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mApp.setHasShownSlideToLog(true);
				finish();
			}
			
		});
		
		CheckBox cb = (CheckBox) findViewById(R.id.slidetologdontshow);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mApp.setShowSlideToLog(false);
				mApp.saveSettings();
				mApp.setHasShownSlideToLog(true);
				SlideToLogActivity.this.finish();
			}
			
		});
	}

}
