/*
 * Lets the user choose a login and a password: the login is checked for uniqueness through the
 * host activity while it is typed, and the two password entries are checked against each other.
 * The host activity acts as UserAccountListener; checkUniqueLogin starts a check, and the answer
 * comes back through updateLoginAvailability. Only one check is pending at a time, and edits made
 * in the meantime set an overflow flag so that the current text is re-checked when the answer
 * arrives. The OK button stays disabled until checkAllOk passes, and a click hands the login, the
 * password and the dialog itself to the listener.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.constants.LoginStatusConstants;
import com.velrator.fragmentedtriptracklib.interfaces.UserAccountListener;

public class CustomLoginPasswordSetDialog extends DialogFragment {
	public final static String TAG= CustomLoginPasswordSetDialog.class.getCanonicalName();
	/**
	 * Bundle key for the user token, which is passed along with every uniqueness check.
	 */
	private final static String USER_TOKEN = "userToken";

	private Button mButtonValidate;
	private Context mContext;
	private AlertDialog mLoginPasswordEditorDialog;
	private EditText mLogin;
	private EditText mPass1;
	private EditText mPass2;
	private TextView mPasswordStatus;
	private TextView mLoginStatus;
	private UserAccountListener mUserAccountListener;
	/**
	 * Starts as unknown, so the form cannot be valid until a check reports the login as available.
	 */
	private LoginStatusConstants mError = LoginStatusConstants.LOGIN_ERROR_UNKNOWN;
	/**
	 * mLookingUp is true while a uniqueness check awaits its answer; mOverflowRequest is true when
	 * the login text changed during that wait.
	 */
	private boolean mLookingUp = false;
	private boolean mOverflowRequest = false;
	private String mUserToken;
	private ProgressBar mProgressBar;

	public static CustomLoginPasswordSetDialog newInstance(String userToken) {
		CustomLoginPasswordSetDialog frag = new CustomLoginPasswordSetDialog();
		Bundle args = new Bundle();
		args.putString(USER_TOKEN, userToken);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mUserToken = getArguments().getString(USER_TOKEN);

		mContext = getActivity();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dialoglayout = inflater.inflate(R.layout.login_password_set_dialog, null);
		mUserAccountListener = (UserAccountListener) getActivity();
		mProgressBar = (ProgressBar) dialoglayout.findViewById(R.id.lookingup_unique_login);
		mLogin = (EditText) dialoglayout.findViewById(R.id.login_editor);
		mPass1 = (EditText) dialoglayout.findViewById(R.id.newpassword_edit);
		mPass2 = (EditText) dialoglayout.findViewById(R.id.repeatpassword_edit);
		mPasswordStatus = (TextView) dialoglayout.findViewById(R.id.passwordstatus);
		mLoginStatus = (TextView) dialoglayout.findViewById(R.id.loginstatus);
		mProgressBar.setVisibility(View.GONE);
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String strPass1 = mPass1.getText().toString();
				String strPass2 = mPass2.getText().toString();
				// The too-short message takes priority over the match message; in either case the
				// button state is recomputed from all the fields.
				if (strPass1 != null && strPass1.length() < Const.MIN_LENGTH_PASSWORD) {
					mPasswordStatus.setText(getString(R.string.triptrack_password_too_short, Const.MIN_LENGTH_PASSWORD));
				} else {
					if (strPass1.equals(strPass2)) {
						mPasswordStatus.setText(R.string.triptrack_passwordmatch);
					} else {
						mPasswordStatus.setText(R.string.triptrack_passwordnomatch);
					}
				}
				syncButtons(checkAllOk());
			}
		};
		mPass1.addTextChangedListener(tw);
		mPass2.addTextChangedListener(tw);
		mLogin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				Log.d("triptrack", "new login edition is:" + charSequence);
				// Each edit disables OK at once, because the login now differs from the last one
				// checked; it is re-enabled only after a fresh answer passes checkAllOk.
				lookingup(charSequence);
				syncButtons(false);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(R.string.triptrack_setpassword_title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.triptrack_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setView(dialoglayout);

		mLoginPasswordEditorDialog = builder.create();
		mLoginPasswordEditorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The positive button only exists once the dialog is shown, so its handler is
				// replaced here; the replacement does not close the dialog, so invalid input
				// leaves it open. The button starts disabled.
				mButtonValidate = mLoginPasswordEditorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				mButtonValidate.setEnabled(false);
				mButtonValidate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked again on click, because the state can change between the button
						// being enabled and being pressed.
						if (checkAllOk()) {
							String strPass1 = mPass1.getText().toString();
							String login = mLogin.getEditableText().toString();
							mUserAccountListener.onLoginPasswordDialogValidation(mLoginPasswordEditorDialog, login, strPass1);
						}
					}
				});
			}
		});
		return mLoginPasswordEditorDialog;
	}

	protected void lookingup(CharSequence s) {
		if (s == null) {
			mError = LoginStatusConstants.LOGIN_ERROR_TOO_SHORT;
			updateErrorString(null);
			syncButtons(false);
		} else if (s.length() < Const.MIN_LENGTH_BEFORE_LOGIN_CHECK) {
			// A lookup still in flight must be followed by a re-check of the current text.
			mOverflowRequest = mLookingUp;
			mError = LoginStatusConstants.LOGIN_ERROR_TOO_SHORT;
			updateErrorString(null);
			syncButtons(false);
		} else {

			// A second check is never sent while one is pending; the flag tells
			// updateLoginAvailability to check the current text once the answer comes.
			if (mLookingUp) {
				mOverflowRequest = true;
			} else {
				mLookingUp = true;
				mUserAccountListener.checkUniqueLogin(mUserToken, s.toString());
			}
		}
	}

	/**
	 * The login is inserted only into the available and not-available messages; the too-short and
	 * unknown cases ignore it, which is why lookingup passes null. Any other enum value leaves the
	 * text unchanged.
	 */
	public void updateErrorString(String login) {
		mLoginStatus.setVisibility(View.VISIBLE);
		switch (mError) {
			case LOGIN_OK:
				mLoginStatus.setText(mContext.getString(R.string.triptrack_account_login_available, login));
				break;
			case LOGIN_ERROR_TOO_SHORT:
				mLoginStatus.setText(mContext.getString(R.string.triptrack_account_login_too_short, Const.MIN_LENGTH_BEFORE_LOGIN_CHECK));
				break;
			case LOGIN_ERROR_DUPLICATED:
				mLoginStatus.setText(mContext.getString(R.string.triptrack_account_login_not_available, login));
				break;
			case LOGIN_ERROR_UNKNOWN:
				mLoginStatus.setText(mContext.getString(R.string.triptrack_account_login_not_available));
				break;
		}
	}

	/**
	 * Example, with logins long enough to be checked: a check for "anna" is pending and the user
	 * adds "b", so mOverflowRequest is set. When the answer for "anna" arrives, its status is
	 * shown, lookingup starts a check for "annab", and checkAllOk returns false because mLookingUp
	 * is true again, so OK stays disabled until that second answer.
	 */
	public void updateLoginAvailability(boolean availability, String checkedLogin) {
		mLookingUp = false;
		if (availability) {
			mError = LoginStatusConstants.LOGIN_OK;
		} else {
			mError = LoginStatusConstants.LOGIN_ERROR_DUPLICATED;
		}
		updateErrorString(checkedLogin);
		if (mOverflowRequest) {
			mOverflowRequest = false;
			lookingup(mLogin.getEditableText().toString());
		}
		syncButtons(checkAllOk());
	}

	private void syncButtons(boolean checkAllOk) {
		if (mButtonValidate != null) {
			mButtonValidate.setEnabled(checkAllOk);
		}
		// The progress bar stays visible while a check is pending or a re-check is queued.
		boolean inProgress = mOverflowRequest || mLookingUp;
		if (mProgressBar != null) {
			mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		}
	}

	private boolean checkAllOk() {
		// ajout d'un test sur le mot de passe pour ne pas envoyer des donn√©es incorrectes.
		boolean returned = false;
		if (!mOverflowRequest && !mLookingUp && mError.equals(LoginStatusConstants.LOGIN_OK)) {
			Editable editablePass1 = mPass1.getText();
			Editable editablePass2 = mPass2.getText();
			if (editablePass1 != null && editablePass2 != null) {
				if (editablePass1.length() >= Const.MIN_LENGTH_PASSWORD && editablePass1.toString().equals(editablePass2.toString())) {
					returned = true;
				}
			}
		}

		return returned;
	}

	@Override
	public void dismiss() {
		// Closes the held AlertDialog directly instead of going through DialogFragment's own
		// dismiss.
		mLoginPasswordEditorDialog.dismiss();
	}

	/**
	 * The context must be a FragmentActivity. The shown fragment is returned so the caller can
	 * keep a reference, for instance to report check results through updateLoginAvailability.
	 */
	public static CustomLoginPasswordSetDialog doOpenLoginPasswordDialog(Context c, String userToken) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		CustomLoginPasswordSetDialog sd = CustomLoginPasswordSetDialog.newInstance(userToken);
		sd.show(fm, TAG);
		return sd;
	}
}
