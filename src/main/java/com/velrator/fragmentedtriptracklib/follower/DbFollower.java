/*
 * Holds one follower record keyed by email, with a list position (order) and a usage count. All
 * fields except lookupDone carry Gson's Expose annotation. The display name is looked up in the
 * phone book on first request and cached, falling back to the email itself.
 */
package com.velrator.fragmentedtriptracklib.follower;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.helper.PhonebookHelper;
import com.google.gson.annotations.Expose;

public class DbFollower {
    @Expose
    private int id;
    @Expose
    private int order;
    @Expose
    private String email;
    @Expose
    String displayName;
    @Expose
    private int usage;
    private boolean lookupDone = false;

    public DbFollower() {}

    public DbFollower(String email) { this.email = email; }

    public DbFollower(String email, int order, int usage) {
        this.email = email;
        this.order = order;
        this.usage = usage;
    }

    /**
     * Only the email is copied, so id, order and usage stay 0.
     */
    public DbFollower(com.velrator.triptrackercommon.common.Follower f) {
        setEmail(f.getEmail());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public void incrementUsage() {
        incrementUsage(1);
    }

    /**
     * Adds value to usage; a negative value lowers it.
     */
    public void incrementUsage(int value) {
        usage = usage + value;
    }

    // attempt a phone book lookup to get the name for the given email address, store the result & return it
    public String getDisplayName(Context context) {
        String result;
        if(displayName != null)
            result = displayName;
        else {
            // lookupDone limits the phone book query to one attempt, even when email is null and
            // displayName is still null after it; for an address with no contact, displayName
            // becomes the address itself.
            if(!lookupDone) {
                displayName = PhonebookHelper.emailLookup(context, email);
                if(displayName == null)
                    displayName = email;
                lookupDone = true;
            }
            result = displayName;
        }
        return result;
    }
}
