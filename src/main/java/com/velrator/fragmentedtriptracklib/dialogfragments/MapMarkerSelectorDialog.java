package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.interfaces.MapMarkerSelectionListener;

import java.util.ArrayList;

/**
 * Lets the user pick which marker types the map shows. The app-wide selection changes only when OK
 * is pressed.
 */
public class MapMarkerSelectorDialog extends DialogFragment {

    public static final String TAG = MapMarkerSelectorDialog.class.getCanonicalName();

    private MapMarkerSelectionListener mapMarkerSelectionListener;

    /**
     * Indices of the checked entries in R.array.markerSelection.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        try {
            // If the activity does not implement the listener, the error is only logged and the
            // listener stays null.
            mapMarkerSelectionListener = (MapMarkerSelectionListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("triptrack", getActivity().getClass().toString() + " must implement MapMarkerSelectionListener");
            e.printStackTrace();
        }

        TripTrackApp app = (TripTrackApp) getActivity().getApplicationContext();
        // This array is both the initial checked state and the length bound. It must have one
        // entry per item in R.array.markerSelection. A copy: the list ticks it in place.
        boolean[] initialSelection = app.getMapMarkerSelection().clone();
        // Converts the flags to indices, e.g. {true, false, true} gives [0, 2].
        for(int i=0;i<initialSelection.length;i++){
            if(initialSelection[i])
                mSelectedItems.add(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.triptrack_marker_select_title)
                .setMultiChoiceItems(R.array.markerSelection, initialSelection,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // remove(Integer.valueOf(which)) removes by value. remove(int)
                                // would remove by position and drop the wrong entry.
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    mSelectedItems.add(which);
                                } else if (mSelectedItems.contains(which)) {
                                    // Else, if the item is already in the array, remove it
                                    mSelectedItems.remove(Integer.valueOf(which));
                                }
                            }
                        })
                        // Set the action buttons
                .setPositiveButton(R.string.triptrack_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK, so save the mSelectedItems results somewhere
                        // or return them to the component that opened the dialog
                        TripTrackApp app = (TripTrackApp) getActivity().getApplicationContext();
                        // Every flag is cleared first, so any marker missing from mSelectedItems
                        // ends up deselected.
                        int nb = app.getMapMarkerSelection().length;
                        for (int i = 0; i < nb; i++) {
                            app.setMapMarkerSelection(i, false);
                        }
                        for (Integer i : mSelectedItems) {
                            app.setMapMarkerSelection(i, true);
                        }
                        // The listener is notified only after the app selection has been fully
                        // rewritten.
                        mapMarkerSelectionListener.onMapMarkerSelectionChanged();
                    }
                })
                .setNegativeButton(R.string.triptrack_cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves the app selection untouched. Toggles made in the dialog are
                    // simply dropped.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }
}
