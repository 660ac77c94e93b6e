package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user as the server answers it on createUser. Besides the account, the answer to an account
 * action carries the action's outcome in actions, keyed by the action name.
 */
public class User {

	@Expose
	private String token;

	@Expose
	private String login;

	@Expose
	private String pseudo;

	@Expose
	private String email;

	@Expose
	private String avatarUrl;

	@Expose
	private boolean hasPassword;

	/**
	 * Previous login, in epoch milliseconds.
	 */
	@Expose
	private Long lastTime;

	/**
	 * NEW or UNKNOWN_USER for a user just created, EXISTING otherwise.
	 */
	@Expose
	private String status;

	@Expose
	private boolean unlocked;

	@Expose
	private ArrayList<FollowerUsage> followerUsage;

	@Expose
	private Map<String, Boolean> actions;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPseudo() {
		return pseudo;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isHasPassword() {
		return hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public Long getLastTime() {
		return lastTime;
	}

	public void setLastTime(Long lastTime) {
		this.lastTime = lastTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public ArrayList<FollowerUsage> getFollowerUsage() {
		return followerUsage;
	}

	public void setFollowerUsage(ArrayList<FollowerUsage> followerUsage) {
		this.followerUsage = followerUsage;
	}

	/**
	 * Outcome of the named action, or null when the answer is not about that action.
	 */
	public Object getActionValue(String key) {
		return actions != null ? actions.get(key) : null;
	}

	/**
	 * The map is created on first set, so an answer with no action carries none.
	 */
	public void setActionValue(String key, Boolean value) {
		if (actions == null) {
			actions = new HashMap<String, Boolean>();
		}
		actions.put(key, value);
	}
}
