/*
 * Shows a dialog with old, new and repeated password fields, reports live whether the new and
 * repeated entries match, and on OK asks the current user object to change the password remotely.
 * The match status is refreshed only by edits in the repeat field, and the OK handler compares the
 * two entries again on its own, so a mismatch sends nothing. The OK button closes the dialog
 * whether or not a change was sent, as standard AlertDialog buttons do.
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

public class CustomPasswordChangeDialog extends DialogFragment {

	private static final String TAG = "CustomPasswordChangeDialog";

	/**
	 * These belong to this instance. Each onCreateDialog sets them to the views and Activity of
	 * this dialog.
	 */
	private EditText mP0;
	private EditText mP1;
	private EditText mP2;
	private TextView mStatus;
	private Context mContext;

	public static CustomPasswordChangeDialog newInstance() {
		return new CustomPasswordChangeDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialoglayout = inflater.inflate(R.layout.password_change_dialog,
				null);

		mContext = context;

		mP0 = (EditText) dialoglayout.findViewById(R.id.oldpassword_edit);
		mP1 = (EditText) dialoglayout.findViewById(R.id.newpassword_edit);
		mP2 = (EditText) dialoglayout.findViewById(R.id.repeatpassword_edit);
		mStatus = (TextView) dialoglayout.findViewById(R.id.passwordstatus);
		// Only the repeat field has a listener; typing in the new-password field afterwards leaves
		// the old status text until the repeat field changes again.
		mP2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String strPass1 = mP1.getText().toString();
				String strPass2 = mP2.getText().toString();
				// Exact, case-sensitive comparison; two empty fields count as a match.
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
				.setTitle(R.string.triptrack_changepassword_title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.triptrack_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog,
									final int id) {
								String strPass0 = mP0.getText().toString();
								String strPass1 = mP1.getText().toString();
								String strPass2 = mP2.getText().toString();
								// Checked again here because the status line is only a hint; on a
								// mismatch the click just closes the dialog.
								if (strPass1.equals(strPass2)) {
									TripTrackApp app = (TripTrackApp) mContext
											.getApplicationContext();
									// The user object comes from the application, and the old and
									// new passwords are passed as typed, with this Activity as
									// context.
									ClientUser user = app.getUser_2();
									user.changePasswordRemote(mContext,
											strPass0, strPass1);
								}
							}

						}).setView(dialoglayout).create();
	}

	/**
	 * The Context must be a FragmentActivity for the cast to reach the support FragmentManager.
	 */
	public static void doOpenChangePasswordDialog(Context c) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		CustomPasswordChangeDialog.newInstance().show(fm, TAG);
	}

}
