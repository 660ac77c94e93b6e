package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.helper.ImageHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ThumbnailDownloaderTask extends AsyncTask<ThumbnailDownloaderReq, Void, ThumbnailDownloaderRes> {

    @Override
    protected ThumbnailDownloaderRes doInBackground(ThumbnailDownloaderReq... downloaderReqs) {

        ThumbnailDownloaderReq req = downloaderReqs[0];
        String fn = buildThumbnailImageName(req);
        ThumbnailDownloaderRes resp = new ThumbnailDownloaderRes(req);

        // 1. img already in db cache?
        Bitmap bitmap = DbImageDAO.getBitmapFromKey(fn);
        resp.setSuccess(true);
        if (bitmap == null) {
            // not in db cache -> loop and download each image
            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
            int i = 0;
            for (String url : req.mUrls) {
                if (i >= 4) {
                    break;
                }

                Bitmap b = doDownloadImage(url);
                if (b != null) {
                    bitmaps.add(b);
                    ++i;
                }
            }

            // merge all downloaded bitmaps according to count
            Bitmap thumbnail = null;
            int lineColor = ContextCompat.getColor(req.mContext, android.R.color.white);
            int lineWidth = req.mSeparatorLineWidth;

            if (bitmaps.size() == 0) {
                // cannot merge something that is not downloaded
            } else if (bitmaps.size() == 1) {
                thumbnail = composeBitmaps(lineColor, lineWidth, bitmaps.get(0), req.mThumbnailWidth, req.mThumbnailHeight);
            } else if (bitmaps.size() == 2) {
                thumbnail = composeBitmaps(lineColor, lineWidth, bitmaps.get(0), bitmaps.get(1), req.mThumbnailWidth, req.mThumbnailHeight);
            } else if (bitmaps.size() == 3) {
                thumbnail = composeBitmaps(lineColor, lineWidth, bitmaps.get(0), bitmaps.get(1), bitmaps.get(2), req.mThumbnailWidth, req.mThumbnailHeight);
            } else if (bitmaps.size() == 4) {
                thumbnail = composeBitmaps(lineColor, lineWidth, bitmaps.get(0), bitmaps.get(1), bitmaps.get(2), bitmaps.get(3), req.mThumbnailWidth, req.mThumbnailHeight);
            }

            resp.setBitmap(thumbnail);
            resp.setTag(req.getTag());
            if (thumbnail != null) {
                ImageHelper.addMessageImageToCache(req.mContext, thumbnail, fn, fn);
                TripTrackApp app = (TripTrackApp)req.mContext.getApplicationContext();
                app.putBitmapCacheFor(thumbnail, fn);
            } else {
                resp.setSuccess(false);
            }
        } else {
            // in db cache -> return
            resp.setBitmap(bitmap);
            resp.setTag(req.getTag());
        }

        return resp;
    }

    /**
     * here we get result from async task and transmit it to waiting callback
     */
    @Override
    protected void onPostExecute(final ThumbnailDownloaderRes response) {
        if (response.isSuccess() == true) {
            response.getFileDownloadListener().onSuccess(response.getContext(), response.getBitmap(), response.getTag());
        } else {
            response.getFileDownloadListener().onFailure(response.getContext(), response.getTag());
        }
    }

    /**
     * fetch for existing thumbnail bitmap in cache (memory/ db). If not found, make new thumbnail task request
     * @param req
     */
    public static void getCacheOrFetchBitmap(Context context, ThumbnailDownloaderReq req) {
        // 1. img already in memory cache?
        String key = buildThumbnailImageName(req);
        TripTrackApp app = (TripTrackApp)context.getApplicationContext();
        Bitmap bitmap = app.getBitmapCacheFor(key);
        if (bitmap != null) {
            if (req.mFileDownloadListener != null) {
                req.mFileDownloadListener.onSuccess(context, bitmap, req.getTag());
            }
        } else {
            // not in memory -> try db
            bitmap = DbImageDAO.getBitmapFromKey(key);
            if (bitmap != null) {
                if (req.mFileDownloadListener != null) {
                    req.mFileDownloadListener.onSuccess(context, bitmap, req.getTag());
                }
            } else {
                // no existing thumb in cache
                new ThumbnailDownloaderTask().execute(req);
            }
        }

    }

    /**
     * At right side of Message, the thumbnail image is built from several images so we need a way to keep
     * back track information to uniquely name thumbnail.
     * @param req
     */
    private static String buildThumbnailImageName(ThumbnailDownloaderReq req) {
        StringBuilder sb = new StringBuilder();
        sb.append("thumbnail_");
        sb.append(req.mThumbnailWidth);
        sb.append("x");
        sb.append(req.mThumbnailHeight);
        sb.append("_");
        sb.append(req.mTripId);
        sb.append("_");
        sb.append(req.mUrls.size());
        sb.append(".jpg");

        return sb.toString();
    }

    /**
     * perform web download
     * @param urlDisplay
     * @return
     */
    private Bitmap doDownloadImage(String urlDisplay) {
        Bitmap bitmap = null;
        try {
            String url = urlDisplay.replaceAll("u003d", "=").replaceAll("u0026", "&");
            URLDecoder.decode(url, "UTF-8");
            InputStream in = new java.net.URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            if (e != null) {
                Log.e(Const.appName, " Error in ImageDownloaderTask:" + e.getMessage());
            }
        }
        return bitmap;
    }

    /**
     * builds a thumbnail out of one bitmap only
     * @param color
     * @param lineWidth
     * @param b1
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    private Bitmap composeBitmaps(final int color, final int lineWidth, final Bitmap b1, final int maxWidth, final int maxHeight) {
        return  ThumbnailUtils.extractThumbnail(b1, maxWidth, maxHeight);
    }

    /**
     * builds a thumbnail out of two bitmaps side by side
     * @param color
     * @param lineWidth
     * @param b1
     * @param b2
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    private Bitmap composeBitmaps(final int color, final int lineWidth, final Bitmap b1, final Bitmap b2, final int maxWidth, final int maxHeight) {
        Bitmap bmOverlay = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        Bitmap bn_1 = ThumbnailUtils.extractThumbnail(b1, maxWidth / 2, maxHeight);
        Bitmap bn_2 = ThumbnailUtils.extractThumbnail(b2, maxWidth / 2, maxHeight);

        Canvas c = new Canvas(bmOverlay);
        c.drawBitmap(bn_1, 0, 0, null);
        c.drawBitmap(bn_2, maxWidth / 2, 0, null);

        // build separation line in middle
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(lineWidth);
        c.drawLine(maxWidth / 2, 0, maxWidth / 2, maxHeight, p);

        return bmOverlay;
    }

    /**
     * builds a thumbnail out of three bitmaps
     * @param b1
     * @param b2
     * @param b3
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    private Bitmap composeBitmaps(final int color, final int lineWidth, final Bitmap b1, final Bitmap b2, final Bitmap b3, final int maxWidth, final int maxHeight) {
        Bitmap bmOverlay = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        Bitmap bn_1 = ThumbnailUtils.extractThumbnail(b1, maxWidth, maxHeight / 2);
        Bitmap bn_2 = ThumbnailUtils.extractThumbnail(b2, maxWidth / 2, maxHeight / 2);
        Bitmap bn_3 = ThumbnailUtils.extractThumbnail(b3, maxWidth / 2, maxHeight / 2);

        Canvas c = new Canvas(bmOverlay);
        c.drawBitmap(bn_1, 0, 0, null);
        c.drawBitmap(bn_2, 0, maxHeight / 2, null);
        c.drawBitmap(bn_3, maxWidth / 2, maxHeight / 2, null);

        // build separation line in middle
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(lineWidth);
        c.drawLine(0, maxHeight / 2, maxWidth, maxHeight / 2, p); // horizontal
        c.drawLine(maxWidth / 2, maxHeight / 2, maxWidth / 2, maxHeight, p); // vertical

        return bmOverlay;
    }

    /**
     * builds a thumbnail out of four bitmaps
     * @param b1
     * @param b2
     * @param b3
     * @param b4
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    private Bitmap composeBitmaps(final int color, final int lineWidth, final Bitmap b1, final Bitmap b2, final Bitmap b3, final Bitmap b4, final int maxWidth, final int maxHeight) {
        Bitmap bmOverlay = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        Bitmap bn_1 = ThumbnailUtils.extractThumbnail(b1, maxWidth / 2, maxHeight / 2);
        Bitmap bn_2 = ThumbnailUtils.extractThumbnail(b2, maxWidth / 2, maxHeight / 2);
        Bitmap bn_3 = ThumbnailUtils.extractThumbnail(b3, maxWidth / 2, maxHeight / 2);
        Bitmap bn_4 = ThumbnailUtils.extractThumbnail(b4, maxWidth / 2, maxHeight / 2);

        Canvas c = new Canvas(bmOverlay);
        c.drawBitmap(bn_1, 0, 0, null);
        c.drawBitmap(bn_2, maxWidth / 2, 0, null);
        c.drawBitmap(bn_3, 0, maxHeight / 2, null);
        c.drawBitmap(bn_4, maxWidth / 2, maxHeight / 2, null);

        // build separation line in middle
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(lineWidth);
        c.drawLine(maxWidth / 2, 0, maxWidth / 2, maxHeight, p); // vertical
        c.drawLine(0, maxHeight / 2, maxWidth, maxHeight / 2, p); // horizontal

        return bmOverlay;
    }

}
