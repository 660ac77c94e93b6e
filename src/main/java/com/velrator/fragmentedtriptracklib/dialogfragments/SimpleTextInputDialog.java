/*
 * Shows a dialog with one text field, built from resource ids stored in the fragment's arguments.
 * It reports the positive-button press to the host activity, as a SimpleDialogListener, together
 * with a DialogAction that tells which request it was. The static openers create the fragment with
 * newInstance and show it under a tag, and onCreateDialog then rebuilds the EditText and
 * AlertDialog from those arguments. The positive button does not close the dialog by itself:
 * onPositive receives the fragment, so the listener can read getText and dismiss it.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrator.fragmentedtriptracklib.R;

@SuppressLint("InflateParams")
public class SimpleTextInputDialog extends DialogFragment {

	/**
	 * Bundle keys. Most values are resource ids; ACTION holds a serializable DialogAction and TEXT
	 * holds the initial text.
	 */
	private final static String TITLE = "title";
	private final static String MESSAGE = "message";
	private final static String ACTION = "action";
	private final static String HINT = "hint";
	private final static String POSITIVE = "positive";
	private final static String NEGATIVE = "negative";
	private final static String TEXT = "text";
	/**
	 * Fragment tags used by the three openers, so a host can find a shown dialog with
	 * findFragmentByTag.
	 */
	public static final String TAG_SIMPLE_TEXT_INPUT_DIALOG = "SimpleTextInputDialog";
	public static final String TAG_PSEUDO_REQUIRED = "pseudoRequired";
	public static final String TAG_UNLOCK_CODE = "unlockCode";
	
	private AlertDialog mDialog;
	private EditText mTextEditor;
	private Context mContext;
	private DialogAction mDialogAction;

	private SimpleDialogListener simpleDialogListener;

	/**
	 * All parameters go into the arguments bundle rather than fields, so they survive the system
	 * recreating the fragment and are read back in onCreateDialog.
	 */
	public static SimpleTextInputDialog newInstance(DialogAction dialogAction, int title, int message, int hint,
			int positive, int negative, String text) {
		SimpleTextInputDialog frag = new SimpleTextInputDialog();
		Bundle args = new Bundle();

		args.putSerializable(ACTION, dialogAction);
		args.putInt(TITLE, title);
		args.putInt(MESSAGE, message);
		args.putInt(HINT, hint);
		args.putInt(POSITIVE, positive);
		args.putInt(NEGATIVE, negative);
		args.putString(TEXT, text);

		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();

		// Verify that the activity implements the callback interface
		try {
			// A failed cast is only logged, not rethrown, and the dialog is still built.
			simpleDialogListener = (SimpleDialogListener) mContext;
		} catch (ClassCastException e) {
			// The calling class doesn't implement the interface
			Log.e("triptrack", "Class " + mContext.getClass().getCanonicalName() + " should implement interface SimpleDialogListener");
		}

		// Retrieve the arguments
		mDialogAction = (DialogAction) getArguments().getSerializable(ACTION);
		int title = getArguments().getInt(TITLE);
		int message = getArguments().getInt(MESSAGE);
		int hint = getArguments().getInt(HINT);
		int positive = getArguments().getInt(POSITIVE);
		int negative = getArguments().getInt(NEGATIVE);
		String text = getArguments().getString(TEXT);

		mTextEditor = new EditText(mContext);
		mTextEditor.setText(text);
		// Resource ids are positive, so a hint of 0 or -1 leaves the field without a hint.
		if (hint > 0) {
			mTextEditor.setHint(hint);
		}

		// The empty listener only makes the builder create a positive button, which onShow later
		// looks up and rewires.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setView(mTextEditor)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		mDialog = builder.create();
		
		/***************************
		 * The trick is to set the onClick listener AFTER the dialog is
		 * shown/visible. Since the dialog does not exist yet in the model of the
		 * dialog fragment, you have to use a DialogInterface.OnShowListener in
		 * order to run code immediately after an AlertDialog instance is first
		 * shown. Then you can override the button from the dialog, and add your
		 * own listener. Thus your own listener can decide if the dialog should
		 * be dismissed at a particular time depending on the dialog validation
		 * status.
		 ***************************/
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// Setting a View listener replaces the dialog's own click handling, so a press no
				// longer dismisses the dialog; onPositive gets this fragment so it can call
				// getText and dismiss.
				Button bValidate = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				bValidate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						simpleDialogListener.onPositive(SimpleTextInputDialog.this, mDialogAction);
					}
				});
			}
		});
		return mDialog;
	}
	
	/**
	 * Valid only after onCreateDialog has created mTextEditor; returns the current text, including
	 * the user's edits.
	 */
	public String getText() {
		return mTextEditor.getText().toString();
	}

	/**
	 * c must be a FragmentActivity, or the cast throws ClassCastException; the dialog is shown
	 * under the general tag.
	 */
	public static SimpleTextInputDialog doOpenSimpleTextInputDialog(Context c, DialogAction dialogAction, int title, int message,
			int hint, int positive, int negative, String text) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		SimpleTextInputDialog stid = newInstance(dialogAction, title, message, hint, positive, negative, text);
		stid.show(fm, TAG_SIMPLE_TEXT_INPUT_DIALOG);
		return stid;
	}
	
	/**
	 * Passes -1 for the negative button and null text, so the field starts empty; the title,
	 * message, hint and validate label come from fixed resources.
	 */
	public static SimpleTextInputDialog doOpenPseudoRequiredDialog(Context c) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		SimpleTextInputDialog stid = newInstance(DialogAction.PSEUDO_REQUIRED, R.string.triptrack_no_pseudo_title, R.string.triptrack_no_pseudo_msg,
				R.string.triptrack_enter_pseudo_here, R.string.triptrack_validate, -1, null);
		stid.show(fm, TAG_PSEUDO_REQUIRED);
		return stid;
	}

	/**
	 * Same as the pseudo opener, but with UNLOCK_CODE and the unlock-code strings, shown under
	 * TAG_UNLOCK_CODE.
	 */
	public static SimpleTextInputDialog doOpenUnlockCodeDialog(Context c) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		SimpleTextInputDialog stid = newInstance(DialogAction.UNLOCK_CODE, R.string.triptrack_unlock_code_title, R.string.triptrack_unlock_code_msg,
				R.string.triptrack_enter_unlock_code, R.string.triptrack_validate, -1, null);
		stid.show(fm, TAG_UNLOCK_CODE);
		return stid;
	}
	
}
