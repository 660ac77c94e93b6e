/*
 * Shows a trip's images as a swipeable full-screen gallery. onCreate picks the image list, either
 * from the live trip or from a stored trip looked up by id, and hands it to a ViewPager adapter.
 * The adapter inflates one page per URL and loads its bitmap through the cache-or-download helper.
 * The ImageView travels as the request tag so the callback knows where to draw. mCurrentIndex
 * tracks the shown page and drives an overlay of time, position and prev/next buttons, which
 * showExtraTextInfo reveals and then fades out through reusable AnimatorSets; the static open
 * methods write the extras onCreate reads.
 */
package com.velrator.fragmentedtriptracklib;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.bitmapuploader.FileDownloadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageCacheDownloaderTask;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageDownloaderReq;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ImageUrlDate;

import java.util.ArrayList;

public class TripImageGalleryActivity extends TriptrackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{


    public static final String TRIP_ID = "tripId";
    /**
     * Intent extra key; it is also the key for the index saved in onSaveInstanceState.
     */
    public static final String START_INDEX = "startIndex";
    public static final String START_URL = "startUrl";
    /**
     * Builds one page per ImageUrlDate and is also the listener for its own download requests.
     */
    class CustomPagerAdapter extends PagerAdapter implements FileDownloadListener {

        Context mContext;
        ArrayList<ImageUrlDate> mUrls;
        LayoutInflater mLayoutInflater;
        private View.OnClickListener mOnClickListener;

        public CustomPagerAdapter(Context context, ArrayList<ImageUrlDate> urls, View.OnClickListener onClickListener) {
            mContext = context;
            mUrls = urls;
            mOnClickListener = onClickListener;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the inflated root itself as the key object;
            // the cast assumes the root of pager_item is a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context c = TripImageGalleryActivity.this;

            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);


            final ImageView imageView = (ImageView) itemView.findViewById(R.id.trip_image);
            imageView.setOnClickListener(mOnClickListener);

            // A new request is built each time the pager instantiates a position, so a page that
            // was destroyed and swiped back to is fetched again through the cache.
            ImageDownloaderReq req = new ImageDownloaderReq(TripImageGalleryActivity.this, mUrls.get(position).mUrl, this);

            //associate the tag of the imageview to the request
            req.setTag(imageView);
            // The bitmap reaches the page through this adapter's onSuccess, which reads the
            // ImageView back from the tag.
            ImageCacheDownloaderTask.getCacheOrFetchBitmap(c, req);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public void onSuccess(Context c, Bitmap bitmap, Object tag) {
            //in the tag is kept the imageview that need to be populated
            ImageView iv = (ImageView)tag;
            if (iv != null) {
                iv.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onFailure(Context c, Object tag) {
            //In case of failure do nothing
        }
    }

    private ViewPager mViewPager;
    private CustomPagerAdapter mCustomPagerAdapter;
    private ArrayList<ImageUrlDate> mListOfUrls;
    private TextView mImageTextDetails;
    private TextView mImageIndex;
    private ImageView mPreviousButton;
    private ImageView mNextButton;
    /**
     * Index of the page on screen, kept in step with the pager by onPageSelected and changePage,
     * and saved across recreation.
     */
    private int mCurrentIndex = 0;
    /**
     * Stays null until the first showExtraTextInfo, then holds one fade-out set per overlay view
     * for reuse.
     */
    private ArrayList<AnimatorSet> mAnimators;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //check that a valid tripData is passed in via the intent
        int tripId = getIntent().getExtras().getInt(TRIP_ID);
        ClientTripData ctd;

        // A live trip uses the boolean overload of the URL query, while a stored trip is fetched
        // by id and uses the no-argument form.
        if (mApp.isLive()) {
            ctd = mApp.getTripData();
            mListOfUrls = ctd != null ? ctd.getTripImagesUrlsByDate(true) : null;
        } else {
            ctd = mApp.getTripDataFromId(tripId);
            mListOfUrls = ctd != null ? ctd.getTripImagesUrlsByDate() : null;
        }

        // Finishing before setContentView keeps the empty-list case away from the view code; later
        // methods index mListOfUrls without checks and rely on it being non-empty.
        if (ctd == null || mListOfUrls == null || mListOfUrls.size() <= 0) {
            Log.w("triptrack","Impossible to retrieve a valid tripData with tripId = " + tripId);
            finish();
            return;
        }

        setContentView(R.layout.activity_trip_image_gallery);

        //get the start image index from intent or from saved instance state
        int startIndex = getIntent().getExtras().getInt(START_INDEX);
        String startUrl = getIntent().getExtras().getString(START_URL);
        // A saved index overrides the intent's, including a -1 from the URL form, so after
        // recreation the same page comes back and the URL search is skipped.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt(START_INDEX);
        }


        //Set the pager with a custom pager
        mCustomPagerAdapter = new CustomPagerAdapter(this, mListOfUrls, this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setOnClickListener(this);

        mImageTextDetails = (TextView) findViewById(R.id.image_text_details);
        mImageIndex = (TextView) findViewById(R.id.image_text_index);
        mPreviousButton = (ImageView) findViewById(R.id.button_previous);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (ImageView) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(this);

        // A negative index marks the URL form of open, which writes -1, so only then is the list
        // searched for startUrl.
        if (startIndex >= 0) {
            mViewPager.setCurrentItem(startIndex);
            mCurrentIndex = startIndex;
            showExtraTextInfo(startIndex);
        } else if (startUrl != null) {
            // idx stops at the match because of the break; with no match it ends equal to the list
            // size. For example, with 3 images and the URL at position 1, idx is 1; with no match,
            // idx reaches 3 and is reset below.
            int idx = 0;
            for (ImageUrlDate iud : mListOfUrls) {
                if (iud.mUrl.equals(startUrl)) {
                    mViewPager.setCurrentItem(idx);
                    break;
                }
                idx++;
            }
            if (idx >= mListOfUrls.size()) {
                // URL not in the list: the pager stays on the first image.
                idx = 0;
            }
            mCurrentIndex = idx;
            showExtraTextInfo(idx);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // We need to save our selection state
        savedInstanceState.putInt(START_INDEX, mCurrentIndex);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share_with) {
            // Reads the pager's own current item, so the shared page is the one on screen.
            String url = mListOfUrls.get(mViewPager.getCurrentItem()).mUrl;
            shareImage(url);
        }
        // Returns true for every item, so the menu event is consumed even when it is not the share
        // action.
        return true;
    }

    public static void open(Context c, Integer tripId) {
        // Starts on the first image.
        open(c, tripId, 0);
    }

    public static void open(Context c, Integer tripId, int startIndex) {
        Intent intent = new Intent(c, TripImageGalleryActivity.class);
        intent.putExtra(TRIP_ID, tripId);
        intent.putExtra(START_INDEX, startIndex);
        c.startActivity(intent);
    }

    public static void open(Context c, Integer tripId, String startUrl) {
        Intent intent = new Intent(c, TripImageGalleryActivity.class);
        intent.putExtra(TRIP_ID, tripId);
        // The -1 sends onCreate into the URL lookup branch.
        intent.putExtra(START_INDEX, -1);
        intent.putExtra(START_URL, startUrl);
        c.startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a swipe settles, the overlay is shown for the index that onPageSelected recorded.
        // When a drag starts, the overlay is hidden and any fade in progress is cancelled.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            showExtraTextInfo(mCurrentIndex);
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            mImageTextDetails.setVisibility(View.INVISIBLE);
            mImageIndex.setVisibility(View.INVISIBLE);
            cancelAnimations();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        Log.d("triptrack","onPageSelected " + index);
        mCurrentIndex = index;
    }

    /**
     * Sets alpha back to 1 because a finished fade leaves the views transparent, and cancels
     * before starting so each call restarts the full delay. With 5 images, index 0 shows "1/5"
     * with the previous button hidden, and index 4 shows "5/5" with the next button hidden.
     */
    private void showExtraTextInfo(int index) {
        ImageUrlDate iud = mListOfUrls.get(index);
        mImageTextDetails.setText(mApp.getFormattedTime(iud.mTime));
        mImageTextDetails.setVisibility(View.VISIBLE);
        mImageTextDetails.setAlpha(1.0f);
        mImageIndex.setText((index + 1) + "/" + mListOfUrls.size());
        mImageIndex.setVisibility(View.VISIBLE);
        mImageIndex.setAlpha(1.0f);
        mPreviousButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        mNextButton.setVisibility(index == mListOfUrls.size()-1 ? View.INVISIBLE : View.VISIBLE);
        mPreviousButton.setAlpha(1.0f);
        mNextButton.setAlpha(1.0f);
        cancelAnimations();
        // Builds the animators only on the first call; later calls ignore the views passed in and
        // reuse the sets created then.
        setAnimationsViews(mImageTextDetails, mImageIndex, mPreviousButton, mNextButton);
        startAnimations();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Tapping an image re-shows the overlay; clicks whose view id is none of these three are
        // ignored.
        if (viewId == R.id.trip_image) {
            showExtraTextInfo(mCurrentIndex);
        } else if (viewId == R.id.button_previous) {
            changePage(-1);
        } else if (viewId == R.id.button_next) {
            changePage(1);
        }
    }

    /**
     * The previous and next buttons are only VISIBLE when a neighbouring image exists, so a click
     * moves the index by one within 0 to size-1.
     */
    private void changePage(int offset) {
        mCurrentIndex += offset;
        mViewPager.setCurrentItem(mCurrentIndex);
        showExtraTextInfo(mCurrentIndex);
    }

    private void cancelAnimations() {
        if (mAnimators != null) {
            for (AnimatorSet animator : mAnimators) {
                animator.cancel();
            }
        }
    }

    private void setAnimationsViews(View... views) {
        if (mAnimators == null) {
            mAnimators = new ArrayList<AnimatorSet>();
            for (View v : views) {
                // Each view gets its own fadeout set, which starts after a 2000 ms delay so the
                // overlay stays readable for two seconds.
                AnimatorSet as = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadeout);
                as.setTarget(v);
                as.setStartDelay(2000);
                mAnimators.add(as);
            }
        }
    }

    private void startAnimations() {
        if (mAnimators != null) {
            for (AnimatorSet as : mAnimators) {
                as.start();
            }
        }
    }
}
