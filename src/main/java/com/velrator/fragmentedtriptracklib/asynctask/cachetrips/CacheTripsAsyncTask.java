/*
 * Rebuilds the stored trip cache off the main thread: doInBackground deletes every stored DbTrip,
 * then turns each trip id from the request into a DbTrip through the application's trip data
 * lookup and saves it, publishing the running count after each batch. The listener and id array
 * are saved to fields in doInBackground, and onProgressUpdate and onPostExecute read them on the
 * UI thread, so those callbacks rely on the background step having run first.
 */
package com.velrator.fragmentedtriptracklib.asynctask.cachetrips;

import android.os.AsyncTask;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.interfaces.CacheTripsListener;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;

public class CacheTripsAsyncTask extends AsyncTask<CacheTripsReq, Integer, CacheTripsResp>
{
    /**
     * A batch size of 1 publishes progress after every trip, so with 3 ids the listener sees 1, 2
     * and 3.
     */
    private int BATCH_SIZE = 1;
    private CacheTripsListener listener;
    private int[] list;

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected CacheTripsResp doInBackground(CacheTripsReq... params)
    {
        CacheTripsReq req = params[0];
        CacheTripsResp resp = new CacheTripsResp(req.getContext(), req.getTrips(), req.getCacheTripsListener());
        TripTrackApp app = (TripTrackApp)req.getContext().getApplicationContext();
        list = req.getTrips();
        listener = req.getCacheTripsListener();
        int tripCount = list.length;

        // Deleting first means the cache holds only the trips in this request once the loop ends.
        DbTripDAO.deleteAll();

        // The outer loop has no increment; i advances in the inner loop, which stops at the batch
        // size or the end of the array.
        for(int i = 0; i < tripCount;)
        {
            for (int j = 0; j < BATCH_SIZE && i < tripCount; j ++, i++)
            {
                DbTrip dbTrip = new DbTrip(app.getTripDataFromId(list[i]));
                DbTripDAO.insertOrUpdate(dbTrip);
            }
            publishProgress(i);
        }

        return resp;
    }

    @Override
    protected void onPostExecute(CacheTripsResp resp)
    {
        super.onPostExecute(resp);
        listener.onTripsCached(list);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        listener.onProgress(values[0], list.length);
    }
}
