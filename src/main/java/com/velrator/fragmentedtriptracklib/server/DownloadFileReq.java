/*
 * Mutable carrier for one file download: the remote URL, a local file name, a Context and the
 * listener to notify. All four fields start null and are filled only through setters; nothing here
 * checks them.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.interfaces.DownloadFileListener;

public class DownloadFileReq {

    private String mUrl;
    private String mLocalFileName;
    private Context mContext;
    private DownloadFileListener mDownloadFileListener;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getLocalFileName() {
        return mLocalFileName;
    }

    public void setLocalFileName(String mLocalFileName) {
        this.mLocalFileName = mLocalFileName;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public DownloadFileListener getDownloadFileListener() {
        return mDownloadFileListener;
    }

    public void setDownloadFileListener(DownloadFileListener downloadFileListener) {
        this.mDownloadFileListener = downloadFileListener;
    }
}
