/*
 * Shows a yes/no alert dialog whose body holds a message and one checkbox, and reports the choice
 * together with the checkbox state to the hosting activity. A static factory stores the title,
 * message and checkbox label resource ids and the initial checked state in the fragment arguments.
 * onCreateDialog reads them back when the dialog is built, so the values survive the fragment
 * being recreated. The host activity is used as the listener, and each button forwards
 * checkBox.isChecked() as it is at the moment of the click. A static helper opens the instance
 * that asks about Bluetooth.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.interfaces.CheckBoxDialogListener;

public class CheckBoxDialog extends DialogFragment {
    /**
     * Argument bundle keys; newInstance writes and onCreateDialog reads under these same keys, so
     * they must stay in step.
     */
    private static final String TITLE = "titleRes";
    private static final String CONTENT = "contentRes";
    private static final String CHECKBOX = "checkBoxRes";
    private static final String IS_CHECKED = "isChecked";
    private static final String TAG_USE_BLUETOOTH = "useBluetooth";

    private CheckBoxDialogListener checkBoxDialogListener;
    private AlertDialog dialog;

    public static CheckBoxDialog newInstance(int title, int content, int checkBoxText, boolean checked) {
        CheckBoxDialog frag = new CheckBoxDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(CONTENT, content);
        args.putInt(CHECKBOX, checkBoxText);
        args.putBoolean(IS_CHECKED, checked);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt(TITLE);
        int content = getArguments().getInt(CONTENT);
        int checkBoxText = getArguments().getInt(CHECKBOX);
        boolean checked = getArguments().getBoolean(IS_CHECKED);

        Context context = getActivity();
        try {
            // The host activity is expected to implement CheckBoxDialogListener; if the cast
            // fails, the error is only logged and the listener field keeps whatever value it had
            // before.
            checkBoxDialogListener = (CheckBoxDialogListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("triptrack", getActivity().getClass().getCanonicalName() + " should implement CheckBoxDialogListener");
            e.printStackTrace();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialoglayout = inflater.inflate(R.layout.checkbox_dialog, null);
        TextView contentText = (TextView) dialoglayout.findViewById(R.id.content);
        contentText.setText(content);
        // Declared final so the anonymous button handlers can read the checkbox state when clicked
        // rather than when the dialog is built.
        final CheckBox checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkbox);
        checkBox.setText(checkBoxText);
        checkBox.setChecked(checked);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(true)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.triptrack_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkBoxDialogListener.onYes(checkBox.isChecked());
                    }
                })
                .setNegativeButton(R.string.triptrack_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkBoxDialogListener.onNo(checkBox.isChecked());
                    }
                }).setView(dialoglayout);
        dialog = builder.create();
        return dialog;

    }

    /**
     * The context must be a FragmentActivity, because it is cast to reach the support fragment
     * manager; the checkbox starts unchecked here.
     */
    public static void doOpenUseBluetoothDialog(Context c) {
        FragmentActivity fa = (FragmentActivity) c;
        FragmentManager fm = fa.getSupportFragmentManager();
        CheckBoxDialog.newInstance(
                R.string.triptrack_bt_activate_bt_title,
                R.string.triptrack_bt_activate_bt_content,
                R.string.triptrack_bt_activate_bt_remember,
                false
        ).show(fm, CheckBoxDialog.TAG_USE_BLUETOOTH);
    }
}
