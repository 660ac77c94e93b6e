/*
 * Shows a web page in a WebView with JavaScript and zoom enabled, a progress bar in the window and
 * a toast on load errors. An optional menu action shares the page URL as text. On first creation
 * the URL and share flag come from the launching intent and the page is loaded from the URL; on
 * re-creation both come from the saved state, and the WebView restores its own saved state instead
 * of reloading.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.interfaces.WebViewInterface;

public class WebViewActivity extends TriptrackActivity {

    private static final String IS_SHARE_BY = "shareBy";
    private static final String URL = "url";
    private Boolean mIsShareBy = false;
    private String mUrl = null;
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); //Make the progress bar appear

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mWebView = (WebView) findViewById(R.id.webView);
        // Exposes a WebViewInterface object to the page's JavaScript under the name
        // "androidInterface".
        mWebView.addJavascriptInterface(new WebViewInterface(this), "androidInterface");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 50
                // becomes 5000.
                setProgress(progress * 1000);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // No loadUrl here: the page comes back through restoreState in onRestoreInstanceState.
        if (savedInstanceState != null) {
            mIsShareBy = savedInstanceState.getBoolean(IS_SHARE_BY);
            mUrl = savedInstanceState.getString(URL);
        } else {
            Bundle b = getIntent().getExtras();
            // The launching intent uses the keys "url" and "share", which differ from the
            // saved-state keys.
            mUrl = b.getString("url");
            mIsShareBy = b.getBoolean("share");
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        instance.putBoolean(IS_SHARE_BY, mIsShareBy);
        instance.putString(URL, mUrl);
        // The WebView writes its own history and page state into the same bundle.
        mWebView.saveState(instance);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share action is enabled and visible only when the share flag is set.
        MenuItem mi = menu.findItem(R.id.action_stats_shareby);
        mi.setEnabled(mIsShareBy);
        mi.setVisible(mIsShareBy);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_stats_shareby) {
            shareUrlBy(mUrl);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // open a share dialog with a message text
    private void shareUrlBy(String url) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

}
