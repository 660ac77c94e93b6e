package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.support.v4.app.DialogFragment;

/**
 * Base class for TripTrack dialogs. Can include an extra object with
 * methods for setting/getting it.
 */
public class TripTrackDialogFragment extends DialogFragment {

	/**
	 * Optional container for extra information to be passed to dialog
	 */
	private Object extraObject;

	/**
	 * Untyped, and null until set. Callers cast it back to the type they stored.
	 */
	public Object getExtraObject() {
		return extraObject;
	}

	public void setExtraObject(Object extraObject) {
		this.extraObject = extraObject;
	}
}
