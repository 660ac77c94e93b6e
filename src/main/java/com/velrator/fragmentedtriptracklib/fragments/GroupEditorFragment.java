/*
 * Edits the list of follower email addresses, loaded from the follower table and shown in a
 * drag-and-drop list that can be reordered, swiped away, edited or deleted after confirmation. New
 * addresses come from the text editor, which offers live phone-book suggestions, or from a picked
 * contact; a contact with several addresses opens a multi-select dialog whose choices arrive
 * through onSelected. Every list change goes through notifyDataSetChanged, which marks the data as
 * changed and rebuilds the options menu so a cancel action appears. "Done" adds any valid typed
 * address, then persistList rewrites the table in list order, reloads the app's follower group,
 * tells the host activity and finishes it.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapListener;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapReq;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapTask;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.LookupContactListener;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.LookupContactsAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.LookupContactsReq;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.PhonebookContact;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.contact.MonoEmailContact;
import com.velrator.fragmentedtriptracklib.customviews.ContactItemListAdapter;
import com.velrator.fragmentedtriptracklib.customviews.FollowerListItemAdapter;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleMultiSelectDialog;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.fragmentedtriptracklib.follower.Follower;
import com.velrator.fragmentedtriptracklib.interfaces.OnMultipleSelectDialogListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnUserDefinedListUpdate;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class GroupEditorFragment extends ListFragment implements OnMultipleSelectDialogListener, View.OnClickListener{

    /**
     * Request code passed to startActivityForResult for the contact picker and checked again in
     * onActivityResult.
     */
    protected static final int PICK_CONTACT = 1;
    private static final String SELECTED_FOLLOWER_POS = "selectedFollowerPos";
    private static final String SAVED_LIST = "savedList";
    private static final String SAVED_SELECTED = "savedSelected";
    private DragSortListView mListView;
    private Button mAddButton;
    private Button mPickButton;
    private AutoCompleteTextView mEmailEditor;
    /**
     * True while one contact lookup is in flight; liveLookup uses it to allow only one lookup at a
     * time.
     */
    private boolean mLookingUp = false;
    private OnUserDefinedListUpdate mOnGroupUpdate;
    /**
     * Set when the text changed during a running lookup, so the finished lookup starts another one
     * with the current text.
     */
    private boolean mNeedsToLookupAgain = false;
    /**
     * Addresses and their checked states shown in the multi-select dialog, kept in fields and
     * saved in onSaveInstanceState so onEmailSelected can resolve the clicked index after
     * recreation.
     */
    private String[] mContactMultipleEmailList;
    private boolean[] selected;
    private FollowerListItemAdapter mDataAdapter = null;
    private ContactItemListAdapter mContactItemListAdapter = null;
    /**
     * Cleared when a suggestion is chosen so the setText that follows does not start a new lookup;
     * onTextChanged sets it back to true after each change.
     */
    protected boolean mLookup = true;
    private ArrayList<Follower> mFollowers;
    /**
     * Position picked for deletion while the confirmation dialog is open, -1 when none;
     * deleteSelectedFollower consumes it.
     */
    private int mFollowerToDeletePosition = -1;
    private TripTrackApp mApp;
    private static final int OPTION_DELETE = 1;
    private static final int OPTION_EDIT = 2;
    /**
     * Drives which menu onCreateOptionsMenu inflates and whether persistList writes anything.
     */
    private boolean mHasDataChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_group_editor, container, false);

        // Retaining the instance keeps mFollowers across recreation, which is why
        // onActivityCreated reloads from the database only when it is null.
        setRetainInstance(true);

        mAddButton = (Button) rootView.findViewById(R.id.follower_add_contact);
        // Starts disabled; onTextChanged enables it only while the text is a valid email address.
        mAddButton.setEnabled(false);
        mAddButton.setOnClickListener(this);

        mPickButton = (Button) rootView.findViewById(R.id.follower_pick_contact);
        mPickButton.setOnClickListener(this);

        mEmailEditor = (AutoCompleteTextView) rootView.findViewById(R.id.followerAddressEditor);
        mEmailEditor.clearFocus();
        // Suggestions open only once the text reaches Const.MIN_LENGTH_BEFORE_CONTACT_LOOKUP
        // characters, the same length liveLookup requires.
        mEmailEditor.setThreshold(Const.MIN_LENGTH_BEFORE_CONTACT_LOOKUP);
        mEmailEditor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MonoEmailContact selection = (MonoEmailContact) parent.getItemAtPosition(position);
                mLookup = false;
                // Removing the adapter stops the suggestion list from reopening for the address
                // just chosen.
                mEmailEditor.setAdapter(null);
                mEmailEditor.setText(selection.getEmail());
            }
        });

        mEmailEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence email, int start, int before, int count) {
                Log.d("triptrack", "email being edited is:"+email);
                // Skipped once after a suggestion is picked, since mLookup was cleared for that
                // programmatic setText.
                if (mLookup) {
                    liveLookup(mApp, email.toString());
                }
                mLookup = true;
                if (email != null && isEmailValid(email)) {
                    mAddButton.setEnabled(true);

                } else {
                    mAddButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mListView = (DragSortListView) rootView.findViewById(android.R.id.list);
        setHasOptionsMenu(true);
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cancel action is offered only once something has changed; notifyDataSetChanged
        // invalidates the menu so this runs again.
        if (mHasDataChanged) {
            inflater.inflate(R.menu.group_editor_done_cancel, menu);
        } else {
            inflater.inflate(R.menu.group_editor_done, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        if (item.getItemId() == R.id.action_done) {
            // Any valid address still typed in the editor is added before saving, so it is not
            // lost on "Done".
            addFromEditor();
            persistList();
            // Cleared after persisting, then the activity is finished.
            mHasDataChanged = false;
            getActivity().finish();
        } else if (item.getItemId() == R.id.action_cancel) {
            // Cancelling is left to the host activity through the OnUserDefinedListUpdate
            // callback.
            mOnGroupUpdate.onIgnoreRequested();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = (TripTrackApp) getActivity().getApplicationContext();
        mContactItemListAdapter = new ContactItemListAdapter(getActivity(), null, null);
        mEmailEditor.setAdapter(mContactItemListAdapter);
        // Restores the multi-select dialog state and pending delete position saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mContactMultipleEmailList = savedInstanceState.getStringArray(SAVED_LIST);
            selected = savedInstanceState.getBooleanArray(SAVED_SELECTED);
            mFollowerToDeletePosition = savedInstanceState.getInt(SELECTED_FOLLOWER_POS);
        }
        // The database is read only on first creation; a retained instance already holds its
        // edited mFollowers and keeps them.
        ArrayList<DbFollower> dbList = mFollowers == null ? DbFollowerDAO.getAll() : null;
        if (mFollowers == null) {
            mFollowers = new ArrayList<Follower>();
        }
        if (dbList != null && dbList.size() > 0) {
            String eMail;
            for (DbFollower dbItem: dbList) {
                eMail = dbItem.getEmail();
                // Each follower is built with the bitmap the app's follower store already holds
                // for that address.
                mFollowers.add(new Follower(mApp, eMail, mApp.getFollowers().getBitmaps().get(eMail)));
            }
        }
        // The host activity must implement OnUserDefinedListUpdate, or this cast throws.
        mOnGroupUpdate = (OnUserDefinedListUpdate) getActivity();
        displayListView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.trips_context_menu_title);
        menu.add(0, OPTION_DELETE, 0, R.string.triptrack_group_editor_remove_follower);
        menu.add(0, OPTION_EDIT, 0, R.string.triptrack_group_editor_edit_follower);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The arrays may be null if no multi-select dialog was opened.
        outState.putStringArray(SAVED_LIST,  mContactMultipleEmailList);
        outState.putBooleanArray(SAVED_SELECTED, selected);
        outState.putInt(SELECTED_FOLLOWER_POS, mFollowerToDeletePosition);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;

        switch (item.getItemId()) {
            case OPTION_DELETE:
                // Both options act on the list position the context menu was opened for.
                deleteFollowerConf(pos);
                break;
            case OPTION_EDIT:
                editFollower(pos);
                break;
            default:
                break;
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void displayListView() {
        try {
            mDataAdapter = new FollowerListItemAdapter(getActivity(), mFollowers);
            mListView.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moving to the same place is ignored; otherwise the item is removed and
                    // reinserted at the target, e.g. from 0 to 2 puts the first follower third.
                    if (from != to) {
                        Follower item = mDataAdapter.getItem(from);
                        mDataAdapter.remove(item);
                        mDataAdapter.insert(item, to);
                        notifyDataSetChanged();
                    }
                }
            });
            // Called when a row is swiped or flung away, since removal is enabled on the
            // controller.
            mListView.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    mDataAdapter.remove(mDataAdapter.getItem(which));
                    notifyDataSetChanged();
                }
            });
            DragSortController controller = new DragSortController(mListView);
            // Dragging starts only from the reorder handle inside each row.
            controller.setDragHandleId(R.id.ic_reorder_black_36dp);
            controller.setRemoveEnabled(true);
            controller.setSortEnabled(true);
            controller.setDragInitMode(DragSortController.ON_DRAG);
            mListView.setFloatViewManager(controller);
            mListView.setOnTouchListener(controller);
            mListView.setDragEnabled(true);

            mDataAdapter.setOnItemButtonClick(new FollowerListItemAdapter.OnItemButtonClick() {
                @Override
                public void onDelete(int pos) {
                    deleteFollowerConf(pos);
                }

                @Override
                public void onEdit(int pos) {
                    // Editing moves the address back into the editor and removes it from the list,
                    // so saving it again reinserts it at the top.
                    Follower f = mFollowers.get(pos);
                    mEmailEditor.setText(f.getEmailAddress());
                    mDataAdapter.remove(f);
                    notifyDataSetChanged();

                }
            });
          mListView.setAdapter(mDataAdapter);
            mListView.setTextFilterEnabled(true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View listView, int position, long id) {
                    }
            });

            // Long-pressing a row opens the delete and edit context menu built in
            // onCreateContextMenu.
            registerForContextMenu(mListView);
        } catch (Exception e) {
            Log.d("triptrack", "Follower list pb");
        }
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }



    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                ContentResolver cr = getActivity().getContentResolver();
                // Each contact row's ID is used to query that contact's email rows.
                Cursor cursor =  cr.query(contactData, null, null, null, null);
                Vector<String> emailList = new Vector<String>();
                String contactName = null;
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (emails.moveToNext()) {
                        String strEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)).toLowerCase(Locale.US);
                        if (!emailList.contains(strEmail)) {
                            emailList.add(strEmail);
                        }
                    }
                    emails.close();
                }
                cursor.close();

                // A blank or missing display name is replaced by a localized "unknown contact"
                // title for the dialog.
                if (contactName == null || contactName.length() == 0) {
                    contactName = getActivity().getString(R.string.triptrack_group_editor_unknown_contact);
                }
                // One address is added straight away, replacing any existing entry and moving it
                // to the top; several open a selection dialog; none does nothing.
                if (emailList.size() == 1) {
                    String candidate = emailList.get(0).toLowerCase(Locale.US);
                    int idx = indexOfFollower(candidate);
                    if (idx >= 0) {
                        mDataAdapter.remove(mFollowers.get(idx));
                    }
                    Follower f = new Follower(mApp, candidate, null);
                    mDataAdapter.insert(f, 0);
                    notifyDataSetChanged();
                    searchImageForEmail(candidate);
                } else if (emailList.size() > 1) {
                    showEmailSelectorDialog(getActivity(), contactName, emailList);
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void showEmailSelectorDialog(Context ctx, String contactName, Vector<String> emails) {
        String title = getActivity().getString(R.string.triptrack_group_editor_contact_select_emails, contactName);
        // Addresses already in the list start checked, e.g. a contact with three addresses, one
        // already followed, opens with one box ticked.
        mContactMultipleEmailList = emails.toArray(new String[emails.size()]);
        selected = new boolean[emails.size()];
        int i = 0;
        for (String s: emails) {
            if (indexOfFollower(s) >= 0) {
                selected[i] = true;
            }
            i++;
        }
        SimpleMultiSelectDialog.doOpenMultipleSelectDialog(getActivity(), DialogAction.MULTIPLE_EMAIL_VIP_SELECTION, title, -1, -1,
                -1, R.string.triptrack_validate, mContactMultipleEmailList, selected);
    }

    private void deleteFollowerConf(int pos) {
        // The position is stored before the dialog opens; deleteSelectedFollower applies it once
        // the deletion is confirmed.
        mFollowerToDeletePosition = pos;
        SimpleDialog.doOpenSimpleDialog(getActivity(), DialogAction.DELETE_FOLLOWER, R.string.triptrack_group_editor_remove_follower,
                R.string.triptrack_group_editor_remove_follower_msg, R.string.triptrack_yes,
                R.string.triptrack_no);
    }

    /**
     * Removes the entry directly from mFollowers and refreshes, putting its address in the editor
     * for correction.
     */
    private void editFollower(int pos) {
        mEmailEditor.setText(mFollowers.get(pos).getEmailAddress());
        mFollowers.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Inputs shorter than the threshold start nothing; a longer one either starts a lookup or, if
     * one is running, flags a rerun.
     */
    private void liveLookup(final Context ctx, String input) {
        if (input.length() >= Const.MIN_LENGTH_BEFORE_CONTACT_LOOKUP) {
            if (mLookingUp) {
                // postpone
                mNeedsToLookupAgain = true;
            } else {
                mLookingUp = true;
                mNeedsToLookupAgain = false;
                new LookupContactsAsyncTask().execute(
                        new LookupContactsReq(ctx,  input, new LookupContactListener() {

                            @Override
                            public void onSuccess(String title, Vector<PhonebookContact> contacts) {
                                mLookingUp = false;
                                if (contacts.size() > 0) {
                                    Vector<MonoEmailContact> emailContacts = new Vector<MonoEmailContact>();

                                    // Each contact is flattened into one entry per address, e.g. a
                                    // contact with two emails yields entries for index 0 and 1.
                                    for (PhonebookContact c : contacts) {
                                        String s = c.getDisplayName();
                                        Vector<String> emails = c.getEmails();
                                        int n = emails.size();
                                        for (int i = 0; i < n; i++) {
                                            Log.e("triptrack", "Found " + s + " (email=" + emails.get(i) + ")");
                                            emailContacts.add(new MonoEmailContact(c, i));
                                        }
                                    }
                                    mContactItemListAdapter = new ContactItemListAdapter(getActivity(), title,
                                            emailContacts);
                                    mEmailEditor.setAdapter(mContactItemListAdapter);
                                    mEmailEditor.showDropDown();
                                } else {
                                    Log.e("triptrack", "NO USER MATCH FOUND!!");
                                    mEmailEditor.setAdapter(null);
                                }
                                // A change typed while this lookup ran is handled now, using the
                                // editor's current text.
                                if (mNeedsToLookupAgain) {
                                    String s = mEmailEditor.getEditableText().toString();
                                    liveLookup(mApp, s);
                                }
                            }

                            @Override
                            public void onFailure() {
                                Log.e("triptrack", "NO USER MATCH FOUND!!");
                                mLookingUp = false;
                                if (mNeedsToLookupAgain) {
                                    // After a failure the pending rerun uses the lower-cased text.
                                    String s = mEmailEditor.getEditableText().toString().toLowerCase(Locale.US);
                                    liveLookup(mApp, s);
                                }
                            }
                        }));
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void onEmailSelected(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            // Checking an address adds it at the top, or moves it there if it is already present;
            // only a newly added one triggers an image search.
            String candidate = mContactMultipleEmailList[which].toLowerCase();
            int idx = indexOfFollower(candidate);
            if (idx < 0) {
                mDataAdapter.insert(new Follower(mApp, candidate, null), 0);
                searchImageForEmail(candidate);
            } else {
                mDataAdapter.remove(mFollowers.get(idx));
                mDataAdapter.insert(new Follower(mApp, candidate, null), 0);

            }
            mEmailEditor.setText(null);
            notifyDataSetChanged();
        } else {
            int idx = indexOfFollower(mContactMultipleEmailList[which].toLowerCase());
            if (idx >= 0) {
                mDataAdapter.remove(mFollowers.get(idx));
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Expects a position set by deleteFollowerConf; afterward the stored position is reset to -1.
     */
    public void deleteSelectedFollower() {
        mFollowers.remove(mFollowerToDeletePosition);
        notifyDataSetChanged();
        mFollowerToDeletePosition = -1;
    }

    /**
     * Case-sensitive exact match returning the first index or -1, so callers lower-case addresses
     * before looking them up.
     */
    private int indexOfFollower(String email) {
        int idx = -1;

        if (mFollowers != null) {
            int n = mFollowers.size();
            for (int i = 0; i < n; i++) {
                if (mFollowers.get(i).getEmailAddress().equals(email)) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    /**
     * Every list change goes through here so the change flag and the options menu stay in step
     * with the adapter.
     */
    private void notifyDataSetChanged() {
        mDataAdapter.notifyDataSetChanged();
        mHasDataChanged = true;
        getActivity().invalidateOptionsMenu();
    }

    public boolean hasDataChanged() {
        return mHasDataChanged;
    }

    /**
     * Does nothing unless the list changed; otherwise the table is cleared and rewritten in list
     * order, the app's follower group is reloaded and the host activity, which must be a
     * TriptrackActivity, is told.
     */
    public void persistList() {
        if (mHasDataChanged) {
            DbFollowerDAO.deleteAll();
            DbFollowerDAO.persistAll(mFollowers);
            mApp.getFollowers().loadFollowerGroup();
            TriptrackActivity tta = (TriptrackActivity) getActivity();
            tta.notifyVipListChanged();
        }
    }

    @Override
    public void onSelected(DialogInterface dialog, int which, boolean isChecked) {
        onEmailSelected(dialog, which, isChecked);
    }

    /**
     * Empty or invalid text is ignored; a valid address is lower-cased, moved or added to the top,
     * and the editor is cleared.
     */
    private void addFromEditor() {
        Editable e = mEmailEditor.getEditableText();
        if (e != null && e.length() > 0) {
            String email = e.toString().toLowerCase(Locale.US);
            if (isEmailValid(email)) {
                int idx = indexOfFollower(email);
                if (idx >= 0) {
                    mDataAdapter.remove(mFollowers.get(idx));
                }
                Follower f = new Follower(mApp, email, null);
                mDataAdapter.insert(f, 0);
                notifyDataSetChanged();
                mEmailEditor.setText(null);
                searchImageForEmail(email);
            }
        }
    }

    /**
     * Runs in the background; any bitmaps found are stored in the app's follower store by address
     * and the list is refreshed to show them.
     */
    private void searchImageForEmail(String email) {
        ContactBitmapReq req = new ContactBitmapReq(getActivity(), email, new ContactBitmapListener() {

            @Override
            public void onBitmapResult(HashMap<String, Bitmap> contactBitmaps) {
                if (contactBitmaps != null && contactBitmaps.size() > 0) {
                    Set<String> emails =contactBitmaps.keySet();
                    for (String e: emails) {
                        mApp.getFollowers().put(e, contactBitmaps.get(e));
                    }
                    notifyDataSetChanged();
                }
            }
        });
        new ContactBitmapTask().execute(req);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.follower_add_contact) {
            addFromEditor();
        } else if (viewId == R.id.follower_pick_contact) {
            try {
                // Opens the system contact picker; the chosen contact comes back in
                // onActivityResult under PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
