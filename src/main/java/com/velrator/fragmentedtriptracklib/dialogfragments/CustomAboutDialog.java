/*
 * Builds an about dialog that shows app information with tappable links, share and rate buttons,
 * and a section that switches between a locked view and an unlocked view. The locked view offers
 * an unlock code or a priced purchase. onCreateDialog inflates the layout, keeps the section views
 * in fields and wires click handlers. These share text through a chooser, ask the host activity to
 * open the store or take an unlock code, broadcast a purchase request, or open a comparison
 * activity. initView reads the unlocked flag, price and version from the application object and
 * refreshes those fields. While the fragment is resumed, a broadcast receiver listens for the
 * unlock broadcast and calls initView again, so the dialog switches to the unlocked view without
 * being reopened.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.GoProActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.interfaces.OnGooglePlayActionListener;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

public class CustomAboutDialog extends DialogFragment {
    /**
     * Used as the fragment tag when doOpenAboutDialog shows the dialog.
     */
    private static final String TAG = CustomAboutDialog.class.toString();

    private LinearLayout mLockedContainer;
    private LinearLayout mUnlockedContainer;
    private TextView mVersionText;
    private TextView mUpdateControl;
    private TextView mLockedText;
    private TextView mUnlockedText;
    private Button mUnlockCodeControl;
    private Button mUnlockPurchaseControl;
    private ImageView mCompareImage;
    /**
     * While non-null, initView applies this color to the section texts and buttons and also picks
     * the black compare icon.
     */
    private Integer mColor = Color.BLACK;

    /**
     * Set in onCreateDialog; initView does nothing until it is set.
     */
    private TripTrackApp mApp;

    public static CustomAboutDialog newInstance() {
        return new CustomAboutDialog();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();
        // The application context is cast to TripTrackApp; the version string, unlocked flag and
        // item price all come from it.
        mApp = (TripTrackApp) context.getApplicationContext();

        SpannableString s = new SpannableString(context.getString(R.string.triptracker_about_msg, mApp.getCodeVersion(true)));
        // Linkify turns web and e-mail addresses in the formatted message into link spans, and the
        // movement method set below makes them respond to taps.
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialoglayout = inflater.inflate(R.layout.about_dialog, null);
        TextView tv = (TextView) dialoglayout.findViewById(R.id.aboutcontent);
        tv.setText(s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        Button buttonShare = (Button) dialoglayout.findViewById(R.id.about_share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is a formatted string with the store address constant inserted,
                // sent as plain text so the chooser lists the apps that accept it.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        c.getString(
                                R.string.triptrack_about_share_text,
                                Const.PLAY_STORE_URL_PRO
                        )
                );
                sendIntent.setType("text/plain");
                c.startActivity(
                        Intent.createChooser(
                                sendIntent,
                                c.getResources().getText(
                                        R.string.triptrack_about_share_app
                                )
                        )
                );
            }
        });
        Button buttonRate = (Button) dialoglayout.findViewById(R.id.about_rate);
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host activity must implement OnGooglePlayActionListener; the cast runs on
                // each click, so a host without it fails at click time rather than when the dialog
                // opens.
                OnGooglePlayActionListener googlePlayAction = (OnGooglePlayActionListener) getActivity();
                googlePlayAction.gotoStore();
            }
        });

        mUnlockedContainer = (LinearLayout) dialoglayout.findViewById(R.id.unlockedContainer);
        mLockedContainer = (LinearLayout) dialoglayout.findViewById(R.id.lockedContainer);
        mVersionText = (TextView) dialoglayout.findViewById(R.id.versionText);
        mUpdateControl = (TextView) dialoglayout.findViewById(R.id.updateControl);
        mLockedText = (TextView) dialoglayout.findViewById(R.id.lockedText);
        mUnlockedText = (TextView) dialoglayout.findViewById(R.id.unlockedText);
        mUnlockCodeControl = (Button) dialoglayout.findViewById(R.id.unlockWithCodeControl);
        mUnlockPurchaseControl = (Button) dialoglayout.findViewById(R.id.unlockWithPurchaseControl);
        mCompareImage = (ImageView) dialoglayout.findViewById(R.id.compareImage);
        // The update link starts hidden; its handler opens the store the same way the rate button
        // does.
        mUpdateControl.setVisibility(View.GONE);
        mUpdateControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnGooglePlayActionListener googlePlayAction = (OnGooglePlayActionListener) getActivity();
                googlePlayAction.gotoStore();

            }
        });
        mUnlockCodeControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking by code requires the host activity to be a TriptrackActivity.
                TriptrackActivity activity = (TriptrackActivity) getActivity();
                activity.enterUnlockCode();
            }
        });
        mUnlockPurchaseControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase is not run here: a broadcast with this action carries the unlock
                // item's SKU under the "sku" extra to whichever receiver handles it, and the
                // receiver below refreshes the view when an unlock broadcast arrives.
                Intent purchaseIntent = new Intent();
                purchaseIntent.setAction("com.velrator.triptracker.IA_PURCHASE_REQUESTED");
                purchaseIntent.putExtra("sku", PurchasableItem.unlock.getSku());
                getActivity().sendBroadcast(purchaseIntent);
            }
        });
        mCompareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GoProActivity.class);
                startActivity(intent);

            }
        });
        TextView aboutCredit = (TextView) dialoglayout.findViewById(R.id.aboutCredits);
        Linkify.addLinks(new SpannableString(Const.CREDITS_01), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // The credits are rendered from HTML, and the movement method makes their links tappable.
        aboutCredit.setText(Html.fromHtml(Const.CREDITS_01));
        aboutCredit.setMovementMethod(LinkMovementMethod.getInstance());

        // Fills the section views once so the dialog opens in the right state; onResume repeats
        // this each time the fragment resumes.
        initView();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_about)
                .setCancelable(true)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.triptrack_ok, null)
                .setView(dialoglayout)
                .create();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so the receiver is active only while the
        // fragment is resumed; the two calls must stay paired, because Android throws when
        // unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("com.velrator.triptracker.IA_APP_UNLOCKED"));
        // Re-reads the state on every resume, which covers an unlock or a price change that
        // happened while the fragment was paused and the receiver was not registered.
        initView();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the unlock action triggers a refresh; the null check covers intents that carry
            // no action.
            if (action != null && action.equals("com.velrator.triptracker.IA_APP_UNLOCKED")) {
                initView();
            }
        }
    };

    public static void doOpenAboutDialog(Context c) {
        // The context must be a FragmentActivity so the support fragment manager can be reached.
        FragmentActivity fa = (FragmentActivity) c;
        FragmentManager fm = fa.getSupportFragmentManager();
        CustomAboutDialog sd = CustomAboutDialog.newInstance();
        sd.show(fm, TAG);
    }

    private void initView() {
        if(null==mApp){
            return;
        }
        // Exactly one of the two containers is visible: the unlocked one when the app reports
        // ad-free, otherwise the locked one, with the purchase button labelled with the current
        // price of the unlock item.
        if (mApp.isAdFree()) {
            mUnlockedContainer.setVisibility(View.VISIBLE);
            mLockedContainer.setVisibility(View.GONE);
        } else {
            mUnlockedContainer.setVisibility(View.GONE);
            mLockedContainer.setVisibility(View.VISIBLE);
            String price = mApp.getPurchasableItemPrice(PurchasableItem.unlock);
            mUnlockPurchaseControl.setText(getActivity().getString(R.string.triptrack_unlock_purchase, price));
            mUnlockPurchaseControl.invalidate();
        }
        String version = mApp.getCodeVersion(true);
        mVersionText.setText(getString(R.string.triptrack_short_about_version, version));
        if (mColor != null) {
            mLockedText.setTextColor(mColor.intValue());
            mVersionText.setTextColor(mColor.intValue());
            mUnlockedText.setTextColor(mColor.intValue());
            mUnlockCodeControl.setTextColor(mColor.intValue());
            mUnlockPurchaseControl.setTextColor(mColor.intValue());
            mCompareImage.setImageResource(R.drawable.ic_compare_black);
        }
    }
}
