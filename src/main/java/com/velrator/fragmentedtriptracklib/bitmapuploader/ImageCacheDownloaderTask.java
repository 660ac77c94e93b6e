/*
 * Puts a local image cache, keyed by image URL through DbImageDAO, in front of
 * ImageDownloaderTask. On a cache hit doInBackground returns the cached bitmap. On a miss it
 * downloads with the parent task and stores the result on success. getCacheOrFetchBitmap checks
 * the cache on the calling thread first and starts a task only on a miss. Both paths deliver
 * results through the request's FileDownloadListener.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.helper.ImageHelper;

public class ImageCacheDownloaderTask extends ImageDownloaderTask
{

	@Override
	protected ImageDownloaderRes doInBackground(ImageDownloaderReq... resq)
	{
		ImageDownloaderReq req = resq[0];
		Bitmap bitmap = DbImageDAO.getBitmapFromKey(req.getUrl());
        ImageDownloaderRes resp;

        // Bitmap available in cache
		if (bitmap != null)
		{
			// A cache hit builds the response without touching the network; the parent's
			// onPostExecute still delivers it.
			resp = new ImageDownloaderRes(req);
			resp.setBitmap(bitmap);
			resp.setSuccess(true);
			resp.setTag(req.getTag());
		// Download remote bitmap
		} else
		{
			resp = super.doInBackground(resq);
			if (resp.isSuccess())
			{
				ImageHelper.addMessageImageToCache(
						req.getContext(), resp.getBitmap(), req.getUrl());
			}
		}

		return resp;
	}

    /**
     * Perform a request, and a callback will be triggered to
     * provide feedback to the caller
     */
    public static void getCacheOrFetchBitmap(Context context, ImageDownloaderReq req) {
        Bitmap bitmap = DbImageDAO.getBitmapFromKey(req.getUrl());
        if (bitmap != null)
        {
            // A hit calls the listener synchronously on the caller's thread, before this method
            // returns, and passes the context argument rather than the request's.
            req.getFileDownloaderListener().onSuccess(context, bitmap, req.getTag());
        } else
        {
            new ImageCacheDownloaderTask().execute(req);
        }
    }
};
