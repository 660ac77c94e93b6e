/*
 * Describes one request for GenericGetSimpleServerDataAsyncTask. The full URL is fixed at
 * construction from Const.SERVER_ADDRESS plus the service path. The NetworkCommand chosen here
 * supplies the HTTP method and POST body, and the callback, transaction id and Context are copied
 * into the response.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.interfaces.OnGenericGetSimpleServerDataResponse;

public class GenericGetSimpleServerDataReq {

    private NetworkCommand mNetworkCommand;
    private OnGenericGetSimpleServerDataResponse mOnResponse;
    private String mBaseUrl = null;
    private TripTrackApp mApp;
    private Integer mTransactionId;
    private Context mContext;

    /**
     * Plain string concatenation with no separator added, so the service path must carry its own
     * leading slash if the address lacks a trailing one. The URL cannot be changed afterwards,
     * since there is no setter.
     */
    public GenericGetSimpleServerDataReq(String service, OnGenericGetSimpleServerDataResponse onResponse){
        mBaseUrl =  Const.SERVER_ADDRESS+service;
        setOnResponse(onResponse);
    }
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public OnGenericGetSimpleServerDataResponse getOnResponse() {
        return mOnResponse;
    }

    public void setOnResponse(OnGenericGetSimpleServerDataResponse onResponse) {
        this.mOnResponse = onResponse;
    }


    /**
     * The async task does not read the app reference.
     */
    public TripTrackApp getApp() {
        return mApp;
    }

    public void setApp(TripTrackApp app) {
        this.mApp = app;
    }

    public void setTransactionId(Integer transactionId) {
        mTransactionId = transactionId;
    }

    public Integer getTransactionId() {
        return mTransactionId;
    }

    public void setContext(Context c) {
        mContext=c;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Must be set before the task runs, because doInBackground reads the method from it without a
     * null check.
     */
    public NetworkCommand getNetworkCommand() {return mNetworkCommand;}

    public void setNetworkCommand(NetworkCommand networkCommand) {mNetworkCommand=networkCommand;}
}
