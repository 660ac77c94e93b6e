/*
 * Holds an int in mValue and stores it as a string. The first value comes from storage or from the
 * XML default, each dialog opening builds a fresh SeekBar at the current value, and closing with
 * OK stores the new progress if the change listener accepts it.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks an integer from 0 to android:max with a seek bar in a dialog. The value is persisted as
 * a string, the form in which PersistentUserSettings reads it back (for example strokeWidth).
 */
public class SeekBarPreference extends DialogPreference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int mMax;
    private int mValue;
    private SeekBar mSeekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:max straight from the XML attributes, falling back to 100 when it is
        // absent.
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is kept as text so that onSetInitialValue parses it the same way as a stored
        // value.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current mValue (0 on a new instance) is the fallback if nothing is
        // stored yet. Integer.valueOf throws on non-numeric text.
        String value = restorePersistedValue ? getPersistedString(String.valueOf(mValue)) : (String) defaultValue;
        mValue = Integer.valueOf(value);
        if (!restorePersistedValue) {
            // Writes the XML default to storage on first use so later reads find a value.
            persistString(value);
        }
    }

    @Override
    protected View onCreateDialogView() {
        // A new bar is made for every opening so that it starts at the last accepted value.
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mValue);
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String value = String.valueOf(mSeekBar.getProgress());
        // A cancelled dialog keeps the old value, and the listener, which receives the string
        // form, can veto the change.
        if (positiveResult && callChangeListener(value)) {
            mValue = mSeekBar.getProgress();
            persistString(value);
        }
    }
}
