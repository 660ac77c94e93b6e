package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A message of a trip's inbox, between the trip owner and the trip's followers.
 */
public class InboxMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gson reads and writes these constants by their names.
	 */
	public enum Type {
		MSG_MOBILE_TO_FOLLOWERS, MSG_FOLLOWER_TO_MOBILE, MSG_TRIP_IMAGE, FOLLOWER_NOW_FOLLOWING
	}

	@Expose
	private Integer id;

	@Expose
	private Integer tripId;

	/**
	 * The sender's pseudo or email.
	 */
	@Expose
	private String sender;

	/**
	 * Plain text, or JSON: PostTripImage for MSG_TRIP_IMAGE, ParametrizedInboxMessage for
	 * FOLLOWER_NOW_FOLLOWING.
	 */
	@Expose
	private String message;

	@Expose
	private boolean read;

	@Expose
	private Type type;

	@Expose
	private Long postTime;

	@Expose
	private Long readTime;

	/**
	 * Index of the trip point the message was posted at; null when unknown.
	 */
	@Expose
	private Integer tripPointIdx;

	@Expose
	private String shareCode;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTripId() {
		return tripId;
	}

	public void setTripId(Integer tripId) {
		this.tripId = tripId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Takes the constant's name; Type.valueOf throws on any other text.
	 */
	public void setType(String type) {
		this.type = Type.valueOf(type);
	}

	public Long getPostTime() {
		return postTime;
	}

	public void setPostTime(Long postTime) {
		this.postTime = postTime;
	}

	public Long getReadTime() {
		return readTime;
	}

	public void setReadTime(Long readTime) {
		this.readTime = readTime;
	}

	public Integer getTripPointIdx() {
		return tripPointIdx;
	}

	public void setTripPointIdx(Integer tripPointIdx) {
		this.tripPointIdx = tripPointIdx;
	}

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	/**
	 * True for the messages that come to the phone from the followers, which pop up as a
	 * notification.
	 */
	public boolean isMobileNotification() {
		return Type.MSG_FOLLOWER_TO_MOBILE.equals(type) || Type.FOLLOWER_NOW_FOLLOWING.equals(type);
	}
}
