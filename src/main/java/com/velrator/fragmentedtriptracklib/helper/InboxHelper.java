/*
 * Posts a message in two forms that share one timestamp. It broadcasts an intent carrying the
 * text, type and flags, so that any registered receiver can handle it. It also builds and returns
 * an equivalent ClientInboxMessage, filled with the user's pseudo and the current trip's share
 * code. The same millisecond value serves as the post time and the client message id in both
 * forms, which lets them be matched.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.content.Intent;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.triptrackercommon.common.InboxMessage;

import java.util.Date;

public class InboxHelper
{

    public static ClientInboxMessage sendMessageToInbox(Context context, InboxMessage.Type messageType, String msg, boolean displayInInbox, boolean addToLogs)
    {
        Date now = new Date();
        long t        = now.getTime();
        
        // broadcast the message
        Intent intent = new Intent();
        intent.setAction("com.velrator.triptracker.IA_INBOX_POST_MESSAGE");
        intent.putExtra("message", msg);
        intent.putExtra("type", messageType.toString());
        // Both the broadcast and the local copy are marked read; the local copy is given no read
        // time.
        intent.putExtra("read", true);
        intent.putExtra("addToLogs", addToLogs);
        intent.putExtra("postTime", t);
        intent.putExtra("clientMessageId", t);
        context.sendBroadcast(intent);
        
        // and build the local inbox message
        TripTrackApp app = (TripTrackApp) context.getApplicationContext();
        InboxMessage im = new InboxMessage();
        String pseudo = app.getUser_2().getPseudo();
        if (pseudo == null)
        {
        	pseudo = "me";
        }
        im.setMessage(msg);
        im.setPostTime(t);
        im.setRead(true);
        im.setReadTime(null);
        im.setSender(pseudo);
        im.setShareCode(app.getTripData().getShareCode());
        im.setType(messageType.toString());
        return new ClientInboxMessage(im, Long.valueOf(t));
    }
}
