/*
 * Hosts MsgEditorFragment and asks for confirmation before leaving with unsaved changes. A back
 * press or an ignore request opens a dialog when the fragment reports changed data. The answers
 * come back through onPositive and onNegative: save persists the list and finishes, and exit
 * finishes without persisting. Any other dialog action goes to the superclass.
 */
package com.velrator.fragmentedtriptracklib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.fragments.MsgEditorFragment;
import com.velrator.fragmentedtriptracklib.interfaces.OnUserDefinedListUpdate;

public class MsgEditorActivity extends TriptrackActivity implements SimpleDialogListener, OnUserDefinedListUpdate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_editor);

        FragmentManager fm = getSupportFragmentManager();
        mMsgFragment = (MsgEditorFragment) fm.findFragmentById(R.id.fragment_msg_editor);

    }

    private MsgEditorFragment mMsgFragment;

    /**
     * For the exit confirmation, the list is persisted before finish() so the changes are stored
     * before the activity closes.
     */
    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.DELETE_MESSAGE)) {
            mMsgFragment.deleteSelected();
        } else if (dialogAction.equals(DialogAction.RESET_MSG)) {
            mMsgFragment.resetMsg();
        } else if (dialogAction.equals(DialogAction.EXIT_WITHOUT_SAVE_CONF)) {
            mMsgFragment.persistList();
            MsgEditorActivity.this.finish();
        } else {
            super.onPositive(dialog, dialogAction);
        }
    }


    /**
     * A negative answer to the exit confirmation means leave without saving.
     */
    @Override
    public void onNegative(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.EXIT_WITHOUT_SAVE_CONF)) {
            MsgEditorActivity.this.finish();
        } else {
            super.onNegative(dialog, dialogAction);
        }
    }

    @Override
    public void onBackPressed() {
        if (mMsgFragment.hasDataChanged()) {
            SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_WITHOUT_SAVE_CONF, R.string.title_activity_msg_editor, R.string.triptrack_list_not_stored_text, R.string.triptrack_list_not_stored_save, R.string.triptrack_list_not_stored_exit, R.string.triptrack_cancel);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unlike onBackPressed, this does nothing when no data changed. Its dialog uses the
     * group-editor title.
     */
    @Override
    public void onIgnoreRequested() {
        if (mMsgFragment.hasDataChanged()) {
            SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_WITHOUT_SAVE_CONF, R.string.action_group_editor, R.string.triptrack_list_not_stored_text, R.string.triptrack_list_not_stored_save, R.string.triptrack_list_not_stored_exit, R.string.triptrack_cancel);
        }
    }

}
