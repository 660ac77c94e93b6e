/*
 * Composes a trip message made of text, an optional image, or both, and posts it. The text and
 * image fragments report edits through onTextChange and onImageChange, which store mText and
 * mBitmap and enable the post button only when hasDataValid holds. Text alone goes to the inbox
 * right away; an image is first uploaded by ImageUploadTask behind a modal spinner, and on success
 * the activity caches the image, counts it, logs it and posts a JSON message that holds its URL.
 * The current bitmap is kept across recreation in the saved-state bundle, and back with unsent
 * text asks for confirmation through SimpleDialog, answered in onPositive and onNegative.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.bitmapuploader.FileUploadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageUploadTask;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageUploaderReq;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.fragments.PostImageFragment;
import com.velrator.fragmentedtriptracklib.fragments.PostTextFragment;
import com.velrator.fragmentedtriptracklib.helper.ImageHelper;
import com.velrator.fragmentedtriptracklib.helper.InboxHelper;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;

public class PostMessageActivity extends TriptrackActivity implements PostImageFragment.PostImageListener, PostTextFragment.PostTextListener {

	protected static final String TAG = "PostMessageActivity";

	private PostImageFragment	mPostImageFragment;
	private CheckBox			mShowImageFragment;

	private Bitmap				mBitmap;
	private String				mText;

	private Button				mPostButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_message);

		FragmentManager fm = getSupportFragmentManager();

		// Other methods show, hide and fill this fragment, so it must come from this layout.
		mPostImageFragment = (PostImageFragment) fm.findFragmentById(R.id.fragment_post_image);

		mPostButton = (Button) findViewById(R.id.postbutton);
		mPostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.d(TAG, "Post message requested");

				// If a bitmap is associated with the message, send this bitmap,
				// else just send the message.

				if (!isBitmapValid() && isTextValid()) {
					// Reached when no checked image exists but text does; a loaded image whose box
					// is unchecked is ignored and only the text is sent.
					ClientInboxMessage cim = InboxHelper.sendMessageToInbox(PostMessageActivity.this, InboxMessage.Type.MSG_MOBILE_TO_FOLLOWERS, mText, true, true);

					mApp.getTripData().addInboxMessage(cim);

					PostMessageActivity.this.finish();

				} else if (mApp.getUserToken() != null && mApp.getTripId() != null) {

					// Reached when a checked image exists, since the button is disabled when
					// neither part is valid; mText may still be null and is used as the caption as
					// it is.
					final ProgressDialog progressDialog = new ProgressDialog(PostMessageActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					// The spinner cannot be cancelled, so the user stays here until one of the
					// upload callbacks dismisses it.
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getResources().getString(R.string.triptrack_please_wait));
					progressDialog.setTitle(getResources().getString(R.string.triptrack_sending_image));
					progressDialog.show();

					final ImageUploadTask mImageUploader = new ImageUploadTask();
					mImageUploader.execute(new ImageUploaderReq(PostMessageActivity.this, null, mBitmap, mApp.getUserToken(), "tripimage", buildTripImageName(), new FileUploadListener() {
						@Override
						public void onSuccess(ClientImageUploadResponse imageUploadResponse) {

							Tracker t = mApp.getTracker(TripTrackApp.TrackerName.APP_TRACKER);
							t.send(new HitBuilders.EventBuilder().setCategory("trip").setAction("image posted").setLabel("image posted").setValue(1).build());

							addToImageCache(PostMessageActivity.this, imageUploadResponse);

							mApp.getTripData().incrementNbPostedImages();

							/*
							 * Toast giving the user the number of images that can still be posted
							 * for this trip.
							 */
							int res;
							// The count is incremented above, so it includes this image: with a
							// maximum of 10 and 3 posted, 7 is shown.
							int remainingImages = (mApp.getNbMaxImagesPerTrip() - mApp.getTripData().getNbPostedImages());

							if (mApp.isLimitedApp())
								res = R.string.triptrack_nb_max_remainig_images_to_post_lite;
							else
								res = R.string.triptrack_nb_max_remainig_images_to_post_pro;

							// Uses the application context because the activity finishes right
							// after this toast.
							Toast.makeText(
									mApp,
									getResources().getString(res, remainingImages),
									Toast.LENGTH_SHORT).show();

							// PostTripImage Json message builder
							PostTripImage pti = new PostTripImage();

							pti.setImageUrl(imageUploadResponse.getUrl());
							pti.setMessage(mText);

							String serializedData = JsonHelper.toJson(pti);

							// The serialized PostTripImage, holding the uploaded URL and the
							// caption, becomes the body of the inbox message.
							ClientInboxMessage cim = InboxHelper.sendMessageToInbox(PostMessageActivity.this, InboxMessage.Type.MSG_TRIP_IMAGE, serializedData, true, false);

							// keep the uploaded bitmap on the message so the GUI can display it
							cim.setBitmap(imageUploadResponse.getBitmap());

							// add a log : image posted
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TripLogEvent.MSG_MESSAGE, mText);

							TripLogEvent tle = new TripLogEvent(TripLogEvent.Type.LOG_TRIP_IMAGE_POSTED, map);
							tle.setObject(imageUploadResponse);

							// The log event is recorded and the message is added before
							// processInboxMessages runs, so that pass sees the new message.
							mApp.getTripData().addTripLogEvents(tle, mApp);

							mApp.getTripData().addInboxMessage(cim);
							mApp.getTripData().processInboxMessages(PostMessageActivity.this);

							// Dismissing can throw once the activity's window is gone; these
							// errors are only logged so the activity still finishes.
							if (progressDialog != null && progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (IllegalStateException e) {
									Log.w(TAG, "IllegalStateException when dismissing 'uploading image' success progress dialog.");
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "IllegalArgumentException when dismissing 'uploading image' success progress dialog.");
									e.printStackTrace();
								}
							}

							Toast.makeText(PostMessageActivity.this, R.string.triptrack_inbox_msg_posted_success, Toast.LENGTH_SHORT).show();

							PostMessageActivity.this.finish();
						}

						@Override
						public void onFailure() {
							// On failure the activity stays open with the same text and image, so
							// the user can press post again.
							Toast.makeText(PostMessageActivity.this, R.string.triptrack_error_uploading_trip_image, Toast.LENGTH_LONG).show();

							if (progressDialog != null && progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (IllegalStateException e) {
									Log.w(TAG, "IllegalStateException when dismissing 'uploading image' failure progress dialog.");
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "IllegalArgumentException when dismissing 'uploading image' failure progress dialog.");
									e.printStackTrace();
								}
							}
						}
					}));
				} else {
					// No user token or trip id is available to build the upload request.
					Toast.makeText(PostMessageActivity.this, R.string.triptrack_error_missing_data, Toast.LENGTH_LONG).show();
				}
			}
		});

		if (savedInstanceState != null) {
			// Puts the image kept by onSaveInstanceState back into both the field and the fragment
			// after recreation.
			Bitmap savedBitmap = savedInstanceState.getParcelable("postImageCurrentBitmap");
			if (savedBitmap != null) {
				mBitmap = savedBitmap;

				mPostImageFragment.setBitmap(savedBitmap);
			}
		}

		mShowImageFragment = (CheckBox) findViewById(R.id.addImage);
		mShowImageFragment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				syncShowImageFragment(isChecked);
				mPostButton.setEnabled(hasDataValid());
			}
		});
		// The box always starts unchecked, even after recreation, so a restored bitmap counts as
		// valid only once the user checks it again.
		mShowImageFragment.setChecked(false);
		syncShowImageFragment(false);

		mPostButton.setEnabled(hasDataValid());
	}

	protected String buildTripImageName() {
		Date now = new Date();
		// The millisecond time keeps names apart between uploads: token "abc", trip 42 and time
		// 1000 give "tripimage_abc_42_1000.jpg".
		return "tripimage_" + mApp.getUserToken() + "_" + mApp.getTripId() + "_" + now.getTime() + ".jpg";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only when an image exists, so onCreate finds null otherwise and
		// restores nothing.
		if (mBitmap != null)
			outState.putParcelable("postImageCurrentBitmap", mBitmap);
	}

	@Override
	public void onImageChange(Bitmap bitmap) {
		mBitmap = bitmap;
		mPostButton.setEnabled(hasDataValid());
	}

	@Override
	public void onTextChange(String text) {
		mText = text;
		mPostButton.setEnabled(hasDataValid());
	}

	@Override
	public void onBackPressed() {

		if (mText != null && mText.trim().length() > 0) {
			// Only text made of more than whitespace triggers the prompt; the answer comes back
			// through onPositive or onNegative.
			SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_MESSAGE_EDITOR_CONF, R.string.triptrack_msg_editor_unsent_message, 0, R.string.triptrack_yes, R.string.triptrack_no);
		} else {
			super.onBackPressed();
		}
	}

	private boolean hasDataValid() {
		return isBitmapValid() || isTextValid();
	}

	private boolean isBitmapValid() {
		// A bitmap counts only while the add-image box is checked, so unchecking it disables an
		// image-only post.
		return mShowImageFragment.isChecked() && mBitmap != null;
	}

	private boolean isTextValid() {
		// Any non-empty string counts, including text made only of spaces.
		return mText != null && mText.length() > 0;
	}

	private void syncShowImageFragment(boolean show) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (show) {
			// Hiding keeps the fragment and its bitmap, so checking the box again shows the same
			// image.
			ft.show(mPostImageFragment);
		} else {
			ft.hide(mPostImageFragment);
		}
		ft.commit();
	}

	private void addToImageCache(Context context, ClientImageUploadResponse imageUploadResponse) {
		ImageHelper.addMessageImageToCache(context, imageUploadResponse.getBitmap(), imageUploadResponse.getUrl());
	}

	@Override
	public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
		// Confirming the exit discards the draft without sending it.
		if (dialogAction.equals(DialogAction.EXIT_MESSAGE_EDITOR_CONF)) {
			finish();
		} else {
			super.onPositive(dialog, dialogAction);
		}
	}

	@Override
	public void onNegative(DialogFragment dialog, DialogAction dialogAction) {
		// Declining closes the dialog and stays in the editor; the superclass handler still runs
		// for every action.
		if (dialogAction.equals(DialogAction.EXIT_MESSAGE_EDITOR_CONF)) {
			dialog.dismiss();
		}
		super.onNegative(dialog, dialogAction);
	}

}
