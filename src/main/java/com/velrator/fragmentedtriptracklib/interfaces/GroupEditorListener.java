/*
 * Reports a modified FollowerGroup, returns the current group, and removes one address string from
 * the followers.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.follower.FollowerGroup;

public interface GroupEditorListener {
    public void followerGroupModified(FollowerGroup selectedGroup);
    public FollowerGroup getFollowers();
    void removeAddressFromFollowers (String address);
}
