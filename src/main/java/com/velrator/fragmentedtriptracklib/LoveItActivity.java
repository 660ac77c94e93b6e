/*
 * Builds a screen that lists purchasable items and offers share, rate and close actions. Each item
 * from the app's purchasable-items map becomes a clickable view tagged with its SKU and followed
 * by a separator line. The view is also stored in mSkuViewMap under the map key, so the receiver
 * can find it later. Items already purchased start as unavailable. An IA_APP_UNLOCKED broadcast
 * carrying a "sku" extra marks the matching view the same way and hides the locked-help text.
 * Clicking an item passes its SKU tag to purchaseProduct, and billing setup starts only when
 * mHelper exists.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.customviews.PurchasableItemView;
import com.velrator.fragmentedtriptracklib.util.IabHelper;
import com.velrator.fragmentedtriptracklib.util.IabResult;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

import java.util.HashMap;
import java.util.Set;

public class LoveItActivity extends TriptrackActivity implements View.OnClickListener {
    /**
     * Keyed by the purchasable-items map key; filled in onCreate and read by the unlock receiver
     * to find the view for a broadcast SKU.
     */
    HashMap<String, PurchasableItemView> mSkuViewMap = new HashMap<String, PurchasableItemView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_it);
        initReceiver();

        final LinearLayout table = (LinearLayout) findViewById(R.id.table);
        View v;
        final Set<String> keys;

        // Ad-free users never see the locked-help text.
        if (mApp.isAdFree()) {
            ((TextView) findViewById(R.id.help_if_locked)).setVisibility(View.GONE);
        }

        if (mApp.hasPurchasableItems()) {
            keys = mApp.getPurchasableItems().keySet();
            // One separator is built before the loop, and each pass adds an item and then a
            // separator. Two items give item, line, item, line, so the list ends with a line.
            v = buildLineView();

            for (final String key : keys) {
                final PurchasableItem item = mApp.getPurchasableItems().get(key);
                final PurchasableItemView piv = new PurchasableItemView(this, null);

                piv.setTitle(item.getTitle());
                piv.setDescription(item.getDescription());
                piv.setPrice("(" + item.getPrice() + ")");
                piv.setImageResource(item.getImage());
                // onClick reads this tag back as the SKU to purchase.
                piv.setTag(item.getSku());
                piv.setOnClickListener(this);

                table.addView(piv);
                table.addView(v);

                // Items whose key is already among the purchased SKUs are shown as unavailable
                // from the start.
                if (mApp.getPurchasedSkus().contains(key)) {
                    piv.setAvailableForPurchase(false);
                }

                mSkuViewMap.put(key, piv);
                // a view can only have one parent, so each separator is a new view
                v = buildLineView();
            }
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.cdb_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(LoveItActivity.this, R.string.me, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.desk_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(LoveItActivity.this, R.string.my_desk, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.about_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context c = v.getContext();
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text is a formatted string resource with the Play Store URL constant
                // filled in.
                sendIntent.putExtra(Intent.EXTRA_TEXT, c.getString(R.string.triptrack_about_share_text,
                        Const.PLAY_STORE_URL_PRO));
                sendIntent.setType("text/plain");
                c.startActivity(Intent.createChooser(sendIntent,
                        c.getResources().getText(R.string.triptrack_about_share_app)));
            }
        });

        findViewById(R.id.about_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoStore();
            }
        });

        initView();

        // Setup runs only when a helper exists. A failed result is only logged and the user sees
        // no message.
        if (mHelper != null) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("triptrack", "Problem setting up In-app Billing: " + result);
                    }
                }
            });

        }
    }

    @Override
    protected void initReceiver() {
        super.initReceiver();
        // Adds the unlock action to the inherited filter and replaces the inherited receiver with
        // one that handles it.
        mFilter.addAction("com.velrator.triptracker.IA_APP_UNLOCKED");
        mReceiver = new TriptrackerReceiver() {
            @Override
            public void onReceiveCustomized(Context context, Intent intent) {
                final Bundle bundle = intent.getExtras();
                final String action = intent.getAction();

                Log.d("triptrack", "LoveItActivity receiver called");

                if (action.equals("com.velrator.triptracker.IA_APP_UNLOCKED")) {
                    Log.d("triptrack", "LoveItActivity: processing IntentActions.IA_APP_UNLOCKED");
                    // A broadcast without a "sku" extra is ignored, and the help text stays
                    // visible.
                    if (bundle != null && bundle.getString("sku") != null) {
                        Log.d("triptrack", "LoveItActivity: processing sku=" + bundle.getString("sku"));

                        final String sku;
                        final PurchasableItemView piv;

                        sku = bundle.getString("sku");
                        piv = mSkuViewMap.get(sku);
                        // A SKU with no matching view still hides the help text below.
                        if (piv != null) {
                            Log.d("triptrack", "LoveItActivity: setting view to item no longer available for purchase");
                            piv.setAvailableForPurchase(false);
                        }
                        ((TextView) findViewById(R.id.help_if_locked)).setVisibility(View.GONE);
                    }
                }

            }
        };

    }

    private void initView() {

    }

    public void onClick(View v) {
        final String itemSku;

        // Only item views register this activity as their click listener, and each carries a
        // String SKU tag, so the cast holds for them.
        itemSku = (String) v.getTag();
        purchaseProduct(itemSku);
    }

    private View buildLineView() {
        final View v;

        v = new View(this);
        // Full width and 1 pixel high, filled with the corporate blue colour.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(ContextCompat
                .getColor(LoveItActivity.this, R.color.corporate_blue));

        return v;
    }

}
