/*
 * Downloads an image from the request's URL on a background thread, decodes it into a Bitmap, and
 * hands the result and the request's tag to its FileDownloadListener on the main thread.
 * ImageCacheDownloaderTask reuses doInBackground for cache misses.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

public class ImageDownloaderTask extends
		AsyncTask<ImageDownloaderReq, Void, ImageDownloaderRes> {

	/**
	 * Get bitmap from server. The request can come from anywhere in the app.
	 */
	@Override
	protected ImageDownloaderRes doInBackground(ImageDownloaderReq... resq) {
		ImageDownloaderReq req = resq[0];
		Bitmap bitmap = null;
		ImageDownloaderRes resp = new ImageDownloaderRes(req);

		try {
			String urlString = req.getUrl();
			// Turns the literal text u003d and u0026 left in the URL back into = and &, so
			// x?au003d1u0026bu003d2 becomes x?a=1&b=2.
			urlString = urlString.replaceAll("u003d", "=");
			urlString = urlString.replaceAll("u0026", "&");
			URLDecoder.decode(urlString, "UTF-8");

			InputStream in = new URL(urlString).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			// Success is set once decodeStream returns, even if it returned null for unreadable
			// data, so a listener can receive a null bitmap through onSuccess.
			resp.setSuccess(true);
		} catch (Exception e) {
			if (e != null) {
				Log.e("triptrack", " Error in ImageDownloaderTask:" + e.getMessage());
			}
			resp.setSuccess(false);
		}

		resp.setBitmap(bitmap);
		resp.setTag(req.getTag());
		return resp;
	}

	/**
	 * Triggered when download completed
	 */
	@Override
	protected void onPostExecute(ImageDownloaderRes resp) {
		if (resp.isSuccess()) {
			resp.getFileDownloaderListener().onSuccess(resp.getContext(),
					resp.getBitmap(), resp.getTag());
		} else {
			resp.getFileDownloaderListener().onFailure(resp.getContext(),resp.getTag());
		}
	}
};
