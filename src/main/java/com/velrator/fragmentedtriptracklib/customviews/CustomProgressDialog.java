/*
 * Dialog whose content is the progress_dialog_layout resource, set once when it is constructed.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.app.Dialog;
import android.content.Context;

import com.velrator.fragmentedtriptracklib.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context){
		super(context);

		setContentView(R.layout.progress_dialog_layout);
	}
}
