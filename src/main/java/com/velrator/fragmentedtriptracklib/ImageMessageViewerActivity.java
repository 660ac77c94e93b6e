/*
 * Shows one image full screen, addressed by a URL passed in the launching intent, and shows an
 * optional text from the intent as a long toast. The bitmap is looked up by URL first. If that
 * lookup finds nothing, a download task is started and its listener either sets the bitmap or
 * shows an error toast. The two static doOpenImageMessageViewer helpers put the "url" and "text"
 * extras that onCreate reads back. A share button sends the URL as plain text through a chooser,
 * and a cancel button closes the screen.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.bitmapuploader.FileDownloadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageCacheDownloaderTask;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageDownloaderReq;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;

public class ImageMessageViewerActivity extends AutoHiderActivity {
    private ImageView contentView;
    /**
     * Read from the "url" extra; it is the lookup key, the download address and the shared text.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagemessage_viewer);

        Bundle b = getIntent().getExtras();
        // Extras are read without a null check, so the activity expects to be launched with "url"
        // set, as both static helpers do.
        mUrl = b.getString("url");
        final LinearLayout controlsView = (LinearLayout) findViewById(R.id.fullscreen_content_controls);
        contentView = (ImageView) findViewById(R.id.imageView);

        String text = b.getString("text");

        // Null, empty or whitespace-only text shows no toast; for example "  " trims to length 0.
        if (text != null && text.trim().length() > 0) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

        Button shareByButton = (Button) findViewById(R.id.shareByButton);
        shareByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context c = ImageMessageViewerActivity.this;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Only the link is shared, not the image bytes; the chooser title comes from a
                // string resource.
                sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
                sendIntent.setType("text/plain");
                c.startActivity(Intent.createChooser(sendIntent,
                        c.getResources().getText(R.string.trips_context_menu_share_with)));
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A bitmap found under the URL key is shown at once and no download is started.
        Bitmap bitmap = DbImageDAO.getBitmapFromKey(mUrl);
        if (bitmap != null) {
            contentView.setImageBitmap(bitmap);
        } else {
            ImageDownloaderReq imageDownloaderReq = new ImageDownloaderReq();
            imageDownloaderReq.setContext(this);
            imageDownloaderReq.setUrl(mUrl);
            // The callbacks run only after the task finishes; onSuccess writes to the contentView
            // field, which was assigned above before the task starts.
            imageDownloaderReq.setFileDownloaderListener(new FileDownloadListener() {
                @Override
                public void onSuccess(Context c, Bitmap bitmap, Object tag) {
                    contentView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(Context c, Object tag) {
                    Toast.makeText(c, R.string.action_error_fetching_image, Toast.LENGTH_SHORT).show();
                }
            });

            new ImageCacheDownloaderTask().execute(imageDownloaderReq);
        }

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        shareByButton.setOnTouchListener(mDelayHideTouchListener);

        init(controlsView, contentView);
    }

    /**
     * Starts the viewer only when the response and its URL are both non-null. The return value
     * tells the caller whether anything was opened. A null text is passed through, and onCreate
     * then skips the toast.
     */
    public static boolean doOpenImageMessageViewer(Context c, String text,
                                                   ClientImageUploadResponse clientImageUploadResponse) {
        boolean rc = false;
        final Intent intent;
        if ((clientImageUploadResponse != null) && clientImageUploadResponse.getUrl() != null) {
            intent = new Intent(c, ImageMessageViewerActivity.class);
            intent.putExtra("url", clientImageUploadResponse.getUrl());
            intent.putExtra("text", text);
            c.startActivity(intent);
            rc = true;
        }
        return rc;
    }

    /**
     * Rejects only a null URL; an empty string still launches the viewer.
     */
    public static boolean doOpenImageMessageViewer(Context c, String text, String url) {
        boolean rc = false;
        final Intent intent;
        if (url != null) {
            intent = new Intent(c, ImageMessageViewerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("text", text);
            c.startActivity(intent);
            rc = true;
        }
        return rc;
    }

    @Override
    public void notifyUiSystemHidden() {

    }

    @Override
    public void notifyUiSystemDisplayed() {

    }
}
