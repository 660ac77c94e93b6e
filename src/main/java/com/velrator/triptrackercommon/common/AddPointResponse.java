package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * when sending back responses, the server will return a JSON object witht following data:
 * - success: true if ok, false if ko
 * - any inbox messages sent by people and delivered to the trip owner
 */
public class AddPointResponse {

	@Expose
	private ArrayList<InboxMessage> newMessages;
	
	@Expose
	private Boolean success;

	public AddPointResponse(boolean success) {
		this.success = success;
	}
	
	/**
	 * The message list stays null until the first message is added, so getNewMessages returns
	 * null, not an empty list, when there is nothing to deliver.
	 */
	public void addMessage(InboxMessage msg) {
		if (newMessages == null) {
			newMessages = new ArrayList<InboxMessage>();
		}
		newMessages.add(msg);
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public ArrayList<InboxMessage> getNewMessages() {
		return newMessages;
	}

	public void setNewMessages(ArrayList<InboxMessage> newMessages) {
		this.newMessages = newMessages;
	}
}
