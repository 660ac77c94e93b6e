/*
 * Upgrade screen for the unlock item. The purchase button's label shows the item's price as held
 * by the application and is rebuilt when a purchasable-items-ready broadcast arrives. Tapping the
 * button broadcasts a purchase request carrying the item's SKU. Tapping the title opens the pro
 * version's store page and closes this screen, and the close icon just finishes.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

public class GoProActivity extends TriptrackActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pro);
        initReceiver();
        
        doAd();

        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(this);

        Button purchase = (Button) findViewById(R.id.purchaseButton);
        purchase.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setOnClickListener(this);

        initView();
    }

    @Override
    protected void initReceiver() {
        super.initReceiver();

        // Both actions are added to the base class's filter, but the override below acts only on
        // the items-ready action.
        mFilter.addAction("com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY");
        mFilter.addAction("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED");

        mReceiver = new TriptrackActivity.TriptrackerReceiver() {

            /** {@inheritDoc} */
            @Override
            public void onReceiveCustomized(Context context, Intent intent) {
                if (intent.getAction().equals("com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY")) {
                    initView();
                }
            }
        };
    }

    private void goPro() {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW, Uri.parse(Const.PLAY_STORE_URL_PRO));
        startActivity(promptInstall);
        finish();
    }

    private void initView() {
        Button purchaseButton = (Button) findViewById(R.id.purchaseButton);
        String price = mApp.getPurchasableItemPrice(PurchasableItem.unlock);
        // Each call reads the price again and rebuilds the label from the format string, so the
        // second call after the items are ready shows the loaded price.
        purchaseButton.setText(getString(R.string.triptrack_unlock_purchase, price));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.close) {
            finish();
        } else if (viewId == R.id.purchaseButton) {
            Intent i = new Intent();
            // This screen only sends the SKU; the purchase itself is left to whichever receiver
            // handles this action.
            i.setAction("com.velrator.triptracker.IA_PURCHASE_REQUESTED");
            i.putExtra("sku", PurchasableItem.unlock.getSku());
            sendBroadcast(i);
        } else if (viewId == R.id.title) {
            goPro();
        }
    }
}
