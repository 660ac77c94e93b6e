package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * How often a user picked a follower, and the follower's place in the user's list.
 */
public class FollowerUsage {

	@Expose
	private String email;

	@Expose
	private int usage;

	@Expose
	private int order;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
