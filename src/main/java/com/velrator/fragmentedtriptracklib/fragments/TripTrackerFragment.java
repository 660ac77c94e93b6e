package com.velrator.fragmentedtriptracklib.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

/**
 * Base of the app's fragments: holds the application, set as soon as the fragment is attached so
 * that the subclasses can read it in onCreateView.
 */
public abstract class TripTrackerFragment extends Fragment {

    protected TripTrackApp mApp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mApp = (TripTrackApp) context.getApplicationContext();
    }

    public TripTrackApp getApp() {
        if (mApp == null && getActivity() != null) {
            mApp = (TripTrackApp) getActivity().getApplicationContext();
        }
        return mApp;
    }

    /**
     * The trip list of the list fragments' layouts.
     */
    protected RecyclerView getListView() {
        return (RecyclerView) getView().findViewById(R.id.recyclerList);
    }
}
