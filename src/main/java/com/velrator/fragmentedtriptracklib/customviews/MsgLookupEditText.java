/*
 * Offers autocomplete suggestions of stored messages while the user types. Each text change whose
 * length reaches the lookup minimum starts a background task. The task splits the text into
 * lowercase words of three or more letters, asks DbMessageDAO for matching messages, and returns
 * both the matches and the words to the UI thread. There the matches become a new adapter whose
 * rows highlight every occurrence of those words, and the dropdown is shown. Small request and
 * response objects carry the data between the task's steps.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MsgLookupEditText extends AutoCompleteTextView {

    private Context mContext;


    /**
     * Built from XML, hence the attrs constructor. The threshold and the length check in
     * asyncLookup use the same constant, so the widget's own filtering and the database lookup
     * start at the same text length.
     */
    public MsgLookupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setThreshold(Const.MIN_LENGTH_BEFORE_MSG_LOOKUP);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
            }
        });
        this.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit, so each keystroke past the minimum launches a separate lookup,
            // and each finished lookup replaces the adapter.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                asyncLookup(mContext, s.toString());
            }
        });
    }

    /**
     * Null or shorter text starts no lookup and leaves the current suggestions in place. The
     * locale is read here, on the calling thread, so the background task can lowercase words with
     * it.
     */
    protected void asyncLookup(Context c, String str) {
        if (str != null && str.length() >= Const.MIN_LENGTH_BEFORE_MSG_LOOKUP) {
            Locale locale = c.getResources().getConfiguration().locale;
            new MsgLookupTask().execute(new MsgLookupReq(str, locale));
        }
    }


    private class MsgLookupTask extends AsyncTask < MsgLookupReq, Void, MsgLookupResp > {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread, so the database query does not block typing. \P{Alpha} matches
         * anything but an ASCII letter. For "Meet at 5pm, gate B12" the words are Meet, at, pm,
         * gate and B, and only "meet" and "gate" pass the length filter. The TreeSet drops
         * duplicates and keeps the words sorted.
         */
        @Override
        protected MsgLookupResp doInBackground(MsgLookupReq... inputParams) {
            MsgLookupReq param = inputParams[0];
            MsgLookupResp resp = new MsgLookupResp();
            String[] words = param.getCurrentString().split("\\P{Alpha}+");
            Set < String > uniqueSequences = new TreeSet < String >();

            for (String w : words) {
                if (w.length() >= 3) {
                    uniqueSequences.add(w.toLowerCase(param.locale));
                }
            }

            Set < String > matches = DbMessageDAO.lookForAllMatches(uniqueSequences);

            resp.setMatches(new ArrayList < String >(matches));
            resp.setUniqueSequences(uniqueSequences);

            return resp;
        }

        /**
         * Runs on the UI thread, where setAdapter and showDropDown must be called. A fresh adapter
         * is built for each result, so the highlighted words always come from the same lookup as
         * the rows.
         */
        @Override
        protected void onPostExecute(MsgLookupResp resp) {
            String[] responses = new String[resp.getMatches().size()];
            responses = resp.getMatches().toArray(responses);
            ArrayAdapter < String > adapter = new MatchArrayAdaptor(mContext, android.R.layout.simple_list_item_1, responses, resp.getUniqueSequences());
            setAdapter(adapter);
            this.showDropDownI();
        }

        private void showDropDownI() {
            MsgLookupEditText.this.showDropDown();
        }
    }


    /**
     * Carries the typed text and the locale into the background task.
     */
    private class MsgLookupReq {

        MsgLookupReq(String currentString, Locale locale) {
            this.currentString = currentString;
            this.locale = locale;
        }

        String getCurrentString() {
            return currentString;
        }

        private String currentString;
        private Locale locale;

    }

    /**
     * Array adapter that draws every occurrence of the looked-up words in a match in red,
     * underlined and bold.
     */
    private class MatchArrayAdaptor extends ArrayAdapter < String > {

        int layoutResourceId;
        Context context;
        String[] data = null;

        public MatchArrayAdaptor(Context context, int layoutResourceId, String[] data, Set < String > uniqueSequences) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
            this.uniqueSequences = uniqueSequences;
        }

        private Set < String > uniqueSequences;


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // The list recycles rows, so a row is inflated only when none is handed in, and its
            // text is always reset below.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                                                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            TextView t = (TextView) row.findViewById(android.R.id.text1);

            String originalStr = data[position];
            SpannableString text = new SpannableString(originalStr);

            // highlight every occurrence of each looked-up sequence
            for (String seq : uniqueSequences) {

                // indexOf is case-sensitive and the sequences are lowercase, so only lowercase
                // occurrences in a match get styled.
                int index0 = originalStr.indexOf(seq);

                while (index0 >= 0) {
                    int len = seq.length();
                    text.setSpan(new ForegroundColorSpan(Color.RED), index0, index0 + len, 0);
                    text.setSpan(new UnderlineSpan(), index0, index0 + len, 0);
                    text.setSpan(new StyleSpan(Typeface.BOLD), index0, index0 + len, 0);
                    // Restarting one past the last hit also catches overlapping occurrences: "aaa"
                    // in "aaaa" is styled at 0 and again at 1.
                    index0 = originalStr.indexOf(seq, index0 + 1);
                }
            }
            t.setText(text);
            row.setTag(position);
            return row;
        }

    }


    private class MsgLookupResp {
        private ArrayList < String > matches;

        public ArrayList < String > getMatches() {
            return matches;
        }

        public void setMatches(ArrayList < String > matches) {
            this.matches = matches;
        }

        public Set < String > getUniqueSequences() {
            return uniqueSequences;
        }

        public void setUniqueSequences(Set < String > uniqueSequences) {
            this.uniqueSequences = uniqueSequences;
        }

        private Set < String > uniqueSequences;
    }


    private class PonderatedMatch {
        public void inc() {
            ponderation++;
        }

        private int ponderation;
        private String string;
    }
}
