/*
 * Holds one invited follower's email and the invite status; both fields carry Gson's @Expose, and
 * the empty constructor leaves them null.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * Outcome of inviting one follower to a trip.
 */
public class AssignedFollower {

	public enum Status {
		SENT, ALREADY_SENT, ERROR
	}

	@Expose
	private String email;

	@Expose
	private Status status;

	public AssignedFollower() {
	}

	public AssignedFollower(String email, Status status) {
		this.email = email;
		this.status = status;
	}

	public String getEmail() {
		return email;
	}

	public Status getStatus() {
		return status;
	}
}
