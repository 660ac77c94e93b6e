/*
 * Shows a newly arrived inbox message in an InboxMessageViewerDialog, or postpones it while the
 * activity is paused. The context must be a TriptrackActivity. When that activity is paused, the
 * message is queued as an ActionOnResume whose callback calls this method again once the activity
 * is no longer paused. When the activity is active, the dialog is shown through the support
 * fragment manager.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.dialogfragments.InboxMessageViewerDialog;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;

public class NotifyInboxChanged
{
    
    private static final String TAG = "NotifyInboxChangedDialog";

    
    
    public static void buildNewInboxMessageNotification(final Context context, ClientInboxMessage cim)
    {
        // This cast throws for any context that is not a TriptrackActivity; only the later cast to
        // FragmentActivity is caught.
        final TriptrackActivity activity = (TriptrackActivity) context;
        if (activity.mIsPaused)
        {
            // The message travels inside the ActionOnResume and comes back as the callback's
            // object argument.
            activity.addActionOnResume(new ActionOnResume(cim,
            new ActionOnResume.ActionOnResumeCallback()
            {
                @Override
                public boolean doAction(Object object)
                {
                    // Returns false without doing anything while the activity is still paused.
                    // Returns true once the message has been passed back through this method.
                    if (!activity.mIsPaused)
                    {
                        buildNewInboxMessageNotification(context, (ClientInboxMessage) object);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }));
        }
        else
        {
            try
            {
                // notice: this works only if activity is an instance of FragmentActivity. If it is
                // a simple android.app.Activity it will throw an Exception.
                FragmentActivity fa = (FragmentActivity) context;
                FragmentManager fm = fa.getSupportFragmentManager();
                DialogFragment df = InboxMessageViewerDialog.newInstance(cim);
                // The dialog is added under InboxMessageViewerDialog.TAG, so the fragment manager
                // can find it again by that tag.
                df.show(fm, InboxMessageViewerDialog.TAG);
            }
            catch (ClassCastException e)
            {
                Log.d(TAG, "Can't get the fragment manager with this");
            }
        }
    }


}
