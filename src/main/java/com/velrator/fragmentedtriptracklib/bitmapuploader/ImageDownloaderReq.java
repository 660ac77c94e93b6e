/*
 * Describes one image download: the URL, the context and listener handed back on completion, and
 * an optional tag that the tasks return to the listener unchanged.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;

public class ImageDownloaderReq {

	private Context context;
	private String url;
	private Object mTag;
	private FileDownloadListener fileDownloaderListener;

	/**
	 * Leaves every field null; URL and listener must be set before the request is passed to a
	 * task, because doInBackground and onPostExecute use them without checks.
	 */
	public ImageDownloaderReq() {

	}

	public ImageDownloaderReq(Context c, String url,
			FileDownloadListener listener) {
		this.context = c;
		this.url = url;
		this.fileDownloaderListener = listener;
	}

	/**
	 * Copies context, URL and listener but not the tag, so the copy's getTag returns null until
	 * setTag is called.
	 */
	public ImageDownloaderReq(ImageDownloaderReq req) {
		this.context = req.getContext();
		this.url = req.getUrl();
		this.fileDownloaderListener = req.getFileDownloaderListener();

	}

	public String getUrl() {
		return url;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public FileDownloadListener getFileDownloaderListener() {
		return fileDownloaderListener;
	}

	public void setFileDownloaderListener(FileDownloadListener fileDownloaderListener) {
		this.fileDownloaderListener = fileDownloaderListener;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}
}
