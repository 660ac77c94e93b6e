package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.interfaces.OnMultipleSelectDialogListener;

/**
 * This is used to show a simple multiple selection dialog.
 *
 */
public class SimpleMultiSelectDialog extends DialogFragment {

	/**
	 * Multi-choice dialog whose item toggles go to OnMultipleSelectDialogListener and whose
	 * buttons go to SimpleDialogListener.
	 */
	public static final String TAG =SimpleMultiSelectDialog.class.getCanonicalName();

    private static final String ACTION = "action";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String RES_POSITIVE = "resPositive";
    private static final String RES_NEGATIVE = "resNegative";
    private static final String RES_NEUTRAL = "resNeutral";
    /**
     * choices and selected are parallel arrays; selected[i] is the initial state of choices[i].
     */
    private static final String CHOICES = "choices";
    private static final String SELECTED = "selected";

    private SimpleDialogListener simpleDialogListener;
    private DialogAction mDialogAction;
    /**
     * The dialog keeps no list of its own. Each toggle is reported as it happens.
     */
    private OnMultipleSelectDialogListener multipleSelectDialogListener;
    private String[] choices;
    private boolean[] selected;

    public static SimpleMultiSelectDialog newInstance(DialogAction dialogAction, String title, String message, String positive,
                                                      String negative, String neutral, String[] choices, boolean[] selected) {
        SimpleMultiSelectDialog frag = new SimpleMultiSelectDialog();
        Bundle args = new Bundle();
        args.putSerializable(ACTION, dialogAction);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(RES_POSITIVE, positive);
        args.putString(RES_NEGATIVE, negative);
        args.putString(RES_NEUTRAL, neutral);
        args.putStringArray(CHOICES, choices);
        args.putBooleanArray(SELECTED, selected);
        frag.setArguments(args);
        return frag;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get the dialog args set when created
        mDialogAction = (DialogAction) getArguments().getSerializable(ACTION);
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String positive = getArguments().getString(RES_POSITIVE);
        String negative = getArguments().getString(RES_NEGATIVE);
        String neutral = getArguments().getString(RES_NEUTRAL);
        choices = getArguments().getStringArray(CHOICES);
        selected = getArguments().getBooleanArray(SELECTED);

        Context context = getActivity();
        try {
            // Both listeners are looked up on the same activity. A missing implementation is only
            // logged.
            simpleDialogListener = (SimpleDialogListener) context;
        } catch (ClassCastException e) {
            Log.e("triptrack", "Class " + context.getClass().getCanonicalName() + " should implement interface SimpleDialogListener");
        }

        try {
            multipleSelectDialogListener = (OnMultipleSelectDialogListener) context;
        } catch (ClassCastException e) {
            Log.e("triptrack", "Class " + context.getClass().getCanonicalName() + " should implement interface MultipleSelectDialogListener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setCancelable(true)
                .setIcon(R.drawable.ic_launcher);
                // The message is optional and is set only when non-null.
                if (message != null)
                    builder.setMessage(message);
        builder.setMultiChoiceItems(choices, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // which is an index into choices.
                        multipleSelectDialogListener.onSelected(dialog, which, isChecked);
                    }
                });

        // As in SimpleDialog, a null label leaves the button out.
        if (positive != null)
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    simpleDialogListener.onPositive(SimpleMultiSelectDialog.this, mDialogAction);
                }
            });

        if (negative != null)
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    simpleDialogListener.onNegative(SimpleMultiSelectDialog.this, mDialogAction);
                }
            });

        if (neutral != null)
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    simpleDialogListener.onNeutral(SimpleMultiSelectDialog.this, mDialogAction);
                }
            });

		return builder.create();
	}


    /**
     * create and show the multi-multi selector dialog
     * @param c context (must be activity)
     * @param dialogAction the action produced before call
     * @param title Title of dialog list
     * @param message Message to show in dialoh list
     * @param positive Positive button label
     * @param negative Negative button label
     * @param neutral Neutral button label
     * @param choices  List of strings to select
     * @param selected boolean array for initial seletions
     */
    public static void doOpenMultipleSelectDialog(Context c, DialogAction dialogAction, int title, int message, int positive, int negative, int neutral, String[] choices, boolean[] selected) {
        // The context must be a FragmentActivity. The dialog is shown at once, with no deferral
        // while the activity is paused.
        FragmentActivity fa = (FragmentActivity) c;
        FragmentManager fm = fa.getSupportFragmentManager();
        // Ids of 0 or less become null, so the matching title, message or button is left out.
        SimpleMultiSelectDialog smsd = SimpleMultiSelectDialog.newInstance(
                dialogAction,
                title > 0 ? c.getString(title) : null,
                message > 0 ? c.getString(message) : null,
                positive > 0 ? c.getString(positive) : null,
                negative > 0 ? c.getString(negative) : null,
                neutral > 0 ? c.getString(neutral) : null,
                choices,
                selected);
        smsd.show(fm, TAG);
    }


    /**
     * create and show the multi-multi selector dialog
     * @param c context (must be activity)
     * @param dialogAction the action produced before call
     * @param titleString Title of dialog list
     * @param message Message to show in dialoh list
     * @param positive Positive button label
     * @param negative Negative button label
     * @param neutral Neutral button label
     * @param choices  List of strings to select
     * @param selected boolean array for initial selections
     */
    public static void doOpenMultipleSelectDialog(Context c, DialogAction dialogAction, String titleString, int message, int positive, int negative, int neutral, String[] choices, boolean[] selected) {
        // Same as the int-title variant, but the title string is used as given.
        FragmentActivity fa = (FragmentActivity) c;
        FragmentManager fm = fa.getSupportFragmentManager();
        SimpleMultiSelectDialog smsd = SimpleMultiSelectDialog.newInstance(
                dialogAction,
                titleString,
                message > 0 ? c.getString(message) : null,
                positive > 0 ? c.getString(positive) : null,
                negative > 0 ? c.getString(negative) : null,
                neutral > 0 ? c.getString(neutral) : null,
                choices,
                selected);
        smsd.show(fm, TAG);
    }
}
