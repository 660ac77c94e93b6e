/*
 * Plays a short notification sound named after a trip-log event type, but only when the user's
 * settings enable notification sounds. A single static player is shared by all calls. Starting a
 * new sound first stops and releases any sound still playing, so at most one plays at a time.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;

import java.util.Locale;

public class AudioHelper {

    /**
     * Non-null only while a sound is playing. The completion listener clears it, and that is how
     * play tells whether a sound is still going.
     */
    static MediaPlayer mediaPlayer;

    @SuppressLint("DefaultLocale")
    public static void play(Context c, TripLogEvent.Type type) {

        TripTrackApp app = (TripTrackApp) c.getApplicationContext();
        if (app.getUserSettings().isNotifSoundEnabled()) {

            if (mediaPlayer == null) {
                // Finds a raw resource named after the event type in lower case, so a constant
                // named STOP would play raw/stop. Locale.US keeps the lowercasing the same on
                // devices whose default locale changes letters. An id of 0 means there is no such
                // resource, and nothing plays.
                int resId = c.getResources().getIdentifier(type.toString().toLowerCase(Locale.US), "raw", c.getPackageName());

                if (resId != 0) {
                    mediaPlayer = MediaPlayer.create(c, resId);
                    // Releasing and clearing the field once playback ends lets the next call
                    // create a fresh player instead of taking the restart branch.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
                    mediaPlayer.start();
                }
            } else {
                // a previous sound is still playing: stop it first
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                // The recursive call finds the field null and goes down the create-and-start path,
                // so it recurses only once.
                play(c, type); // recall the play function
            }
        }
    }
}
