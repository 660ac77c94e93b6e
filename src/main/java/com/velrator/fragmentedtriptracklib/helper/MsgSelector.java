/*
 * Builds a single-choice dialog of stored messages and reports the user's pick through
 * OnMsgSelected. Choosing a listed message and pressing the positive button reloads that message
 * by id, increments its usage, saves it and passes its text on. The neutral button opens a second
 * dialog for typing a custom message. That message can be sent (onMsgSelected) or stored and sent
 * (onMsgAddedSend). The positive and neutral buttons of both dialogs get their real handlers in an
 * OnShowListener, because a handler set through the builder closes the dialog after every press.
 * Cancel and the custom-message buttons call the listener directly, so setOnMsgSelected must be
 * called before show.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;

import java.util.ArrayList;

public class MsgSelector 
{
    private Context mContext;
    /**
     * -1 means no row chosen yet; otherwise it holds the index of the last tapped row.
     */
    protected int mSelectedMsgIdx = -1;
    private ArrayList<DbMessage> mAllMessages;
    private AlertDialog          mAlert;
    private OnMsgSelected            mOnMsgSelected;

    public MsgSelector(Context context)
    {
        mContext = context;
        Log.i("triptrack", "show Dialog msg selector");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.triptrack_selectmsg);
        
        // The messages are loaded once, at construction. choiceList keeps their order, so a row
        // index is also an index into mAllMessages, which the positive handler relies on.
        mAllMessages = DbMessageDAO.getAll();
        String[] choiceList = new String[mAllMessages.size()];
        int index = 0;
        for (DbMessage m : mAllMessages)
        {
            choiceList[index++] = m.getMessage(context);
        }
        // Passing -1 starts the list with no row checked.
        int selected = -1; // does not select
        builder.setSingleChoiceItems(choiceList, selected,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mSelectedMsgIdx = which;
                    }
                });
        // This empty handler only creates the button. Its real handler is attached in onShow, so
        // that pressing it without a selection does not close the dialog.
        builder.setPositiveButton(R.string.triptrack_follower_picker_select,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // click is dealt with in OnShowListener at the end of setup of dialog
                    }
                });

        builder.setNegativeButton(R.string.triptrack_follower_picker_cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel keeps the builder's behaviour, so the dialog closes after this
                        // callback runs.
                        mOnMsgSelected.onMsgCanceled(dialog);
                    }
                });

        
        builder.setNeutralButton(R.string.triptrack_follower_picker_new_custom,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // click is dealt with in OnShowListener at the end of setup of dialog
                    }
                });
        
        mAlert = builder.create();            

        // The buttons exist only once the dialog is shown, so their handlers are replaced here
        // rather than right after create.
        mAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button bSendMessage = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                bSendMessage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Pressing Select with no row chosen shows a toast and leaves the dialog
                        // open.
                        if (mSelectedMsgIdx == -1)
                        {
                            // nothing selected
                            Toast.makeText(mContext, R.string.triptrack_no_selection, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if (mOnMsgSelected != null)
                            {
                                // Reads the stored row by id instead of using the copy loaded at
                                // construction, so the usage count grows from the saved value.
                                // This handler does not dismiss mAlert; the listener receives
                                // mAlert and can close it.
                                DbMessage message = DbMessageDAO.getById(mAllMessages.get(mSelectedMsgIdx).getId());
                                message.incrementUsage();
                                DbMessageDAO.insertOrUpdate(message);
                                mOnMsgSelected.onMsgSelected(mAlert, message.getMessage(mContext));
                            }
                        }
                    }
                });
                
                Button bCustomMessage = mAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
                bCustomMessage.setOnClickListener(new View.OnClickListener()
                {
                    @Override                    
                    public void onClick(View view)
                    {
                        
                        // A new input dialog is built on every press; its only content is this
                        // text field.
                        final EditText input = new EditText(mContext);
                        input.setHint(R.string.triptrack_follower_picker_new_custom_hint);
                        // All three builder handlers are empty. The negative button is never
                        // replaced in onShow, so it just closes this custom dialog and leaves the
                        // selector open.
                        final AlertDialog ad = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.triptrack_follower_picker_new_custom_title)
                            .setView(input)
                            .setPositiveButton(R.string.triptrack_follower_picker_new_custom_store_send, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        
                                                    } // see setOnShowListener/getButton
                                                })
                             .setNegativeButton(R.string.triptrack_follower_picker_cancel, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        
                                                    } // see setOnShowListener/getButton
                                                })
                            .setNeutralButton(R.string.triptrack_follower_picker_new_custom_send, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        
                                                    } // see setOnShowListener/getButton
                                                }).create();
                                
                         ad.setOnShowListener(new DialogInterface.OnShowListener()
                         {
                             @Override
                             public void onShow(DialogInterface dialog)
                             {
                                 Button bStoreSend = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                                 bStoreSend.setOnClickListener(new View.OnClickListener()
                                 {
                                    public void onClick(View view)
                                    {
                                        String msg = input.getText().toString();
                                        // Empty text shows a toast and keeps both dialogs open.
                                        if (msg != null && msg.length()>0)
                                        {
                                            // Only the selector dialog is closed here. The custom
                                            // dialog stays open and is passed to the listener,
                                            // which decides whether to close it.
                                            mAlert.dismiss();
                                            mOnMsgSelected.onMsgAddedSend(ad, msg);
                                        }
                                        else
                                        {
                                            Toast.makeText(mContext, R.string.triptrack_follower_picker_new_custom_empty, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                 });
                                   
                                   
                                   
                                 Button bSend = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
                                 bSend.setOnClickListener(new View.OnClickListener()
                                 {
                                     public void onClick(View view)
                                     {
                                        String msg = input.getText().toString();
                                        if (msg != null && msg.length()>0)
                                        {
                                            mAlert.dismiss();
                                            // Differs from the store-and-send button only in
                                            // calling onMsgSelected instead of onMsgAddedSend.
                                            mOnMsgSelected.onMsgSelected(ad, msg);
                                        }
                                        else
                                        {
                                            Toast.makeText(mContext, R.string.triptrack_follower_picker_new_custom_empty, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                 });
                             }
                         });

                         ad.show();
                    }
                });
            }
        });
    }
    
    /**
     * The constructor only builds the dialog; nothing appears until this is called.
     */
    public void show()
    {
        mAlert.show();
    }
    
    
    /**
     * onMsgSelected receives mAlert for a listed message and the custom dialog for typed text;
     * onMsgAddedSend always receives the custom dialog.
     */
    public interface OnMsgSelected
    {
        void onMsgSelected      (DialogInterface dialog, String msg);
        void onMsgCanceled(DialogInterface dialog);
        void onMsgAddedSend     (DialogInterface dialog, String msg);
    }

    public OnMsgSelected getOnMsgSelected()
    {
        return mOnMsgSelected;
    }

    public void setOnMsgSelected(OnMsgSelected onMsgSelected)
    {
        this.mOnMsgSelected = onMsgSelected;
    }
    
    
    
    
}
