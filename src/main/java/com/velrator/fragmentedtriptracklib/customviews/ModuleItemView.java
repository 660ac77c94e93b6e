/*
 * Compound LinearLayout that inflates module_item_view into itself and holds a main text, an
 * optional sub text and a circular image. The sub text stays hidden until a sub text is set.
 * setPositive and setNegative recolor the texts, the image border and the sub text background;
 * setNeutral leaves them as they are.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;

public class ModuleItemView extends LinearLayout {
    private Context mContext;
    private TextView mItemText;
    private TextView mItemSubText;
    private CircleImageView mItemImage;

    public ModuleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated and the fields stay null, so any setter called
        // there would throw.
        if (!isInEditMode()) {
            mContext = context;
            LayoutInflater.from(context).inflate(R.layout.module_item_view, this, true);

            mItemText = (TextView) findViewById(R.id.item_text);
            mItemSubText = (TextView) findViewById(R.id.item_sub_text);
            mItemImage = (CircleImageView) findViewById(R.id.item_image);

            // INVISIBLE rather than GONE keeps the sub text's space, so the item's height does not
            // change when a sub text appears.
            mItemSubText.setVisibility(View.INVISIBLE);
        }
    }

    // --- Setters ---------------------------------------------------------------------------------

    public void setText(int resid) {
        mItemText.setText(resid);
    }

    public void setText(String text) {
        mItemText.setText(text);
    }

    public void setImageResource(int resid) {
        mItemImage.setImageResource(resid);
    }

    public void setImageBitmap(Bitmap bm) {
        mItemImage.setImageBitmap(bm);
    }

    public void setSubText(int resid) {
        // Resolves the resource through the stored context and reuses the String overload, so both
        // overloads make the sub text visible.
        setSubText(mContext.getString(resid));
    }

    public void setSubText(String text) {
        mItemSubText.setText(text);
        mItemSubText.setVisibility(View.VISIBLE);
    }

    public void setNeutral() {
    }

    public void setPositive() {
        mItemText.setTextColor(ContextCompat.getColor(mContext, R.color.text_on_corporate_color));
        mItemSubText.setTextColor(ContextCompat.getColor(mContext, R.color.text_on_corporate_color));
        mItemImage.setBorderColor(ContextCompat.getColor(mContext, R.color.text_on_corporate_color));
        mItemSubText.setBackgroundResource(R.drawable.module_selector_item_subtext_background);
    }

    public void setNegative() {
        mItemText.setTextColor(Color.RED);
        mItemSubText.setTextColor(Color.RED);
        mItemImage.setBorderColor(Color.RED);
        mItemSubText.setBackgroundResource(R.drawable.module_selector_item_subtext_background_invalid);
    }
}
