/*
 * Response returned when followers are assigned to a trip. It carries a status (a missing pseudo,
 * or OK) and an optional list of assigned followers that is built up through addFollower.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AssignFollowersResponse {

	public enum Status {
		ERROR_NO_PSEUDO, OK
	}

	@Expose
	private Status status;

	@Expose
	private ArrayList<AssignedFollower> followers;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public ArrayList<AssignedFollower> getFollowers() {
		return followers;
	}

	public void setFollowers(ArrayList<AssignedFollower> followers) {
		this.followers = followers;
	}
	
	/**
	 * The list stays null until the first follower is added, so getFollowers returns null, not an
	 * empty list, when nobody was assigned.
	 */
	public void addFollower(AssignedFollower assignedFollower) {
		if (followers == null) {
			followers = new ArrayList<AssignedFollower>();
		}
		followers.add(assignedFollower);
	}

}
