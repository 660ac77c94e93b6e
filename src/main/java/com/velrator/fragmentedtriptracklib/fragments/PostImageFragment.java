/*
 * Lets the user attach one picture to a post. Tapping the preview first checks the per-trip image
 * limit, then builds a pick-or-capture helper and asks the host activity for storage or camera
 * permission when the helper reports it lacks them. A picked image comes back through
 * onActivityResult. The rotate and remove buttons replace or clear that same current bitmap. Each
 * user change is pushed to the host activity, which must implement PostImageListener, and bumps
 * the counter that hasDataChanged reads. syncView keeps the rotate/remove buttons and the hint
 * views in step with whether a bitmap is held.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.permissions.PermissionObject;
import com.velrator.fragmentedtriptracklib.utils.PickOrCaptureImage;

/**
 * Implements PermissionListener so the activity's permission check can call back onGranted, which
 * retries opening the picker.
 */
public class PostImageFragment extends TripTrackerFragment implements PermissionObject.PermissionListener {

    private final int NB_TEXT_FIELDS = 0;
    private ImageView mImgView;
    private ImageView mRotateRight;
    private ImageView mRemove;
    private TextView mHint;
    private ImageView mHintImageView;

    private PickOrCaptureImage mPickOrCaptureImage;
    /**
     * The image currently shown, where null means no image and syncView maps null to the hint
     * state. Each place that changes the preview also sets this field.
     */
    private Bitmap mCurrentBitmap;
    private PostImageListener mPostImageListener;

    /**
     * Counts user-made image changes (pick, rotate, remove). setBitmap leaves it alone, so showing
     * an image from code does not mark the form as changed.
     */
    private int mSetFormChange = 0;

    public interface PostImageListener {
        void onImageChange(Bitmap bitmap);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.fragment_post_image, container, false);
        mImgView = (ImageView) rootView.findViewById(R.id.preview_image);
        mImgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The limit check runs first. If the limit is reached, canPostAnotherImage has
                // already shown its dialog or toast and no helper is built.
                if(canPostAnotherImage(getActivity())) {
                    openImageIntent();
                }
            }
        });

        mRotateRight = (ImageView) rootView.findViewById(R.id.rotaterightbutton);
        mRotateRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Produces a new bitmap turned 90 degrees on each tap. For example, a 400x300
                // image becomes 300x400, and four taps bring it back to its starting orientation.
                Bitmap rotated = RotateBitmap(mCurrentBitmap, 90);
                mImgView.setImageBitmap(rotated);
                mCurrentBitmap = rotated;
                mPostImageListener.onImageChange(mCurrentBitmap);
                mSetFormChange++;
            }
        });

        mRemove = (ImageView) rootView.findViewById(R.id.removeimage);
        mRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mImgView.setImageBitmap(null);
                mCurrentBitmap = null;
                mPostImageListener.onImageChange(mCurrentBitmap);
                // Hides rotate/remove and shows the hint views, now that no bitmap is held.
                syncView();
                mSetFormChange++;
            }
        });

        mHint = (TextView) rootView.findViewById(R.id.click_to_select_image);
        mHintImageView = (ImageView) rootView.findViewById(R.id.hint_image);
        // Keeps this fragment instance across configuration changes, so mCurrentBitmap and the
        // helper field outlive the recreated views.
        setRetainInstance(true);
        // The views are bound above, so syncView can run here; onActivityCreated runs it again
        // after the listener is set.
        syncView();
        return rootView;
    }

    private void openImageIntent() {
        // A new helper is made on each call and kept in a field, because onActivityResult later
        // passes the result to this same instance.
        mPickOrCaptureImage = new PickOrCaptureImage(this) {

            @Override
            public String getGeneratedFilename() {
                // A fixed name, placed under the root path below; every helper built here reports
                // the same file location.
                return "tripimage.jpg";
            }

            @Override
            public String getRootPath() {
                return Const.APP_LOCAL_STORAGE_FOLDER
                        + Const.AVATAR_LOCAL_STORAGE_FOLDER;
            }
        };
        // Storage is checked before camera. On a storage grant, onGranted calls this method again,
        // which builds a new helper and repeats the checks, so camera permission is requested next
        // if it is still missing.
        if(!mPickOrCaptureImage.can()) {
        	TriptrackActivity tta = (TriptrackActivity)getActivity();
        	tta.doMultiplePermissionCheck(this, true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if(!mPickOrCaptureImage.canCamera()) {
        	Toast.makeText(getActivity(), R.string.permission_rational_camera, Toast.LENGTH_SHORT).show();
        	TriptrackActivity tta = (TriptrackActivity)getActivity();
        	tta.doMultiplePermissionCheck(this, true, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper turns the result into a bitmap. A null result leaves the current image, the
        // listener and the change count untouched.
        Bitmap bitmap = mPickOrCaptureImage.onActivityResult(this,
                requestCode, resultCode, data);
        if (bitmap != null) {
            mImgView.setImageBitmap(bitmap);
            mCurrentBitmap = bitmap;
            mPostImageListener.onImageChange(mCurrentBitmap);
            mSetFormChange++;
            syncView();
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds the listener by casting the host activity, so a host that does not implement
        // PostImageListener fails here with ClassCastException.
        mPostImageListener = (PostImageListener)getActivity();
        syncView();
    }

    /**
     * Returns a new bitmap rotated by angle degrees. createBitmap with the matrix sizes the output
     * to the rotated bounds, and filter=true smooths the resampled pixels.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * True once the user has picked, rotated or removed an image since this instance was created.
     */
    public boolean hasDataChanged() {
        return mSetFormChange > 0;
    }

    /**
     * Shows an image without notifying the listener or counting a change; mImgView must already be
     * inflated.
     */
    public void setBitmap(Bitmap bitmap) {
        mImgView.setImageBitmap(bitmap);
        mCurrentBitmap = bitmap;
        syncView();
    }

    /**
     * With a bitmap, the rotate and remove buttons show and both hint views hide; without one, the
     * reverse.
     */
    private void syncView() {
        boolean hasBitmap = mCurrentBitmap != null;
        mRotateRight.setVisibility(hasBitmap ? View.VISIBLE : View.GONE);
        mRemove.setVisibility(hasBitmap ? View.VISIBLE : View.GONE);
        mHint.setVisibility(hasBitmap ? View.GONE : View.VISIBLE);
        mHintImageView.setVisibility(hasBitmap ? View.GONE : View.VISIBLE);

    }
    
    /**
     * Returns false when the trip has reached its image cap, after telling the user. Limited apps
     * get a dialog with the limited-feature action, and others get a toast; both messages are
     * formatted with the per-trip maximum.
     */
    private boolean canPostAnotherImage(Context context) {
    	boolean isMaxImagesReached = getApp().getTripData().isNbMaxPostedImagesReached(context);
    	if(isMaxImagesReached) {
    		if(getApp().isLimitedApp()) {
    			String message = getResources().getString(R.string.triptrack_nb_max_images_reached_lite, getApp().getNbMaxImagesPerTrip());
    			SimpleDialog.doOpenSimpleDialog(getActivity(), DialogAction.LIMITED_FEATURE_NOTIF, R.string.triptrack_limited_feature, message,
                        R.string.triptrack_max_trips_reached_go_pro, R.string.triptrack_cancel);
    		} else {
    			Toast.makeText(context,getResources().getString(R.string.triptrack_nb_max_images_reached_pro, getApp().getNbMaxImagesPerTrip()), Toast.LENGTH_SHORT).show();
    		}
    	}
    	return !isMaxImagesReached;
    }

	@Override
	public void onGranted(String permission, int requestCode) {
		// Only the storage grant re-runs the picker setup; a camera grant does nothing here.
		if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			openImageIntent();
		}
	}

	/**
	 * Denials are ignored, so the picker stays closed.
	 */
	@Override
	public void onDenied(String permission, int requestCode) {
	}
}
