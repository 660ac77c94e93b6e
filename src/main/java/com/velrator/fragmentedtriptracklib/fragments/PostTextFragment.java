/*
 * Edits the free text of a post and forwards every change to the host activity, which must
 * implement PostTextListener. An add button saves the current text as a predefined message through
 * DbMessageDAO and tells the activity the message list changed. That button is dimmed and disabled
 * while the text is blank, and after a save until the text is edited again. A selector dialog lets
 * the user pick or add a predefined message, which is spliced into the editor at the cursor.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.helper.MsgSelector;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;

public class PostTextFragment extends Fragment {

    private EditText mEditText;
    private ImageView mAddToPrefdefined;
    private ImageView mQuickTextLauncher;
    private PostTextListener mPostTextListener;

    /**
     * Stops the same text from being saved twice; any edit clears it in the TextWatcher.
     */
    private boolean mAlreadyAdded = false;

    public interface PostTextListener {
        void onTextChange(String textPostFreeText);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_post_text, container, false);
        mEditText = (EditText) rootView.findViewById(R.id.freetext);
        mAddToPrefdefined = (ImageView) rootView.findViewById(R.id.add_to_predefined);
        mQuickTextLauncher = (ImageView) rootView.findViewById(R.id.open_prefed_msg);

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change forwards the full text and re-arms the add button: the icon is
                // reset, availability is re-derived from blankness, and the saved flag is cleared.
                mPostTextListener.onTextChange(s.toString());
                mAddToPrefdefined.setImageResource(R.drawable.ic_is_predefined_unset);
                syncView();
                mAlreadyAdded = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        mQuickTextLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcheMessageSelector();
            }
        });

        mAddToPrefdefined.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!mAlreadyAdded) {
                    String msg = mEditText.getText().toString();
                    // Saves the current text with the same constructor arguments used for messages
                    // added from the selector.
                    DbMessage dbMessage = new DbMessage(false, msg, 0, 1);
                    // insert
                    DbMessageDAO.insertOrUpdate(dbMessage);
                    // notify
                    TriptrackActivity tta = (TriptrackActivity)getActivity();
                    // Tells the activity that the stored messages changed.
                    tta.notifyMessageListChanged();
                    // do not allow repeat click
                    mAddToPrefdefined.setImageResource(R.drawable.ic_is_predefined_set);
                    mAlreadyAdded = true;
                    // Disabling the button, together with mAlreadyAdded, blocks a second insert
                    // until the text changes.
                    addToPredefinedAvailable(false);
                    Toast.makeText(getActivity(), R.string.triptrack_added_to_predefined_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails with ClassCastException if the host activity does not implement
        // PostTextListener.
        mPostTextListener = (PostTextListener)getActivity();
        syncView();
    }

    private void syncView() {
        // Whitespace-only text counts as empty, so "   " leaves the add button dimmed and
        // disabled.
        if(mEditText.getText().toString().trim().length()==0) {
            addToPredefinedAvailable(false);
        } else {
            addToPredefinedAvailable(true);
        }
    }

    private static final float ALPHA_AVAILABLE = 1f;
    private static final float ALPHA_NOT_AVAILABLE = 0.5f;
    /**
     * Alpha gives the visual cue; setEnabled(false) is what actually stops clicks.
     */
    private void addToPredefinedAvailable(boolean isAvailable) {
        if(isAvailable) {
            mAddToPrefdefined.setAlpha(ALPHA_AVAILABLE);
            mAddToPrefdefined.setEnabled(true);
        } else {
            mAddToPrefdefined.setAlpha(ALPHA_NOT_AVAILABLE);
            mAddToPrefdefined.setEnabled(false);
        }
    }

    /**
     * Builds a new selector on each tap. Picking a message only inserts it at the cursor. Adding
     * one also stores it and notifies the activity, as the add button does.
     */
    private void launcheMessageSelector() {
        final MsgSelector msgSelector = new MsgSelector(getActivity());
        msgSelector.setOnMsgSelected(new MsgSelector.OnMsgSelected() {

            @Override
            public void onMsgSelected(DialogInterface dialog, String msg) {
                // set selected msg in editor
                setEditorTo(msg);
                // The dialog may be null, so it is dismissed only when present.
                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onMsgCanceled(DialogInterface dialog) {
            }

            @Override
            public void onMsgAddedSend(DialogInterface dialog, String msg) {
                // insert message
                DbMessage dbMessage = new DbMessage(false, msg, 0, 1);
                // insert or update
                DbMessageDAO.insertOrUpdate(dbMessage);
                // set editor to msg
                setEditorTo(msg);
                if(dialog != null) {
                    dialog.dismiss();
                }
                // notify change
                TriptrackActivity tta = (TriptrackActivity)getActivity();
                tta.notifyMessageListChanged();
            }
        });

        msgSelector.show();
    }

    /**
     * Replaces the current selection with msg and puts the cursor right after it. Example: "hello
     * world" with "world" selected (6 to 11) and msg "there" becomes "hello ", then "hello there",
     * with the cursor at 6+5=11.
     */
    protected void setEditorTo(String msg) {
        int pos = mEditText.getSelectionStart();
        int posEnd = mEditText.getSelectionEnd();
        // remove only the selected range, then insert msg in its place
        String text = mEditText.getText().toString();
        // setText and insert each trigger the TextWatcher above, which also resets the add button
        // state.
        mEditText.setText(text.substring(0, pos) + text.substring(posEnd));
        mEditText.getText().insert(pos, msg);
        mEditText.setSelection(pos + msg.length());
        mPostTextListener.onTextChange(mEditText.getText().toString());
    }
}
