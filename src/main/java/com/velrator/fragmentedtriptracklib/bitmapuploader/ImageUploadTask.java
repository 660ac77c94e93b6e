/*
 * Uploads one bitmap as a multipart form to the server's uploadFile endpoint on a background
 * thread, then reports the parsed reply to the request's FileUploadListener on the main thread.
 * The user token and image type travel in the query string. The file name, a fixed photoId value,
 * the reply format and the image type are sent as form fields beside the file part. The first
 * element returned by MultipartUtility.finish is parsed as a ClientImageUploadResponse, which is
 * given back the uploaded bitmap.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.util.MultipartUtility;

public class ImageUploadTask extends AsyncTask<ImageUploaderReq, Void, ImageUploaderRes> {

	@Override
	protected ImageUploaderRes doInBackground(ImageUploaderReq... params) {
		ImageUploaderRes res = new ImageUploaderRes();
		res.setSuccess(false);
		// Any exception thrown after the listener is copied leaves success false, so onPostExecute
		// calls onFailure.
		try {
			ImageUploaderReq req = params[0];
			res.setImageType(req.getImageType());
			res.setFileUploadListener(req.getFileUploadListener());
			res.setBitmap(req.getBitmap());
			StringBuilder sb = new StringBuilder(Const.SERVER_ADDRESS);
			sb.append("uploadFile?method=uploadPhoto");
			sb.append("&userToken=");
			sb.append(req.getUserToken());
			sb.append("&imageType=");
			sb.append(req.getImageType());
			MultipartUtility multipart = new MultipartUtility(sb.toString(),"UTF-8");

			multipart.addFormField("photoId", "photoId");
			multipart.addFormField("filename", req.getImageName());
			multipart.addFormField("returnformat", "json");
			multipart.addFormField("imageType", req.getImageType());


			multipart.addFilePart("uploaded", req.getImageName(), req.getBitmap());

			String output = multipart.finish().get(0);
			ClientImageUploadResponse deserializedReponse = JsonHelper
				.fromJson(output, ClientImageUploadResponse.class);
			deserializedReponse.setBitmap(req.getBitmap());
			res.setReponse(deserializedReponse);
			res.setSuccess(true);
		} catch (Exception e) {
			 Log.e("triptrack", ""+e.getMessage());
		}
		return res;
	}

	@Override
	protected void onProgressUpdate(Void... unsued) {

	}

	/**
	 * Triggered when upload completed
	 */
	@Override
	protected void onPostExecute(ImageUploaderRes imageUploaderRes) {
		if (imageUploaderRes.isSuccess()) {
			imageUploaderRes.getFileUploadListener().onSuccess(
					imageUploaderRes.getResponse());
		} else {
			imageUploaderRes.getFileUploadListener().onFailure();
		}
	}
};
