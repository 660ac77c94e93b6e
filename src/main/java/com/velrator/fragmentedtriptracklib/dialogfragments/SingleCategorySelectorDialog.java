/*
 * Shows every PredefCategory as a single-choice list with the current category pre-checked, and
 * reports the tapped category to the host activity through OnSingleCategorySelected before
 * dismissing. doOpen stores the current category name in the arguments. onCreateDialog converts it
 * back with findCategoryFromString and builds the list. onClick maps the tapped position back to a
 * category through mCategories.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.customviews.CategoryListAdapter;
import com.velrator.fragmentedtriptracklib.interfaces.OnSingleCategorySelected;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Arrays;

public class SingleCategorySelectorDialog extends DialogFragment implements DialogInterface.OnClickListener{

	public static final String TAG = SingleCategorySelectorDialog.class.getCanonicalName();
	private final static String CURRENT_CATEGORY = "currentCategory";
    private PredefCategory mCurrentCategory;
    /**
     * Table from list position to category, filled in onCreateDialog in values() order, the same
     * order the adapter uses, so the which index in onClick picks the matching constant.
     */
    private PredefCategory[] mCategories = new PredefCategory[PredefCategory.values().length];
	private OnSingleCategorySelected mOnSingleCatagorySelectedListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		//Retrieve current category
		String cc = getArguments().getString(CURRENT_CATEGORY);
		mCurrentCategory = PredefCategory.findCategoryFromString(cc);
		
		// Verify that the calling activity has implemented interface OnSingleCategorySelected
		try {
			// A failed cast is logged and its stack trace printed, but it is not rethrown.
			mOnSingleCatagorySelectedListener = (OnSingleCategorySelected) getActivity();
		} catch (ClassCastException e) {
			// The calling class doesn't implement the interface
			Log.e("triptrack", getActivity().getClass().toString() + " must implement OnSingleCategorySelected" );
			e.printStackTrace();
		}
		
		TripTrackApp app = (TripTrackApp) getActivity().getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_assign_category);

		//setup array of Category string textIds
		int n = PredefCategory.values().length;
		String[] choiceList = new String[n];
		int i=0;
		// Stays -1 when no constant equals mCurrentCategory, which leaves no item checked.
		int selected = -1;
		for (PredefCategory pc : PredefCategory.values()) {
			choiceList[i] = app.getString(pc.getStringRes());
			mCategories[i] = pc;
			if (pc.equals(mCurrentCategory)) {
				selected = i;
			}
			i++;
		}
		// The adapter gets a fresh list from values(), so its positions line up with mCategories;
		// setSelected passes it the same pre-checked index.
		CategoryListAdapter cla = new CategoryListAdapter(getActivity(), new ArrayList<PredefCategory>(Arrays.asList(PredefCategory.values())));
		builder.setSingleChoiceItems(cla, selected, this);
		cla.setSelected(selected);
		return builder.create();
		
	}

	/**
	 * Only the category name goes into the arguments, so it survives fragment recreation.
	 */
	public static SingleCategorySelectorDialog newInstance(Context c, String category) {
		SingleCategorySelectorDialog frag = new SingleCategorySelectorDialog();
		Bundle args = new Bundle();
		putArgs(args, category);
		frag.setArguments(args);
		return frag;
	}

	private static void putArgs(Bundle args, String category) {
		args.putString(CURRENT_CATEGORY, category);
	}
	
	/**
	 * c must be a FragmentActivity; the dialog is shown under the class-name TAG.
	 */
	public static SingleCategorySelectorDialog doOpen(Context c, String currentCategory ) {
		//Retrieve support fragment manager from the calling activity context
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		
		//Create new instance of SingleCategorySelectorDialog object
		SingleCategorySelectorDialog sd = newInstance(c, currentCategory);
		
		//Display the dialog using the TAG
		sd.show(fm, TAG);
		return sd;		
	}
	
	/**
	 * which is the tapped row index; tapping a row confirms at once, since the builder adds no OK
	 * button.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Call user's implementation for OnCategorySelected interface
		mOnSingleCatagorySelectedListener.onCategorySelected(mCategories[which]);

		//Dismiss the current dialog
		dialog.dismiss();		
	}
}
