/*
 * Pairs a follower with the outcome of emailing it: sent now, already sent earlier, or failed;
 * both fields stay null until set.
 */
package com.velrator.fragmentedtriptracklib.follower;

public class FollowerEmailStatus {

    public enum Status {
        SENT, ALREADY_SENT, ERROR
    }

    private Follower mFollower;
    private Status mStatus;

    public Follower getFollower() {
        return mFollower;
    }

    public void setFollower(Follower follower) {
        this.mFollower = follower;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

}
