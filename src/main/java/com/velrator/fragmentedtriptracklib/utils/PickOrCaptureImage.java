package com.velrator.fragmentedtriptracklib.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick an image from the gallery or take one with the camera, for a fragment. A
 * capture is written to getRootPath() + getGeneratedFilename(). The caller checks can() then
 * canCamera(), asking for the missing permission; once both are granted, canCamera() starts the
 * chooser, and the fragment hands its onActivityResult to this class's.
 */
public abstract class PickOrCaptureImage {

    private static final int REQUEST_CODE = 0x1ea;
    /**
     * The decoded image is halved until both sides are under this size.
     */
    private static final int IMAGE_MAX_SIZE = 512;

    private final Fragment mFragment;

    public PickOrCaptureImage(Fragment fragment) {
        mFragment = fragment;
    }

    public abstract String getGeneratedFilename();

    public abstract String getRootPath();

    /**
     * Whether the capture can be stored.
     */
    public boolean can() {
        return CheckPermissions.canWriteExternalStorage(mFragment.getActivity());
    }

    /**
     * Whether the camera may be used. It is the last check callers make, so when it returns true
     * the chooser is started.
     */
    public boolean canCamera() {
        boolean canCamera = CheckPermissions.canAccess(mFragment.getActivity(), Manifest.permission.CAMERA);
        if (canCamera) {
            startChooser();
        }
        return canCamera;
    }

    private File getOutputFile() {
        return new File(getRootPath() + getGeneratedFilename());
    }

    private void startChooser() {
        File output = getOutputFile();
        output.getParentFile().mkdirs();

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");

        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        mFragment.startActivityForResult(chooser, REQUEST_CODE);
    }

    /**
     * Returns the picked or captured image, downscaled, or null when the result is not this
     * class's request, was cancelled or can't be read. A pick comes back with the image's Uri; a
     * capture without one, its image being in the output file.
     */
    public Bitmap onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decode(fragment, uri, options);

                int scale = 1;
                while (options.outWidth / scale >= IMAGE_MAX_SIZE || options.outHeight / scale >= IMAGE_MAX_SIZE) {
                    scale *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                bitmap = decode(fragment, uri, options);
            } catch (IOException e) {
                Log.e("triptrack", "Error reading image: " + e.getMessage());
            }
        }
        return bitmap;
    }

    private Bitmap decode(Fragment fragment, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = uri != null
                ? fragment.getActivity().getContentResolver().openInputStream(uri)
                : new FileInputStream(getOutputFile());
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
