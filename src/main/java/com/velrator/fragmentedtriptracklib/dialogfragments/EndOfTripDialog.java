/*
 * Asks the user to confirm that trip tracking should stop, then opens either the trip metadata
 * editor or trip deletion. openEndOfTripSequence builds the fragment through newInstance, which
 * stores the trip id in the arguments bundle, and shows it; onCreateDialog reads the id back and
 * builds an AlertDialog. On confirmation the host is told the trip stopped, and the app's current
 * trip data picks the next step. The host must be a FragmentActivity and a
 * TripStatusChangeListener, and on the no-points path a TriptrackActivity, for the casts to
 * succeed.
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
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.interfaces.TripStatusChangeListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public class EndOfTripDialog extends DialogFragment {

    /**
     * Fragment tag passed to show in openEndOfTripSequence.
     */
    public static final String TAG = "EndOfTripUiSequenceHelper";
    private static final String TRIP_ID = "tripId";

    private Context mContext;
    private Integer mTripId;
    private TripTrackApp mApp;


    /**
     * The trip id travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static EndOfTripDialog newInstance(int tripId) {
        EndOfTripDialog frag = new EndOfTripDialog();
        Bundle args = new Bundle();
        args.putInt(TRIP_ID, tripId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTripId = getArguments().getInt(TRIP_ID);
        mContext = this.getActivity();
        mApp = (TripTrackApp)mContext.getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.triptrack_stop_tracking_question_title)
                .setMessage(R.string.triptrack_stop_tracking_question_message)
                .setPositiveButton(R.string.triptrack_stop_tracking_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        TripStatusChangeListener tripStatusChangeListener = (TripStatusChangeListener)mContext;
                        tripStatusChangeListener.onTripStopped();

                        ClientTripData ctd = mApp.getTripData();
                        // Only a trip with at least one recorded point goes to the metadata
                        // editor; a null trip or one with zero points gets the toast and is handed
                        // to deleteTrip.
                        if(ctd != null && ctd.getNbPoints() > 0){
                            TripMetaDataEditorDialog.openTripMetaDataEditorDialog(mContext, mTripId, true);
                        }else{
                            Toast.makeText(mContext, R.string.triptrack_trip_has_no_points, Toast.LENGTH_SHORT).show();
                            TriptrackActivity tta = (TriptrackActivity)mContext;
                            tta.deleteTrip(ctd);
                        }
                    }
                })
                .setNegativeButton(R.string.triptrack_stop_tracking_no, null);

        return builder.create();
    }

    /**
     * The Context must be a FragmentActivity, because the dialog is shown on its support fragment
     * manager.
     */
    public static EndOfTripDialog openEndOfTripSequence(Context c, int tripId){
        EndOfTripDialog ee = EndOfTripDialog.newInstance(tripId);
        FragmentActivity fa = (FragmentActivity)c;
        FragmentManager fm = fa.getSupportFragmentManager();
        ee.show(fm, TAG);
        return ee;
    }
}
