/*
 * Shows one inbox message in an alert dialog. The static opener builds the fragment with the
 * message serialized into its arguments and shows it through the activity's support fragment
 * manager. onCreateDialog reads the message back, takes the host activity as listener, fills the
 * date, sender and text views, and shows one of two speech buttons depending on user settings. OK
 * and Reply notify the listener; Reply then starts PostMessageActivity, and cancelling notifies it
 * as well.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.PostMessageActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.interfaces.OnInboxMessageDialogListener;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.InboxMessage;

@SuppressLint("InflateParams")
public class InboxMessageViewerDialog extends DialogFragment {

	public static final String TAG = InboxMessageViewerDialog.class.getCanonicalName();

	/**
	 * These belong to this instance. onCreateDialog sets them to the views and Activity of this
	 * dialog.
	 */
	private Context mContext;
    private TextView mDateText, mSenderText, mMessage;
    private OnInboxMessageDialogListener onDialogListener;
    private ImageButton mTtsButtonEnabled, mTtsButtonDisabled;
	
	/**
	 * The key "inboxMessage" must match the one read in onCreateDialog, which has no fallback if
	 * it is missing.
	 */
	public static InboxMessageViewerDialog newInstance(InboxMessage msg) {
		InboxMessageViewerDialog frag = new InboxMessageViewerDialog();
		Bundle args = new Bundle();
		args.putSerializable("inboxMessage", msg);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Over ride Cancel to handle close
	 *
	 * @param dialog
	 *            The dialog for cancellation
	 *
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// onDialogListener is only set in onCreateDialog, so it may still be null here.
		if(onDialogListener!=null)
			onDialogListener.onCancel();
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // Only fragments made through newInstance carry arguments; a bare constructor leaves
	    // getArguments() null and this line throws.
	    final InboxMessage selectedMsg = (InboxMessage) getArguments().getSerializable("inboxMessage");

		// Use the Builder class for convenient dialog construction
		Context context = getActivity();
        // Unchecked cast: the host activity must be a TriptrackActivity, or building the dialog
        // throws ClassCastException.
        onDialogListener =  ((TriptrackActivity)context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // A null parent is passed because the AlertDialog supplies the container; the class-level
        // SuppressLint covers this warning.
        View dialoglayout = inflater.inflate(R.layout.inbox_message_dialog, null);
        // The application object must be TripTrackApp; it supplies settings, date formatting and
        // sender display names.
        TripTrackApp app = (TripTrackApp)context.getApplicationContext();

        mContext = context;
        // link the TextViews in the dialog with these
        mDateText = (TextView) dialoglayout.findViewById(R.id.inbox_msg_datetime_value);
        mSenderText = (TextView) dialoglayout.findViewById(R.id.inbox_msg_sender_value);
        mMessage = (TextView) dialoglayout.findViewById(R.id.inbox_msg_msg_value);
        mTtsButtonEnabled = (ImageButton) dialoglayout.findViewById(R.id.buttonTtsEnabled);
        mTtsButtonDisabled = (ImageButton) dialoglayout.findViewById(R.id.buttonTtsDisabled);

        mTtsButtonEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogListener.onPlayAgain();
            }
        });

        mTtsButtonDisabled.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses mContext, stored earlier, because the click runs after onCreateDialog has
                // returned.
                Toast.makeText(mContext,R.string.tts_disabled,Toast.LENGTH_SHORT).show();
            }
        });

        // Speech counts as on only when both audio and TTS settings are on, and exactly one button
        // is visible. Example: audio on, TTS off gives false, so the disabled button shows and
        // tapping it only toasts.
        boolean ttsEnabled =
                app.getUserSettings().isAudioEnable()
                && app.getUserSettings().isPlayTts();
        mTtsButtonEnabled.setVisibility(ttsEnabled ? View.VISIBLE : View.GONE);
        mTtsButtonDisabled.setVisibility(ttsEnabled ? View.GONE : View.VISIBLE);

        // Date and time both come from the one post time and fill the posted string in that order.
        String time = DateTimeUtils.getFormattedTime(app, selectedMsg.getPostTime());
        String date = DateTimeUtils.getFormattedDate(app, selectedMsg.getPostTime());
        mDateText.setText(context.getString(R.string.triptrack_inbox_msg_details_posted, date, time));
        // populate the dialog with our message details
        mSenderText.setText(context.getString(R.string.triptrack_inbox_msg_details_from, app.getPersonDisplayName(selectedMsg.getSender())));
		mMessage.setText(selectedMsg.getMessage());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.triptrack_inbox_msg_details_title)
				.setCancelable(true).setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.triptrack_ok,
						new DialogInterface.OnClickListener() {
							// The listener hears onPositive before the dialog is dismissed.
							public void onClick(DialogInterface dialog, int id) {

                                if(onDialogListener!=null){
                                    onDialogListener.onPositive();
                                }
								dialog.dismiss();
							}
						})
						.setNeutralButton(R.string.triptrack_inbox_reply, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(onDialogListener!=null)
                                    onDialogListener.onNeutral();

                                // Reply starts PostMessageActivity with no extras, so the selected
                                // message is not passed on.
                                selectdMsg();
                                dialog.dismiss();
                            }
                        })
						.setView(dialoglayout);


        // onCreated runs before builder.create(), so the dialog does not exist yet when the
        // listener is told.
        if(onDialogListener!=null)
            onDialogListener.onCreated(selectedMsg);

		return builder.create();
	}

	protected void selectdMsg() {
        Intent i = new Intent(mContext, PostMessageActivity.class);
        mContext.startActivity(i);
    }

	/**
	 * The context must be a FragmentActivity, or the cast throws before anything is shown.
	 */
	public static void doOpenInboxMessageViewerDialog(Context context, InboxMessage msg) {
		FragmentActivity fa = (FragmentActivity)context;
        FragmentManager fm= fa.getSupportFragmentManager();
        DialogFragment df = InboxMessageViewerDialog.newInstance(msg);
        df.show(fm, TAG);
	}
	

}
