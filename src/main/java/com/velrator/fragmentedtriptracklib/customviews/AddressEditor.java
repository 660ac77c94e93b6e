/*
 * Compound view for the start or end address of a trip: a marker icon, a formatted date, an
 * editable address field and a search button that reverse-geocodes a trip point into that field.
 * setAddress stores type, text and date, and init copies them into the views. setTripPoint enables
 * searching. A click either asks before overwriting existing text or runs a GeocoderAsyncTask
 * whose callback fills the field. mAsyncTask is the shared state that marks a running search;
 * syncButtons reads it to swap the button and the progress bar, and detaching from the window
 * cancels the task.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderReq;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderResp;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;

import java.util.Date;

public class AddressEditor extends LinearLayout implements View.OnClickListener {

    /**
     * Non-null while a search task is held; isSearching reports it, and syncButtons uses it to
     * choose between the button and the progress bar.
     */
    private AsyncTask<GeocoderReq, Void, GeocoderResp> mAsyncTask;

    public enum AddressType {
        START, END
    }

    // GUI
    private ImageView mAddressIconView;
    private TextView mAddressDateView;
    private EditText mAddressEditView;
    private ImageButton mSearchButtonView;
    private ProgressBar mSearching;

    // Values
    private AddressType mAddressTypeValue;
    /**
     * Chosen by init from the address type and handed to the overwrite dialog, so the dialog's
     * result can tell whether the start or the end address is meant.
     */
    private DialogAction mDialogAction;
    private String mAddressValue;
    private Date mDateValue;
    private ClientTripPoint mTripPoint;

    // Attributes
    private Integer mType;

    private Context mContext;

    /**
     * No layout is inflated and mContext stays unset here, so every view field is null and init
     * skips all of its branches.
     */
    public AddressEditor(Context context) {
        super(context);
        init();
    }

    public AddressEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the view returns before reading attributes or inflating, so the
        // fields stay null.
        if (isInEditMode()) {
            return;
        }

        // Retrieve the XML attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AddressEditor, 0, 0);
        try {
            mType = a.getInteger(R.styleable.AddressEditor_addrType, 0);
        } finally {
            a.recycle();
        }

        mContext = context;
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout.
        View v = LayoutInflater.from(context).inflate(R.layout.addresseditor, this, true);

        mAddressIconView = (ImageView) v.findViewById(R.id.addresseditor_icon);
        mAddressDateView = (TextView) v.findViewById(R.id.addresseditor_date);

        mAddressEditView = (EditText) v.findViewById(R.id.addresseditor_textEditor);
        mSearchButtonView = (ImageButton) v.findViewById(R.id.addresseditor_searchButton);

        mSearching = (ProgressBar) v.findViewById(R.id.addresseditor_searchingProgressBar);

        mSearchButtonView.setOnClickListener(this);

        init();
        // No task exists yet, so this shows the search button and hides the progress bar.
        syncButtons();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any running search when the view leaves the window.
        killSearch();
    }

    public void setTripPoint(ClientTripPoint tripPoint) {
        mTripPoint = tripPoint;
        // Searching needs a trip point; until one is set, onClick does nothing.
        mSearchButtonView.setEnabled(true);
    }

    public void setAddress(AddressType addressType, String address, Date date) {
        mAddressTypeValue = addressType;
        mAddressValue = address;
        mDateValue = date;
        // Values are stored first and then pushed into the views; a null argument leaves the
        // matching view as it was.
        init();
    }

    /**
     * Copies each stored value into its view when both exist, and requests a layout if any view
     * changed. START shows the start marker and picks OVERRIDE_FROM_POSTAL_ADDRESS; END shows the
     * end marker and picks OVERRIDE_TO_POSTAL_ADDRESS.
     */
    private void init() {
        boolean rl = false;

        if (mAddressIconView != null && mAddressTypeValue != null) {
            Bitmap b = null;
            rl = true;
            switch (mAddressTypeValue) {
                case START:
                    b = UserMarker.getTripMarker(mContext, UserMarker.Type.START);
                    mDialogAction = DialogAction.OVERRIDE_FROM_POSTAL_ADDRESS;
                    break;
                case END:
                    b = UserMarker.getTripMarker(mContext, UserMarker.Type.END);
                    mDialogAction = DialogAction.OVERRIDE_TO_POSTAL_ADDRESS;
                    break;
                default:
                    break;
            }
            mAddressIconView.setImageBitmap(b);
        }

        if (mAddressDateView != null && mDateValue != null) {
            TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
            // The cast requires the application context to be a TripTrackApp, which supplies the
            // time format.
            mAddressDateView.setText(app.getFormattedTime(mDateValue.getTime()));
            rl = true;
        }

        if (mAddressEditView != null && mAddressValue != null) {
            mAddressEditView.setText(mAddressValue);
            rl = true;
            Log.d("triptrack", "Setting address '" + mAddressValue + "' to view tag =" + this.getTag());
        }

        if (rl) {
            requestLayout();
        }
    }

    /**
     * Unlike the three-argument overload, this writes only the text field and keeps the stored
     * type, date and address.
     */
    public void setAddress(String addr) {
        mAddressEditView.setText(addr);
    }

    public String getAddress() {
        // Surrounding whitespace is trimmed and blank text becomes null, e.g. '   ' gives null and
        // ' Main St ' gives 'Main St'.
        String s = mAddressEditView.getText().toString().trim();
        if (s == null || s.length() == 0) {
            s = null;
        }
        return s;
    }

    // ---------------------------------------------
    // Asynctask to retrieve the address
    // ---------------------------------------------
    public Boolean isSearching() {
        return mAsyncTask != null;
    }

    public void doSearch() {
        // The progress bar is shown before the task is created, because isSearching would still
        // report false at this point.
        syncButtons(true);
        // get the address
        GeocoderReq req = new GeocoderReq();
        req.setContext(mContext);
        req.setTripPoint(mTripPoint);
        req.setGeocoderResponseInterface(new GeocoderResponseListener() {

            @Override
            public void onResponse(Boolean success, TripPointAddress tpAddress) {
                // Cleared before syncButtons, so the button comes back whether or not the lookup
                // succeeded.
                mAsyncTask = null;
                syncButtons();

                if (success) {
                    String address = tpAddress.getAddress();
                    String city = tpAddress.getCity();
                    @SuppressWarnings("unused")
                    String country = tpAddress.getCountry();

                    // Only the street address and city are passed into the format string.
                    String addressString = getResources().getString(R.string.triptrack_addressonly_add_pc, address,
                            city);
                    mAddressEditView.setText(addressString);
                }
            }
        });
        // Holding the returned task marks the search as running until the callback clears it.
        mAsyncTask = new GeocoderAsyncTask().execute(req);
    }

    public void killSearch() {
        if (mAsyncTask != null) {
            // cancel(true) may also interrupt the worker thread if it is already running.
            mAsyncTask.cancel(true);
        }
    }

    private void syncButtons() {
        syncButtons(isSearching());
    }

    private void syncButtons(boolean searching) {
        if (searching) {
            mSearchButtonView.setVisibility(GONE);
            mSearching.setVisibility(VISIBLE);
        } else {
            mSearchButtonView.setVisibility(VISIBLE);
            mSearching.setVisibility(GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing without a trip point. Existing text is not overwritten directly: a
        // dialog carrying mDialogAction asks first. Empty text starts the search at once.
        if (mTripPoint != null) {
            String s = getAddress();
            if (s != null) {
                SimpleDialog.doOpenSimpleDialog(mContext, mDialogAction,
                        R.string.triptrack_addresseditor_adress_not_empty_title,
                        R.string.triptrack_addresseditor_adress_not_empty_message,
                        R.string.triptrack_addresseditor_button, R.string.triptrack_cancel);
            } else {
                doSearch();
            }
        }
    }
}
