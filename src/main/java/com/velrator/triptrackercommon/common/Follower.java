package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * A follower of a trip. Both times are epoch milliseconds and stay null until they happen.
 */
public class Follower {

	@Expose
	private String email;

	@Expose
	private Long timeofcontacted;

	@Expose
	private Long timeoffollow;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Long getTimeofcontacted() {
		return timeofcontacted;
	}

	public void setTimeofcontacted(Long timeofcontacted) {
		this.timeofcontacted = timeofcontacted;
	}

	public Long getTimeoffollow() {
		return timeoffollow;
	}

	public void setTimeoffollow(Long timeoffollow) {
		this.timeoffollow = timeoffollow;
	}
}
