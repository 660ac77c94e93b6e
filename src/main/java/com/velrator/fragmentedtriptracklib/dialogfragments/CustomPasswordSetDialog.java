/*
 * Shows a dialog with a new and a repeated password field, reports live whether they match, and on
 * OK, if they do, passes the password to the current user's setPasswordRemote. Unlike the change
 * dialog, it asks for no old password. The match status is refreshed only by edits in the repeat
 * field, and the OK handler checks equality again before sending anything.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.user.ClientUser;

public class CustomPasswordSetDialog extends DialogFragment {

	private static final String TAG = "CustomPasswordSetDialog";

	/**
	 * These belong to this instance. onCreateDialog sets them to the views and Activity of
	 * this dialog.
	 */
	private EditText mP1;
	private EditText mP2;
	private TextView mStatus;
	private Context mContext;

	public static CustomPasswordSetDialog newInstance() {
		return new CustomPasswordSetDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialoglayout = inflater.inflate(R.layout.password_set_dialog,
				null);

		mContext = context;

		mP1 = (EditText) dialoglayout.findViewById(R.id.newpassword_edit);
		mP2 = (EditText) dialoglayout.findViewById(R.id.repeatpassword_edit);
		mStatus = (TextView) dialoglayout.findViewById(R.id.passwordstatus);
		// Only the repeat field triggers the check, so editing the first field later leaves the
		// previous status until the repeat field changes.
		mP2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String strPass1 = mP1.getText().toString();
				String strPass2 = mP2.getText().toString();
				// Exact String equality; two empty fields also count as a match.
				if (strPass1.equals(strPass2)) {
					mStatus.setText(R.string.triptrack_passwordmatch);
				} else {
					mStatus.setText(R.string.triptrack_passwordnomatch);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		return new AlertDialog.Builder(context)
				.setTitle(R.string.triptrack_setpassword_title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.triptrack_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog,
									final int id) {
								String strPass1 = mP1.getText().toString();
								String strPass2 = mP2.getText().toString();
								// On a mismatch nothing is sent and the click simply closes the
								// dialog, as AlertDialog buttons do by default.
								if (strPass1.equals(strPass2)) {
									TripTrackApp app = (TripTrackApp) mContext
											.getApplicationContext();
									// The user object is taken from the application, so the
									// request applies to whichever user it currently holds.
									ClientUser user = app.getUser_2();
									user.setPasswordRemote(mContext,
											strPass1.toString());
								}
							}

						}).setView(dialoglayout).create();
	}

	/**
	 * The Context is cast, so it must be a FragmentActivity.
	 */
	public static void doOpenSetPasswordDialog(Context c) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		CustomPasswordSetDialog.newInstance().show(fm, TAG);
	}

}
