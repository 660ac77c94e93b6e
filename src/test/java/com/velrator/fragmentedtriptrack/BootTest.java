/*
 * Covers a phone that used the app before: a token saved in preferences must log the same user
 * back in and cache that user's trips. It also covers a server that fails every request, which
 * must not make the app re-fetch at once. Both tests reach the server directly over HTTP through
 * call.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/** The boot of a phone that has used the app before: same user, its trips fetched and cached. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @After
    public void endProcess() {
        TripTrackRun.endProcess();
    }

    /**
     * Same whole-answer read as elsewhere: the "\A" delimiter makes next() return the full body,
     * and an empty body throws NoSuchElementException.
     */
    private static String call(String query) throws Exception {
        InputStream in = new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/" + query).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void returningUserIsLoggedInAgainAndItsTripsAreCached() throws Exception {
        TripTrackRun.server();
        // An earlier run of the app on this phone: a user with one finished trip of two points.
        String token = JsonParser.parseString(call("createUser?action=loguser&locale=en&lite=LITE"))
                .getAsJsonObject().get("token").getAsString();
        JsonObject trip = JsonParser.parseString(call("createTrip?userToken=" + token)).getAsJsonObject();
        // The trip's id is nested under tripMetaData in the createTrip answer.
        int tripId = trip.getAsJsonObject("tripMetaData").get("id").getAsInt();
        call("addPoint?tripId=" + tripId + "&lat=48.85&lng=2.35&speed=10");
        call("addPoint?tripId=" + tripId + "&lat=48.86&lng=2.36&speed=12");
        call("updateTrip?tripId=" + tripId + "&status=finished");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("userToken", token).commit();

        ModuleSelectorActivity home = TripTrackRun.start();
        final FlavoredTripTrackApp app = (FlavoredTripTrackApp) home.getApplication();
        // Caching is done only when the app reports it is not caching and exactly one trip is in
        // the local table.
        TripTrackRun.waitFor(() -> !app.isCaching() && DbTripDAO.getAll().size() == 1);

        assertEquals(token, app.getUser_2().getToken());
        assertEquals(tripId, DbTripDAO.getAll().get(0).getTripId());
        // The trip count appears on the home screen as a line "1" after "Trip list".
        assertTrue(TripTrackRun.shownTexts(home).contains("Trip list\n1\n"));
    }

    /**
     * With the server replaced by a socket answering 503 to everything, one fetch request must
     * lead to exactly one fetchTrips call within about a second.
     */
    @Test
    public void aRequestTheServerFailsIsAskedAgainOnlyAfterAWait() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        // the backend goes down: what answers at its address now fails every request
        TripTrackRun.server().stop();
        System.getProperties().remove("triptrack.standin");
        // Binds the port the server just freed. SO_REUSEADDR lets the bind succeed while the old
        // connections on that port are still closing.
        final ServerSocket down = new ServerSocket();
        down.setReuseAddress(true);
        down.bind(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("triptrack.server")).getPort()));
        final AtomicInteger fetches = new AtomicInteger();
        Thread proxy = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = down.accept()) {
                        // Linger 0 resets the connection on close instead of draining it. The
                        // one-second read timeout keeps a silent client from stalling the loop.
                        s.setSoLinger(true, 0);
                        s.setSoTimeout(1000);
                        String request = new Scanner(s.getInputStream(), "UTF-8").nextLine();
                        // Counts only fetchTrips requests, since the app may send other requests
                        // to the same address meanwhile.
                        fetches.addAndGet(request.contains("/fetchTrips") ? 1 : 0);
                        s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    }
                }
            } catch (IOException closed) {
            }
        });
        proxy.start();
        home.sendBroadcast(new Intent("com.velrator.triptracker.FETCH_TRIPS"));
        // Fifty rounds of idling with a 20 ms sleep give the app about one second to retry.
        for (int i = 0; i < 50; i++) {
            TripTrackRun.idle();
            Thread.sleep(20);
        }
        down.close();
        proxy.join();
        // Starts the server again so the tests that run afterwards have one.
        TripTrackRun.server();
        assertEquals(1, fetches.get());
    }
}
