package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume;

/**
 * This is a really simple AlertDialog.
 *
 */
public class SimpleDialog extends TripTrackDialogFragment {

	/**
	 * AlertDialog whose text and button labels travel in the fragment arguments. A button appears
	 * only if its label is non-null.
	 */
	public static final String TAG = SimpleDialog.class.getCanonicalName();
	/**
	 * Bundle keys shared by putArgs and onCreateDialog. Both sides must use the same names.
	 */
	private static final String ACTION = "action";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String RES_POSITIVE = "resPositive";
	private static final String RES_NEGATIVE = "resNegative";
	private static final String RES_NEUTRAL = "resNeutral";
    private SimpleDialogListener simpleDialogListener;
    /**
     * Returned with every callback so one listener can tell apart which request the dialog
     * answered.
     */
    private DialogAction mDialogAction;

    /**
     * create an instance of this dialog, with only !! Positive
     * @param c
     * @param title
     * @param content
     * @return
     */
    public static SimpleDialog newInstance(Context c, DialogAction dialogAction, String title, String content) {
        SimpleDialog frag = new SimpleDialog();
        Bundle args = new Bundle();
        putArgs(args, dialogAction, title, content, c.getString(R.string.triptrack_ok));
        frag.setArguments(args);
        return frag;
    }

	public static SimpleDialog newInstance(DialogAction dialogAction, String title, String content, String positive) {
		SimpleDialog frag = new SimpleDialog();
		Bundle args = new Bundle();
        putArgs(args, dialogAction, title, content, positive);
		frag.setArguments(args);
		return frag;
	}

	public static SimpleDialog newInstance(DialogAction dialogAction, String title, String content, String positive, String negative) {
		SimpleDialog frag = new SimpleDialog();
		Bundle args = new Bundle();
        putArgs(args, dialogAction, title, content, positive, negative);
		frag.setArguments(args);
		return frag;
	}

	public static SimpleDialog newInstance(DialogAction dialogAction, String title, String content, String positive, String negative, String neutral) {
		SimpleDialog frag = new SimpleDialog();
		Bundle args = new Bundle();
        putArgs(args, dialogAction, title, content, positive, negative, neutral);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get the dialog args set when created
        mDialogAction = (DialogAction) getArguments().getSerializable(ACTION);
		String title = getArguments().getString(TITLE);
		String content = getArguments().getString(CONTENT);
		String positive = getArguments().getString(RES_POSITIVE);
		String negative = getArguments().getString(RES_NEGATIVE);
		String neutral = getArguments().getString(RES_NEUTRAL);

		Context context = getActivity();
		try {
			// The hosting activity is expected to be the listener. If the cast fails, it is only
			// logged.
			simpleDialogListener = (SimpleDialogListener) context;
		} catch (ClassCastException e) {
			Log.e("triptrack", "Class " + context.getClass().getCanonicalName() + " should implement interface SimpleDialogListener");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher).setMessage(content);

		// A null label means the button is not added at all.
		if (positive != null)
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					simpleDialogListener.onPositive(SimpleDialog.this, mDialogAction);
				}
			});

		if (negative != null)
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					simpleDialogListener.onNegative(SimpleDialog.this, mDialogAction);
				}
			});

		if (neutral != null)
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                    simpleDialogListener.onNeutral(SimpleDialog.this, mDialogAction);
				}
			});

		return builder.create();
	}

	/**
	 * Open a Simple Alert dialog
	 * @param c context (must be activity)
	 * @param dialogAction  Dialog action,  see {@link DialogAction}
     * @param title title
     * @param content  content text
	 * @param positive  positive button text
	 * @return the dialog
	 */
	public static SimpleDialog doOpenSimpleDialog(Context c, final DialogAction dialogAction, int title, int content, int positive) {
        // Passing 0 for negative and neutral leaves them null, so neither button is shown.
        return doOpenSimpleDialog(c, dialogAction, title, content, positive, 0, 0);
	}

    /**
     * Open a Simple Alert dialog
     * @param c context (must be activity)
     * @param dialogAction  Dialog action,  see {@link DialogAction}
     * @param title title
     * @param content content text
     * @param positive positive button text
     * @param negative negative button text
     */
    public static void doOpenSimpleDialog(Context c, DialogAction dialogAction, int title, int content, int positive, int negative) {
        // The neutral id of 0 means no neutral button.
        doOpenSimpleDialog(c, dialogAction, title, content, positive, negative, 0);
    }

	/**
	 * Open a Simple Alert dialog
     * @param c context (must be activity)
     * @param dialogAction  Dialog action,  see {@link DialogAction}
     * @param title title
     * @param content content text
	 * @param positive positive button text
	 * @param negative negative button text
	 * @param neutral neutral button text
	 * @return the dialog
	 */

	public static SimpleDialog doOpenSimpleDialog(final Context c, DialogAction dialogAction, int title, int content, int positive, int negative, int neutral) {
		String titleString = null;
        String contentString = null;
        String positiveString = null;
        String negativeString = null;
        String neutralString = null;

        // Only ids greater than 0 are resolved. Any id of 0 or less becomes null and hides that
        // title, text or button.
        if(title > 0)
            titleString = c.getString(title);

        if(content > 0)
            contentString = c.getString(content);

        if(positive > 0)
            positiveString = c.getString(positive);

        if(negative > 0)
            negativeString = c.getString(negative);

        if(neutral > 0)
            neutralString = c.getString(neutral);

        return doOpenSimpleDialog(c, dialogAction, titleString, contentString, positiveString, negativeString, neutralString);
	}



    /**
     * Open a Simple Alert dialog
     * @param c context (must be activity)
     * @param dialogAction  Dialog action,  see {@link DialogAction}
     * @param title title
     * @param content  content text
     * @param positive  positive button text
     * @param negative  negative button text
     * @return the dialog
     */
    public static SimpleDialog doOpenSimpleDialog(Context c, DialogAction dialogAction, int title, String content, int positive, int negative) {
        String titleString = null;
        String positiveString = null;
        String negativeString = null;

        if(title > 0)
            titleString = c.getString(title);

        if(positive > 0)
            positiveString = c.getString(positive);

        if(negative > 0)
            negativeString = c.getString(negative);

        // The text is used as given, and neutral is always null here.
        return doOpenSimpleDialog(c, dialogAction, titleString, content, positiveString, negativeString, null);
    }
	/**
	 * Create instance of SimpleDialog and add/show it to/in and activity
     * @param c context (must be activity)
	 * @param dialogAction  Dialog action,  see {@link DialogAction}
	 * @param title title
	 * @param content content
	 * @param positive positive button label
	 * @param negative negative button label
	 * @param neutral neutral button label
	 * nb, if paused, the display of dialog is stored in the activity and fired on resume
	 */
	public static SimpleDialog doOpenSimpleDialog(final Context c,final DialogAction dialogAction,final String title,final String content,final String positive,final String negative,final String neutral) {
		// The context must be a TriptrackActivity. The dialog is shown now only if the activity is
		// not paused.
		TriptrackActivity tta = ((TriptrackActivity)c);
		SimpleDialog dialog = null;
		if(!tta.mIsPaused){
			FragmentActivity fa = (FragmentActivity)c;
	        FragmentManager fm= fa.getSupportFragmentManager();
			dialog = SimpleDialog.newInstance(dialogAction, title, content, positive, negative, neutral);
			dialog.show(fm, SimpleDialog.TAG);
		}else {
			// While paused, showing is queued on the activity. doAction returns true only once the
			// activity is no longer paused and the dialog was opened.
			tta.addActionOnResume(new ActionOnResume(c, new ActionOnResume.ActionOnResumeCallback() {

				@Override
				public boolean doAction(Object object) {
					boolean retval = false;
					TriptrackActivity tta = (TriptrackActivity)c;
					if(!tta.mIsPaused){
						// Re-enters this method, which now takes the not-paused branch and shows
						// the dialog.
						SimpleDialog.doOpenSimpleDialog(c, dialogAction, title, content, positive, negative, neutral);
						retval = true;
					}
					return retval;
				}
			}));
		}
		// Null when showing was deferred, so callers cannot rely on getting the dialog back.
		return dialog;
	}

    /**
     * Each overload adds one more label on top of the shorter one. Labels never written are
     * absent, so getString returns null for them.
     */
    private static void putArgs(Bundle args, DialogAction dialogAction, String title, String content, String positive){
		args.putSerializable(ACTION, dialogAction);
		args.putString(TITLE, title);
		args.putString(CONTENT, content);
		args.putString(RES_POSITIVE, positive);
	}

	private static void putArgs(Bundle args, DialogAction dialogAction, String title, String content, String positive, String negative){
		putArgs(args, dialogAction, title, content, positive);
		args.putString(RES_NEGATIVE, negative);
	}

	private static void putArgs(Bundle args, DialogAction dialogAction, String title, String content, String positive, String negative, String neutral){
		putArgs(args, dialogAction, title, content, positive, negative);
		args.putString(RES_NEUTRAL, neutral);
	}
}
