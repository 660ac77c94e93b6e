/*
 * Hosts the group editor fragment and routes multi-select dialog picks and dialog answers to it.
 * Leaving with unsaved changes, by Back or by an ignore request, opens a three-button dialog. Its
 * positive answer saves the list and closes, its negative answer closes without saving, and any
 * other answer goes to the base class. A positive answer to the delete-follower dialog removes the
 * selected follower.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.fragments.GroupEditorFragment;
import com.velrator.fragmentedtriptracklib.interfaces.OnMultipleSelectDialogListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnUserDefinedListUpdate;

public class GroupEditorActivity extends TriptrackActivity implements SimpleDialogListener, OnMultipleSelectDialogListener, OnUserDefinedListUpdate {

    private GroupEditorFragment mGroupEditorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_editor);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up once after the layout is set, and every later callback uses it
        // without a null check.
        mGroupEditorFragment = (GroupEditorFragment) fm.findFragmentById(R.id.fragment_group_editor);
    }

    @Override
    public void onSelected(DialogInterface dialog, int which, boolean isChecked) {
        // Each pick in the multi-select dialog is forwarded unchanged, with the item index and its
        // new checked state.
        mGroupEditorFragment.onEmailSelected(dialog, which, isChecked);
    }

    @Override
    public void onBackPressed() {
        // With no change, Back behaves normally; otherwise the save/exit/cancel dialog decides.
        if (mGroupEditorFragment.hasDataChanged()) {
            SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_WITHOUT_SAVE_CONF, R.string.action_group_editor,
                    R.string.triptrack_list_not_stored_text,
                    R.string.triptrack_list_not_stored_save,
                    R.string.triptrack_list_not_stored_exit, R.string.triptrack_cancel);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.DELETE_FOLLOWER)) {
            mGroupEditorFragment.deleteSelectedFollower();
        } else if (dialogAction.equals(DialogAction.EXIT_WITHOUT_SAVE_CONF)) {
            // persistList runs before finish, so the list is stored before the screen goes away.
            mGroupEditorFragment.persistList();
            finish();
        } else {
            super.onPositive(dialog, dialogAction);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.EXIT_WITHOUT_SAVE_CONF)) {
            finish();
        } else {
            super.onNegative(dialog, dialogAction);
        }
    }

    @Override
    public void onIgnoreRequested() {
        // Unlike Back, an ignore request with no changes does nothing, and the screen stays open.
        if (mGroupEditorFragment.hasDataChanged()) {
            SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_WITHOUT_SAVE_CONF, R.string.action_group_editor,
                    R.string.triptrack_list_not_stored_text,
                    R.string.triptrack_list_not_stored_save,
                    R.string.triptrack_list_not_stored_exit, R.string.triptrack_cancel);
        }
    }
}
