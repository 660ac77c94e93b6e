/*
 * Outcome of one download: a success flag set by the constructor, plus a listener that stays null
 * until setDownloadFileListener is called.
 */
package com.velrator.fragmentedtriptracklib.server;

import com.velrator.fragmentedtriptracklib.interfaces.DownloadFileListener;

public class DownloadFileRes {

    private boolean mSuccess;
    private DownloadFileListener mDownloadFileListener;

    /**
     * Routes through setSuccess, so the flag is the only state the constructor sets.
     */
    public DownloadFileRes(boolean b) {
        setSuccess(b);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public DownloadFileListener getDownloadFileListener() {
        return mDownloadFileListener;
    }

    public void setDownloadFileListener(DownloadFileListener downloadFileListener) {
        this.mDownloadFileListener = downloadFileListener;
    }
}
