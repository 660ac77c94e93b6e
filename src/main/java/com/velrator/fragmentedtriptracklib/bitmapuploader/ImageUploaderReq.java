/*
 * Holds everything ImageUploadTask needs for one upload: the bitmap, the user token and image type
 * sent in the query string, and the listener notified on completion. The image name is used both
 * as a form field and as the file part's name. Image type and name can be changed after
 * construction; the other fields have no setters and keep their constructor values.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.HttpURLConnection;

public class ImageUploaderReq
{
	private Context mContext;
	private HttpURLConnection mHttpClient;
	private Bitmap mBitmap;
	private String mImageType;
	private String mImageName;
	private String mUserToken;
	private FileUploadListener mFileUploadListener;

	public ImageUploaderReq(Context context,
	                        HttpURLConnection httpClient,
	                        Bitmap bitmap,
	                        String userToken,
	                        String imageType,
							String imageName,
	                        FileUploadListener fileUploadListener)
	{
		mContext = context;
		mHttpClient = httpClient;
		// The bitmap reference is stored as given; ImageUploadTask passes this same reference on
		// to the result and the parsed reply.
		mBitmap = bitmap;
		mUserToken = userToken;
		mImageType = imageType;
		mImageName = imageName;
		mFileUploadListener = fileUploadListener;
	}

	public Context getContext()
	{
		return mContext;
	}

	public HttpURLConnection getHttpClient()
	{
		return mHttpClient;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public String getUserToken()
	{
		return mUserToken;
	}

	public FileUploadListener getFileUploadListener()
	{
		return mFileUploadListener;
	}

	public String getImageType()
	{
		return mImageType;
	}

	public void setImageType(String mImageType) {
		this.mImageType = mImageType;
	}

	public String getImageName() {
		return mImageName;
	}

	public void setImageName(String mImageName) {
		this.mImageName = mImageName;
	}
}
