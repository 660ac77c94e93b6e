/*
 * Edits the list of predefined messages. The list is loaded from DbMessageDAO into mMsgs and shown
 * in a drag-sort list: items can be reordered by their grip, swiped away, deleted after a
 * confirmation dialog, or moved back into the text editor to be changed. Every change stays in
 * memory and goes through notifyDataSetChanged, which sets mHasDataChanged and rebuilds the
 * options menu to offer Done and Cancel. Done adds any pending editor text, then replaces all
 * stored messages with the list in its current order and finishes the activity. A pending deletion
 * position is kept in mMessageToDeletePosition, and in the saved instance state, until
 * deleteSelected runs.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.customviews.MsgListItemAdapter;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.interfaces.OnUserDefinedListUpdate;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Message editor.
 * Add message to the list.
 * Edit mode: you can edit message, change order. ok or Cancel messages.
 */
public class MsgEditorFragment extends ListFragment {
    private static final int OPTION_DELETE = 1;
    private static final int OPTION_EDIT = 2;
    private static final String SELECTED_MESSAGE_POS= "messageToDeletePosition";
    /**********
     * UI
     *********/

    private Button mAddButton;
    private EditText mMsgEditor;

    /**********
     * Data
     *********/
    private ArrayList<DbMessage> mMsgs;
    private MsgListItemAdapter mMsgListAdapter;
    private TripTrackApp mApp;
    private OnUserDefinedListUpdate mOnUserDefinedListUpdate;
    /**
     * Position waiting for delete confirmation; -1 when none is pending.
     */
    private int mMessageToDeletePosition = -1;
    /**
     * True once the in-memory list differs from what was loaded; it picks the options menu and
     * gates persistList.
     */
    private boolean mHasDataChanged = false;


    /**
     * *********************
     * OVERRIDES
     * <p/>
     * **********************
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mApp = (TripTrackApp) getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_msg_editor, container, false);

        // Edition related
        mAddButton = (Button) rootView.findViewById(R.id.msg_add);
        // Add stays disabled until the editor holds text.
        mAddButton.setEnabled(false);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFromEditor();
            }
        });
        mMsgEditor = (EditText) rootView.findViewById(R.id.msgEditor);
        mMsgEditor.clearFocus();
        mMsgEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence msg, int i, int i2, int i3) {
                Log.d("triptrack", "msg being edited is:" + msg);
                // Any non-empty text, even only spaces, enables Add; addFromEditor trims and
                // ignores blank text.
                if (msg == null || msg.length() == 0) {
                    mAddButton.setEnabled(false);
                } else {
                    mAddButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Loaded here rather than in onCreateView because displayListView needs getView() to
        // exist.
        mMsgs = DbMessageDAO.getAll();

        if (savedInstanceState != null) {
            // Restores a pending delete so a confirmation that outlives a configuration change
            // still removes the right row.
            mMessageToDeletePosition = savedInstanceState.getInt(SELECTED_MESSAGE_POS);
        }
        // The hosting activity must implement OnUserDefinedListUpdate or this cast throws.
        mOnUserDefinedListUpdate = (OnUserDefinedListUpdate) getActivity();
        displayListView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_MESSAGE_POS, mMessageToDeletePosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // notifyDataSetChanged calls invalidateOptionsMenu, so the menu switches to Done/Cancel
        // once the list changes.
        if (mHasDataChanged) {
            inflater.inflate(R.menu.msg_editor_done_cancel, menu);
        } else {
            inflater.inflate(R.menu.msg_editor_done, menu);
        }
    }

    /**
     * Handle selection of menu item (done/cancel)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.action_done) {
            // Typed text is added first so it is not lost; addFromEditor sets the changed flag
            // when it adds, so persistList then writes.
            addFromEditor();        // Event if unsaved, add editor's message and save all
            persistList();
            mHasDataChanged = false;
            getActivity().finish();
            handled = true;
        } else if (item.getItemId() == R.id.action_reset) {
            // Confirmation message
            SimpleDialog.doOpenSimpleDialog(getActivity(),
                    DialogAction.RESET_MSG,
                    R.string.triptrack_reset_msg,
                    R.string.triptrack_reset_msg_conf,
                    R.string.triptrack_yes,
                    R.string.triptrack_no, 0);
            handled = true;
        } else if (item.getItemId() == R.id.action_cancel) {
            // Cancel is left to the activity; nothing is written here.
            mOnUserDefinedListUpdate.onIgnoreRequested();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        // Without adapter info there is no row position, so no items are added.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("triptrack", "bad menuInfo", e);
            return;
        }
        menu.setHeaderTitle(R.string.trips_context_menu_title);
        menu.add(0, OPTION_DELETE, 0, R.string.triptrack_msg_editor_remove_msg);
        menu.add(0, OPTION_EDIT, 0, R.string.triptrack_msg_editor_edit_msg);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = menuInfo.position;
        DbMessage message = mMsgs.get(pos);

        switch (item.getItemId()) {
            case OPTION_DELETE:
                deleteMsgConf(pos);
                break;
            case OPTION_EDIT:
                // Add current edited message if any then edit selection
                String msgToAdd = mMsgEditor.getText().toString();
                // Pending editor text goes to the top of the list, which shifts the chosen row
                // down by one. Example: editing row 2 with pending text moves that row to 3, so
                // editMsg(3) is called.
                if (msgToAdd.length() > 0) {
                    mMsgs.add(0, new DbMessage(false, msgToAdd, 0, 1));
                    pos++;
                }
                editMsg(pos);
                break;
        }
        return true;
    }

    /**
     * *****************************
     * PRIVATE METHODS
     * <p/>
     * *****************************
     */
    @SuppressLint("ClickableViewAccessibility")
    private void displayListView() {
        try {
            // Short list
            mMsgListAdapter = new MsgListItemAdapter(getActivity(), mMsgs);

            /**
             * Click on item actions
             */
            DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
            mMsgListAdapter.setOnItemButtonClick(new MsgListItemAdapter.OnItemButtonClick() {
                @Override
                public void onDelete(int pos) {
                    deleteMsgConf(pos);
                }

                @Override
                public void onEdit(int pos) {
                    // Add current edited message if any then edit selection
                    int editPos = pos;
                    String msgToAdd = mMsgEditor.getText().toString();
                    // Same shifting as the context menu edit, but the editor is also cleared
                    // before it is refilled with the selected message.
                    if (msgToAdd != null && msgToAdd.length() > 0) {
                        mMsgs.add(0, new DbMessage(false, msgToAdd, 0, 1));
                        mMsgEditor.setText(null);
                        // The selection moved down by one
                        editPos++;
                    }
                    editMsg(editPos);
                }
            });

            /**
             * Drag list actions
             */
            listView.setAdapter(mMsgListAdapter);

            listView.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop on the same position is ignored, so it does not mark the list
                    // changed.
                    if (from != to) {
                        DbMessage item = mMsgListAdapter.getItem(from);
                        mMsgListAdapter.remove(item);
                        mMsgListAdapter.insert(item, to);
                        notifyDataSetChanged();
                    }
                }
            });
            // Swipe removal happens at once, without the confirmation dialog used by
            // deleteMsgConf.
            listView.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int i) {
                    mMsgListAdapter.remove(mMsgListAdapter.getItem(i));
                    notifyDataSetChanged();
                }
            });

            DragSortController controller = new DragSortController(listView);
            controller.setDragHandleId(R.id.list_grip);
            controller.setRemoveEnabled(true);
            controller.setSortEnabled(true);
            // Dragging starts from the grip view set as drag handle, once the finger moves.
            controller.setDragInitMode(DragSortController.ON_DRAG);

            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            listView.setDragEnabled(true);
            listView.setTextFilterEnabled(true);

            /**
             * Action to be done on click
             */
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Clicking a row only logs the message; editing and deleting go through the
                    // row buttons and the context menu.
                    DbMessage cm = mMsgs.get(position);
                    Log.d("triptrack", "click on trip, follower address=" + cm.getMessage(mApp));
                }
            });
            registerForContextMenu(listView);

        } catch (Exception e) {
            Log.d("triptrack", "Follower list pb");
        }
    }

    /**
     * **********************************************
     * Button actions
     * <p/>
     * ***********************************************
     */
    private void deleteMsgConf(int pos) {
        // The position is remembered until the dialog result leads to deleteSelected.
        mMessageToDeletePosition = pos;
        SimpleDialog.doOpenSimpleDialog(getActivity(),
                DialogAction.DELETE_MESSAGE,
                R.string.triptrack_msg_editor_remove_msg,
                R.string.triptrack_msg_editor_remove_msg_msg,
                R.string.triptrack_yes,
                R.string.triptrack_no);
    }

    /**
     * Edit a message
     */
    private void editMsg(int pos) {
        // Moves the message text into the editor and drops the row, so adding it again puts it at
        // the top of the list.
        mMsgEditor.setText(mMsgs.get(pos).getMessage(mApp));
        mMsgs.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Delete a message
     */
    public void deleteSelected() {
        // Uses the stored position and then resets it to -1 so a second call cannot reuse it.
        mMsgs.remove(mMessageToDeletePosition);
        notifyDataSetChanged();
        mMessageToDeletePosition = -1;
    }

    public void resetMsg() {
        mMsgListAdapter.clear();
        // Wipes the stored messages, restores the default set through init and reloads the adapter
        // from the database.
        DbMessageDAO.deleteAll();
        DbMessageDAO.init();
        mMsgListAdapter.clear();
        mMsgListAdapter.addAll(DbMessageDAO.getAll());
        notifyDataSetChanged();
        TriptrackActivity tta = (TriptrackActivity) getActivity();
        tta.notifyMessageListChanged();
        // The flag ends false even though notifyDataSetChanged set it, because the list now
        // matches the database.
        mHasDataChanged = false;
    }

    /**
     * @return true if user has changed the Messag editor content
     */
    public boolean hasDataChanged() {
        return mHasDataChanged;
    }

    /**
     * Notify the UI has changed
     */
    private void notifyDataSetChanged() {
        // Single point that marks the list as changed and rebuilds the options menu.
        mMsgListAdapter.notifyDataSetChanged();
        mHasDataChanged = true;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * When done called
     */
    public void persistList() {
        if (mHasDataChanged) { // Only when something changed
            // First remove all data, and then add it
            DbMessageDAO.deleteAll();

            // Then reinsert everything
            {
                int i = 0;
                for (DbMessage cm : mMsgs) {
                    // Order is renumbered from list position and ids are reset to 0 before
                    // reinsertion; three messages get orders 0, 1 and 2.
                    cm.setOrder(i++);
                    cm.setId(0);
                }
                DbMessageDAO.insertOrUpdate(mMsgs);
            }

            // The activity must be a TriptrackActivity; it is told the message list changed only
            // when something was written.
            TriptrackActivity tta = (TriptrackActivity) getActivity();
            tta.notifyMessageListChanged();
        }
    }

    /**
     * Add current message editor content
     */
    private void addFromEditor() {
        Editable msg = mMsgEditor.getText();
        if (msg != null) {
            String msgToAdd = mMsgEditor.getText().toString();
            msgToAdd = msgToAdd.trim();
            // Blank text after trimming is ignored. Otherwise the message goes to the top, and
            // clearing the editor fires the watcher, which disables Add again.
            if (msgToAdd.length() > 0) {
                mMsgListAdapter.insert(new DbMessage(false, msgToAdd, 0, 1), 0);
                notifyDataSetChanged();
                mMsgEditor.setText(null);
            }
        }
    }
}
