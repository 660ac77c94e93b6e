/*
 * Shows a dialog that asks for the login and password of a master account and, once both are
 * filled in, broadcasts a merge request for the current user to receivers in this app's own
 * package. Text watchers on both fields enable or disable the positive button by calling
 * checkError. The click handler installed in onShow runs the same check, then either shows a toast
 * or sends the broadcast and dismisses. The watchers and the click handler all read mAlert, which
 * onCreateDialog assigns before the dialog can be shown.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.util.HashStringToString;

@SuppressLint("DefaultLocale")
public class CustomMergeAccountsDialog extends DialogFragment {
	
	private static final String TAG = "CustomMergeAccountsDialog";
	
	/**
	 * Hosting Activity, set at the start of onCreateDialog and used for strings, toasts, the
	 * application object and the broadcast.
	 */
	private Context mContext;
	private EditText mMasterLogin;
	private EditText mMasterPassword;
	/**
	 * The built dialog, kept so the listeners can reach its positive button; it stays null until
	 * builder.create() runs.
	 */
	private AlertDialog mAlert;
	
	/**
	 * The arguments bundle is empty, since the dialog needs no input besides what the user types.
	 */
	public static CustomMergeAccountsDialog newInstance()
	{
		CustomMergeAccountsDialog frag = new CustomMergeAccountsDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 
		 mContext = getActivity();

		 LayoutInflater inflater = LayoutInflater.from(mContext);
		 View dialoglayout = inflater.inflate(R.layout.log_pass_dialog, null);
		 mMasterLogin = (EditText) dialoglayout.findViewById(R.id.masterlogin_edit);
		 mMasterPassword = (EditText) dialoglayout.findViewById(R.id.masterpassword_edit);

		 // Runs on every keystroke and enables the button only when checkError returns null;
		 // typing a login while the password is still empty leaves it disabled.
		 mMasterLogin.addTextChangedListener(new TextWatcher(){

			 public void afterTextChanged(Editable s) {
			 }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 }
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
				 final Button go = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				 go.setEnabled(null == checkError());
			 }

		 });

		 // Same rule for the password field, so clearing either field disables the button again.
		 mMasterPassword.addTextChangedListener(new TextWatcher(){

			 public void afterTextChanged(Editable s) {
			 }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 }
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
				 final Button go = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				 go.setEnabled(null == checkError());
			 }

		 });

		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 builder
		 .setTitle(R.string.triptrack_merge_accounts)
		 .setView(dialoglayout)
		 .setCancelable(true)
		 .setIcon(R.drawable.ic_launcher)
		 .setPositiveButton(R.string.triptrack_merge_accounts_yes, new DialogInterface.OnClickListener() {

			 public void onClick(final DialogInterface dialog, final int id) {
				 // Later -- see onShow(DialogInterface alert1) below
			 }

		 })
		 .setNegativeButton(R.string.triptrack_merge_accounts_no, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(final DialogInterface dialog, final int id) {
			 }

		 })
		 ;

		 mAlert = builder.create();

		 mAlert.setOnShowListener( new DialogInterface.OnShowListener() {

			 // The positive button gets its own listener so the dialog stays open on input errors
			 public void onShow(DialogInterface dialog) {

				 // AlertDialog creates its buttons only when shown, so this lookup has to happen
				 // in onShow rather than right after create.
				 Button bMerge = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				 bMerge.setOnClickListener(new View.OnClickListener() {

					 public void onClick(View v) {

						 String login = mMasterLogin.getText().toString();
						 String password = mMasterPassword.getText().toString();

						 // Repeats the watchers' check, which catches a click made while the
						 // button is enabled but a field is empty, for example before any text was
						 // typed.
						 String error = checkError();
						 if (null != error)
							 Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
						 else
						 {
							 TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();

							 // Only the hashed password goes into the broadcast; the login is sent
							 // as typed.
							 HashStringToString hasherMasterPass = new HashStringToString(password);
							 String hashedMasterPass = hasherMasterPass.getString();

							 Intent i = new Intent();
							 i.setAction("com.velrator.triptracker.USER_CONTROL");
							 // Restricting the intent to this package keeps other apps' receivers
							 // from getting it.
							 i.setPackage(mContext.getPackageName());
							 i.putExtra("action", "mergeaccounts");
							 // The request carries the current user's token together with the
							 // master account's credentials, under the extra keys the receiver
							 // reads.
							 i.putExtra("userToken", app.getUser_2().getToken());
							 i.putExtra("mergeaccountslogin", login);
							 i.putExtra("mergeaccountspass", hashedMasterPass);
							 mContext.sendBroadcast(i);

							 // Dismissed only after a successful send; on error the dialog stays
							 // open behind the toast.
							 mAlert.dismiss();
						 }
					 }
				 });
			 }
		 }); 

		 return mAlert;
	 }

	/**
	 * Returns the message for the first empty field, checking login before password, or null when
	 * both hold text; with both fields empty the login message is returned.
	 */
	private String checkError() {
		String login = mMasterLogin.getText().toString();
		String password = mMasterPassword.getText().toString();
		
		String error = null;
		if ((null == login) || (0 == login.length()))
			error = mContext.getString(R.string.triptrack_merge_accounts_master_login_missing);
		else if ((null == password) || (0 == password.length()))
			error = mContext.getString(R.string.triptrack_merge_accounts_master_password_missing);
		
		return error;
	}

	/**
	 * The Context must be a FragmentActivity, because it is cast to one to reach the support
	 * FragmentManager.
	 */
	public static void doOpenMergeAccountsDialog(Context c)
	 {
		 FragmentActivity fa = (FragmentActivity) c;
		 FragmentManager fm = fa.getSupportFragmentManager();
		 CustomMergeAccountsDialog.newInstance().show(fm, TAG);		 
	 }

}
