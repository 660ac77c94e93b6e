/*
 * Changes Bluetooth around a tracked trip according to the user's Bluetooth policy. When tracking
 * starts with Bluetooth off, it remembers that, then either does nothing, turns Bluetooth on with
 * a toast, or asks the user once per trip through a dialog. If the activity is paused, the dialog
 * is queued until it resumes. When tracking stops, restoreBluetooth turns Bluetooth back off if it
 * was off at the start, and the per-trip state is reset. All state is static, so only one trip's
 * Bluetooth state is tracked at a time.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.dialogfragments.CheckBoxDialog;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume;
import com.velrator.fragmentedtriptracklib.interfaces.CheckBoxDialogListener;

public class BluetoothHelper {

    /**
     * Stays null until a tracking start finds Bluetooth off, then becomes false. Restoring
     * Bluetooth resets it to null.
     */
    static Boolean originalBTState;
    static CheckBoxDialogListener checkBoxDialogListener;
    /**
     * Keeps the dialog from showing more than once per trip; it is set when the dialog appears and
     * cleared when tracking stops.
     */
    static boolean alreadyAsked = false;


    // Bluetooth Helpers

    public static void tripStatusChange(final Context context, final TripTrackApp.State state) {
        if (state.equals(TripTrackApp.State.STOPPED)) {
            // Restores first, then clears alreadyAsked so that the next trip may ask again.
            restoreBluetooth(context);
            alreadyAsked = false;
        }
        else if (state.equals(TripTrackApp.State.TRACKING)) {
            // A null adapter means the device has no Bluetooth, and the method then does nothing.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                boolean isEnabled = bluetoothAdapter.isEnabled();
                TripTrackApp app = (TripTrackApp) context.getApplicationContext();
                if (!isEnabled) {
                    // Records the off state only the first time, so a later TRACKING event after
                    // Bluetooth was switched on cannot overwrite it.
                    if (originalBTState == null)
                        originalBTState = false;

                    // Policy value 0 leaves Bluetooth alone, 1 enables it at once, and any other
                    // value asks the user.
                    if (app.getUserSettings().getBTPolicy().intValue() != 0) {
                        if (app.getUserSettings().getBTPolicy().intValue() == 1) {
                            // immediatly activate BT
                            bluetoothAdapter.enable();
                            Toast.makeText(context, R.string.triptrack_bt_activated, Toast.LENGTH_SHORT).show();
                        } else {
                            // ask the user whether to use BT
                            if (!alreadyAsked) {

                                // Let's verify we are visible before displaying the dialog
                                final TriptrackActivity tta = (TriptrackActivity)context;
                                // The context must be a TriptrackActivity here, or the cast
                                // throws. The dialog is opened only while the activity is visible.
                                if (!tta.mIsPaused)
                                {
                                    CheckBoxDialog.doOpenUseBluetoothDialog(context);
                                    alreadyAsked = true;
                                }
                                else{
                                    // Activity is paused, put the possible Bluetooth Dialog
                                    //  into the action on resume pipe
                                    tta.addActionOnResume(new ActionOnResume(context, new ActionOnResume.ActionOnResumeCallback() {
                                        // Rechecks visibility when the action runs. It returns
                                        // false if the activity is still paused and true once the
                                        // dialog has been shown.
                                        @Override
                                        public boolean doAction(Object object) {

                                            boolean done = true;
                                            // Let's verify we are visible before displaying the dialog
                                            TriptrackActivity tta = (TriptrackActivity)context;
                                            if (!tta.mIsPaused)
                                            {
                                                CheckBoxDialog.doOpenUseBluetoothDialog(context);
                                                alreadyAsked = true;
                                            }
                                            else {
                                                done = false;
                                            }
                                            return done;
                                        }
                                    }));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    public static void restoreBluetooth(Context context){
        // Does nothing unless a tracking start recorded that Bluetooth was off.
        if (originalBTState != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                boolean isEnabled = bluetoothAdapter.isEnabled();
                // Turns Bluetooth off only if it was off when tracking started and is on now,
                // whether it was turned on by policy, by the dialog, or by the user.
                if (!originalBTState && isEnabled) {
                    // reset to original state
                    bluetoothAdapter.disable();
                    Toast.makeText(context, R.string.triptrack_bt_deactivated, Toast.LENGTH_SHORT).show();
                }
            }
            // Clearing the state even when there is no adapter makes a second call do nothing.
            originalBTState = null;
        }
    }
}
