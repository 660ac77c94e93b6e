/*
 * Gathers the inputs for building one trip thumbnail: the image URLs taken from a set of
 * ImageUrlDate entries, plus the listener and tag for the result. The thumbnail width and height
 * and a separator line width are read in pixels from dimension resources. ThumbnailDownloaderRes
 * reads the package-private context and listener fields directly.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.trip.ImageUrlDate;

import java.util.ArrayList;
import java.util.Set;

public class ThumbnailDownloaderReq {

	Context mContext;
	ArrayList<String> mUrls;
	int mThumbnailWidth;
	int mThumbnailHeight;
	int mSeparatorLineWidth;

	FileDownloadListener mFileDownloadListener;
	Integer mTripId;
	Object mTag;

	public ThumbnailDownloaderReq(Context c,
			Integer tripId,
			Set<ImageUrlDate> urls) {
		this.mContext = c;
		this.mTripId = tripId;
		setUrls(urls);
		mThumbnailWidth = c.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_width);
		mThumbnailHeight = c.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_height);
		mSeparatorLineWidth = c.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_imagecomposer_line_width);
		
	}

	public void setUrls(Set<ImageUrlDate> urls) {
		// A null or empty set leaves mUrls as it was, which is null if nothing was set before. A
		// set with entries replaces the list, in the set's iteration order.
		if (urls != null && urls.size() > 0) {
			mUrls = new ArrayList<String>();
			for (ImageUrlDate url : urls) {
				mUrls.add(url.mUrl);
			}
		}
	}


	public void setFileDownloaderListener(FileDownloadListener fileDownloadListener) {
		mFileDownloadListener = fileDownloadListener;

	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
	
	
}
