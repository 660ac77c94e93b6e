/*
 * Tells the user the maximum trip count has been reached, with that number filled into the
 * message, and offers three buttons. One compares versions in GoProActivity, one opens
 * SearchTripHistoryActivity so trips can be deleted, and one opens the pro listing address from
 * Const in a viewer. Each button only starts an activity, and the dialog keeps no state of its
 * own.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.velrator.fragmentedtriptracklib.GoProActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.SearchTripHistoryActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Const;

public class DeleteOrGoProDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Declared final so the button listeners can capture it.
		final Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TripTrackApp app = (TripTrackApp) context.getApplicationContext();
		// The limit comes from the app and fills the placeholder in the format string.
		int nbMax = app.getNbMaxTrips();
		String content = context.getString(
				R.string.triptrack_max_trips_reached_lite, nbMax);
		builder.setTitle(R.string.triptrack_inbox_msg_details_title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(content)
				.setNeutralButton(
						R.string.triptrack_max_trips_reached_compare,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog,
									final int id) {
								Intent intent = new Intent(context,
										GoProActivity.class);
								// Started through the fragment itself rather than the captured
								// context, unlike the other two buttons.
								startActivity(intent);
							}

						})
				.setPositiveButton(
						R.string.triptrack_max_trips_reached_delete,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog,
									final int id) {
								Intent intent = new Intent(context,
										SearchTripHistoryActivity.class);
								context.startActivity(intent);
							}
						})
				.setNegativeButton(R.string.triptrack_max_trips_reached_go_pro,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog,
									final int id) {
								// ACTION_VIEW with a parsed URI lets the system pick an app that
								// can open that address.
								context.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(Const.PLAY_STORE_URL_PRO)));
							}

						});
		return builder.create();
	}

	/**
	 * The Context must be a FragmentActivity; the fragment is shown under the tag "deleteOrGoPro".
	 */
	public static void doOpenDeleteOrGoProDialog(Context c) {
		FragmentActivity fa = (FragmentActivity) c;
		FragmentManager fm = fa.getSupportFragmentManager();
		new DeleteOrGoProDialog().show(fm, "deleteOrGoPro");
	}
}
