/*
 * Result of a KML export that copies all four request fields. This lets onPostExecute reach the
 * callback and trip; success starts false.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tokml;

public class ToKmlFileRes extends ToKmlFileReq{

	private boolean mIsSuccess = false;
	
	public ToKmlFileRes(ToKmlFileReq req) {
		mContext = req.getContext();
		mOnResponse = req.getOnResponse();
		mDestinationFile = req.getDestinationFile();
		mTripData = req.getTripData();
	}
	
	public void setSuccess() {
		mIsSuccess  = true;
	}
	public void setSuccess (boolean success) {
		mIsSuccess = success;
	}
	public boolean isSuccess () {
		return mIsSuccess;
	}
}
