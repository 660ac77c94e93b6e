/*
 * Builds contact suggestion rows in which every case-insensitive occurrence of a query string in
 * the display name and email is drawn red, underlined and bold. The constructor lowercases the
 * query once with the US locale. getView reuses or inflates a row and finds each match with
 * indexOf. It then lays spans over those matches before setting both texts.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.contact.MonoEmailContact;

import java.util.Locale;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class ContactItemListAdapter extends ArrayAdapter<MonoEmailContact> {

    private final Context mContext;
    private final Vector<MonoEmailContact> mContacts;
    private String mString;

    public ContactItemListAdapter(Context context, String string, Vector<MonoEmailContact> values) {
        super(context, R.layout.list_item_layout, values);
        // Lowercased once here so that each getView compares against lowercased text; a null query
        // turns highlighting off entirely.
        mString = (string != null) ? string.toLowerCase(Locale.US) : null;
        mContext = context;
        mContacts = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.autocomplete_contact_list_item_layout, parent, false);
        }

        MonoEmailContact contact = getItem(position);

        if (contact != null) {
            int from;
            TextView name = (TextView) v.findViewById(R.id.contactName);
            TextView email = (TextView) v.findViewById(R.id.contactEmail);
            String originalDisplayName = contact.getDisplayName();
            SpannableString nameSpannable = new SpannableString(originalDisplayName);
            // The empty check matters because indexOf of an empty string matches at every index,
            // which would span nothing but loop over the whole name.
            if (mString != null && !mString.isEmpty()) {
                // Each search restarts at from + 1, so overlapping matches are all found: query
                // "aa" in "Aaa" spans 0–2 and 1–3. The offsets come from a lowercased copy but are
                // applied to the original name, so they line up only while lowercasing keeps the
                // length.
                for (from = originalDisplayName.toLowerCase(Locale.US).indexOf(mString); from >= 0; from = originalDisplayName.toLowerCase(Locale.US).indexOf(mString, from + 1)) {
                    int to = from + mString.length();
                    nameSpannable.setSpan(new ForegroundColorSpan(Color.RED), from, to, 0);
                    nameSpannable.setSpan(new UnderlineSpan(), from, to, 0);
                    nameSpannable.setSpan(new StyleSpan(Typeface.BOLD), from, to, 0);
                }
            }
            // The email is shown lowercased, so the offsets found by indexOf apply directly to the
            // displayed text.
            String originalEmail = contact.getEmail().toLowerCase(Locale.US);
            SpannableString emailSpannable = new SpannableString(originalEmail);
            if (mString != null && !mString.isEmpty()) {
                for (from = originalEmail.indexOf(mString); from >= 0; from = originalEmail.indexOf(mString, from + 1)) {
                    int to = from + mString.length();
                    emailSpannable.setSpan(new ForegroundColorSpan(Color.RED), from, to, 0);
                    emailSpannable.setSpan(new UnderlineSpan(), from, to, 0);
                    emailSpannable.setSpan(new StyleSpan(Typeface.BOLD), from, to, 0);
                }
            }
            name.setText(nameSpannable);
            email.setText(emailSpannable);
        }

        return v;
    }

}
