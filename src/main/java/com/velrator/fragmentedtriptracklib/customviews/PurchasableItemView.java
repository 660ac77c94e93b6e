/*
 * Compound view that shows one purchasable item, with image, title, description and price,
 * inflated from its own layout into this LinearLayout. Callers fill it through the setters and
 * switch between the available and unavailable look with setAvailableForPurchase.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;

public class PurchasableItemView extends LinearLayout {

    private TextView mItemTitle;
    private TextView mItemDescrition;

    private TextView mPurchase;
    private ImageView mItemImage;

    private Context mContext;


    public PurchasableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated and the child fields stay null, so the setters
        // work only at run time.
        if (!this.isInEditMode()) {
            mContext = context;


            LayoutInflater.from(context).inflate(R.layout.purchasable_item_view, this, true);

            mItemImage    = (ImageView) findViewById(R.id.item_image);
            mItemTitle = (TextView) findViewById(R.id.item_title_label);
            mItemDescrition = (TextView) findViewById(R.id.item_description_label);
            mPurchase = (TextView) findViewById(R.id.item_purchase);
        }
    }

    /**
     * The int overloads take string resource ids, not numbers to display.
     */
    public void setTitle(int resId) {
        mItemTitle.setText(resId);
    }

    public void setTitle(String title) {
        mItemTitle.setText(title);
    }



    public void setDescription(int resId) {
        mItemDescrition.setText(resId);
    }

    public void setDescription(String description) {
        mItemDescrition.setText(description);
    }

    public void setImageResource(int resId) {
        mItemImage.setImageResource(resId);
    }

    public void setPrice(String price) {
        mPurchase.setText(price);
    }

    /**
     * OR adds the strike-through flag and AND with its complement removes it, leaving the views'
     * other paint flags unchanged. An unavailable item also gets its image faded to 20% opacity
     * and the whole view disabled. The description is never struck through.
     */
    public void setAvailableForPurchase(boolean available) {
        if (!available) {
            mItemTitle.setPaintFlags(mItemTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mPurchase.setPaintFlags(mPurchase.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mItemImage.setAlpha(0.2f);
            this.setEnabled(false);
        }
        else {
            mItemTitle.setPaintFlags(mItemTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mPurchase.setPaintFlags(mPurchase.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mItemImage.setAlpha(1f);
            this.setEnabled(true);
        }
    }
}
