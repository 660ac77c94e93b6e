package com.velrator.fragmentedtriptracklib.bitmapuploader;

import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;

/**
 * Returned when user upload a file
 */
public interface FileUploadListener
{
	/**
	 * Uploaded successfully
	 */
	public void onSuccess(ClientImageUploadResponse uploadResponse);

	/**
	 * Couldn't upload image for some reasons
	 */
	public void onFailure();
}
