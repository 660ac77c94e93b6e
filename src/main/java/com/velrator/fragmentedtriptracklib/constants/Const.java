package com.velrator.fragmentedtriptracklib.constants;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

import java.io.File;
import java.util.Locale;

public final class Const {

    public static final String ACTIVITY_TO_SERVICE_TRIP_ID_REQ = "TRIPTRACK_TO_SERVICE_REQUEST_TRIP_ID";
    public static final String ACTIVITY_TO_SERVICE_USER_ID_REQ = "TRIPTRACK_TO_SERVICE_USER_ID_REQ";
    public static final String SERVICE_TO_ACTIVITY_TRIP_ID_RESP = "TRIPTRACK_TO_ACTVITY_RESPONSE_TRIP_ID";
    public static final String ACTIVITY_TO_SERVICE_UPDATE_METADATA = "TRIPTRACK_TO_ACTVITY_UPDATE_METADATA";

    /** min distance before we center the map on new location or show red line */
    public static final float MINIMUM_DISTANCE_TO_TRIP = 250;
    public static final float MIN_DELTA_TO_SHOW_SECOND_LINE = 1;
    public static final boolean local = false;
    public static final boolean isDebug = false;
    private static final boolean useFakeLocalFile = false;
    private static final boolean useDebugData = false;

    public static final boolean DEBUG_ENVIRONMENT = false;

    private static String getBaseUrl(Boolean local) {
        return local ? "http://192.168.1.43" : "https://www.app-server.example";
    }

    public static int getMinDLayBetweenPosUpdates(TripTrackApp app) {
        return (app.getUserSettings().isBatterySaving() ? 2 : 1)*10000;
    }

    public static int getMaxDistanceBetweenPosUpdates(TripTrackApp app) {
        return (app.getUserSettings().isBatterySaving() ? 2 : 1)*10;
    }

    @SuppressLint("SdCardPath")
    public static final String fakeLocalFile = "/sdcard/travel-emate/trips/fake_trip_02.json";

    /** preferences file name for app consistency */
    public static final String appName = "triptrack";
    public static final String BASE_URL = getBaseUrl(local);
    /** the backend's origin can be set with the system property triptrack.server, e.g. "http://127.0.0.1:8080" */
    public static final String SERVER_ADDRESS = System.getProperty("triptrack.server", BASE_URL + ":8080") + "/TriptrackerServer/";

    /** number of secs of delay between retries to get correct Ip address/port */
    public static final int[] RETRY_DELAYS_SECONDS = { 10, 20, 30 };

    /** number of points to consider before capping file length and emptying queue. This was to prevent
     * heavy GPS errors to spawn to the whole file (or when capturing for long periods). */
    public static final int TRIP_POINTS_FIFO_MAX_SIZE = 10000;

    /** number of units the width of the original line is divided. This determines the width of the new line
     * added to display the replay
     */
    public static final int REPLAY_ORIGINAL_TRIP_STROKE_WIDTH_DIVIDER = 2;
    public static final int DEFAULT_LINE_WIDTH = 50;
    public static final int DEFAULT_LINE_COLOR = 0xff0000;
    public static final int MAP_INITIAL_ZOOM = 5;
    public static final float PAUSE_LINE_WIDTH_RATIO = 0.8f;
    public static final int LOCATION_REFRESH_RATE = 10;
    public static final int AVATAR_MAX_DIMENSION = 512;
    public static final int POST_IMAGE_MAX_DIMENSION = 1024;

    public static long SAFETY_EXIT_TIMEOUT = 10000;

    /* constants associated with storage layout onto device */
    public static String APP_LOCAL_STORAGE_FOLDER = Environment.getExternalStorageDirectory().getPath() + (File.separator) + "travel-emate" + File.separator;
    public static String AVATAR_LOCAL_STORAGE_FOLDER = "avatar" + File.separator;
    public static String LAST_TRIP_LOCAL_STORAGE_FOLDER = "trips" + File.separator;
    public static String TTS_STORAGE_FOLDER = "tts" + File.separator;
    public static String LAST_TRIP_LOCAL_STORAGE_IMAGE_FOLDER = Const.LAST_TRIP_LOCAL_STORAGE_FOLDER + File.separator + "images" + File.separator;
    public static final String DEFAULT_LOCAL_AVATAR_FILENAME = "triptrackavatar.jpg";
    public static final String DEFAULT_LOCAL_TRIP_IMAGE_FILENAME = "tripimage.jpg";
    public static String LAST_TRIP_LOCAL_STORAGE_FILENAME = "%s_trip.json";
    public static String LAST_TRIP_LOCAL_STORAGE_FILENAME_KML = "%s_trip.kml";

    /** when text, use text template, when html, use html template */
    public static String FOLLOWERS_EMAIL_TEXT_TEMPLATE = "followme_template_text";
    public static String FOLLOWERS_EMAIL_HTML_TEMPLATE = "followme_template_html";

    public static final String HELP_URL = BASE_URL + "/WebContent/android_cgu_##.html";

    /** locales for which a help page exists, and locales supported by the app */
    public static String[] SUPPORTED_CGU_LOCALES = {"en", "fr"};
    public static String[] SUPPORTED_APP_LOCALES = {"en", "fr", "es"};

    /** minimum input lengths */
    public static final int MIN_LENGTH_PASSWORD = 4;
    public static final int MIN_LENGTH_BEFORE_LOGIN_CHECK = 6;
    public static final int MIN_LENGTH_BEFORE_MSG_LOOKUP = 3;
    public static final int MIN_LENGTH_BEFORE_CONTACT_LOOKUP = 3;

    public static String PLAY_STORE_URL_PRO = "https://play.google.com/store/apps/details?id=com.velrator.fragmentedtriptrack";
    public static String PLAY_STORE_URL_LITE = "https://play.google.com/store/apps/details?id=com.velrator.fragmentedtriptracklite";
    public static boolean HAS_THUMBNAIL_FEATURE = true;

    public static String CREDITS_01 = "<div>Icons made by <a href='http://www.flaticon.com/authors/jane-doe' title='Jane Doe'>Jane Doe</a>, <a href='http://www.flaticon.com/authors/freepik' title='Freepik'>Freepik</a>, <a href='http://www.flaticon.com/authors/google' title='Google'>Google</a>, <a href='http://www.flaticon.com/authors/john-roe' title='John Roe'>John Roe</a> from <a href='http://www.flaticon.com' title='Flaticon'>www.flaticon.com</a> is licensed by <a href='http://creativecommons.org/licenses/by/3.0/' title='Creative Commons BY 3.0'>CC BY 3.0</a></div>";

    public static boolean isUseFakeLocalFile() {
        return useFakeLocalFile;
    }

    public static boolean isUseDebugData() {
        return useDebugData;
    }

    public static final boolean debugPoints = false;


    @SuppressLint("DefaultLocale")
    public static String getLocalizedHelpUrl() {
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        String selectedLocale = SUPPORTED_CGU_LOCALES[0];
        for (int i = 0; i < SUPPORTED_CGU_LOCALES.length; i++) {
            if (SUPPORTED_CGU_LOCALES[i].equals(locale)) {
                selectedLocale = SUPPORTED_CGU_LOCALES[i];
                break;
            }
        }
        return HELP_URL.replace("##", selectedLocale);
    }

    @SuppressLint("DefaultLocale")
    public static String getAppLocale() {
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        String selectedLocale = SUPPORTED_APP_LOCALES[0];
        for (int i = 0; i < SUPPORTED_APP_LOCALES.length; i++) {
            if (SUPPORTED_APP_LOCALES[i].equals(locale)) {
                selectedLocale = SUPPORTED_APP_LOCALES[i];
                break;
            }
        }
        return selectedLocale;
    }

}
