package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * Message body of a posted trip image: its URL and a caption. The key "imageUrl" is what marks an
 * image message.
 */
public class PostTripImage {

	@Expose
	private String imageUrl;

	@Expose
	private String message;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
