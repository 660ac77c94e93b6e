/*
 * Result handed from doInBackground to onPostExecute: an error code and a response body, plus the
 * callback, command, transaction id and Context copied from the request.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.interfaces.OnGenericGetSimpleServerDataResponse;

public class GenericGetSimpleServerDataRes {

    /**
     * onPostExecute compares this with NetworkSequencer.ERROR_NO_ERROR to choose between the
     * success and failure callbacks.
     */
    private int mErrorCode;
    /**
     * Non-null only after a completed read; it stays null on every error path.
     */
    private String mResponse;
    private OnGenericGetSimpleServerDataResponse mOnResponse;
    /**
     * The transaction id and the Context are carried here but are not passed to the callbacks by
     * onPostExecute.
     */
    private Integer mTransactionId;
    private NetworkCommand mNetworkCommand;
    private Context mContext;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        this.mResponse = response;
    }

    public OnGenericGetSimpleServerDataResponse getOnResponse() {
        return mOnResponse;
    }

    public void setOnResponse(OnGenericGetSimpleServerDataResponse onResponse) {
        this.mOnResponse = onResponse;
    }

    public Integer getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(Integer transactionId) {
        mTransactionId = transactionId;
    }

    public void setContext(Context context) {
        mContext=context;
    }
    public Context getContext() {
        return mContext;
    }

    public void setNetworkCommand(NetworkCommand networkCommand) {
        mNetworkCommand=networkCommand;
    }

    public NetworkCommand getNetworkCommand() {
        return mNetworkCommand;
    }
}
