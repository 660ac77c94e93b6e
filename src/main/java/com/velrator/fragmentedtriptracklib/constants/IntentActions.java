package com.velrator.fragmentedtriptracklib.constants;

/**
 * Central store of all intent actions used throughout the application. Ensures consistency everywhere.
 */
public class IntentActions {

    /** held only by apps signed as this one: the app's receivers take their broadcasts from its holders alone */
    public static final String IA_PERMISSION = "com.velrator.triptracker.permission.BROADCAST";

    /** request app to start tracking itself */
    public static final String IA_START_TRACKING = "com.velrator.triptracker.START_TRACKING";

    /** request app to stop tracking itself */
    public static final String IA_STOP_TRACKING = "com.velrator.triptracker.STOP_TRACKING";

    /** request app to send a point to service */
    public static final String IA_NEW_POINT_RECEIVED = "com.velrator.triptracker.NEW_POINT";

    /** report that a new weather point was downloaded and is now available */
    public static final String IA_NEW_WEATHER_POINT_RECEIVED = "com.velrator.triptracker.NEW_WEATHER_POINT";

    /** request app to send all points of existing trip to service */
    public static final String IA_FETCH_TRIPS = "com.velrator.triptracker.FETCH_TRIPS";

    /** request activity to show a status message */
    public static final String IA_UPDATE_TRIP_STATUS = "com.velrator.triptracker.UPDATE_TRIP_STATUS";

    /** informs that a trip log was added */
    public static final String IA_LOG_ADDED = "com.velrator.triptracker.TRIP_LOG_ADDED";

    /** request for activity to ask for or change user name as it is required for upload */
    public static final String IA_PSEUDO_REQUIRED = "com.velrator.triptracker.PSEUDO_REQUIRED";

    /** signifies to activity that loading is complete */
    public static final String IA_ALL_TRIPS_LOADED = "com.velrator.triptracker.ALL_TRIPS_LOADED";

    /** inform activity that trips were deleted */
    public static final String IA_TRIPS_DELETED = "com.velrator.triptracker.IA_TRIPS_DELETED";

    /** request service to delete a trip (after deleting maps etc...) */
    public static final String IA_DELETE_TRIPS = "com.velrator.triptracker.TRIPS_TO_DELETE";

    /** request that different co-components reload all state (mostly used on app startup) */
    public static final String IA_RELOAD_ALL = "com.velrator.triptracker.RELOAD_ALL";

    /** give information about a required user action */
    public static final String IA_ACTION_REQUIRED = "com.velrator.triptracker.ACTION_REQUIRED";

    /** notify UI of updated (last login) information */
    public static final String IA_USER_READY = "com.velrator.triptracker.USER_READY";

    /** app asks for user login/pass change */
    public static final String IA_USER_CONTROL = "com.velrator.triptracker.USER_CONTROL";

    /** app state has been changed somehow */
    public static final String IA_APP_STATE_UPDATED = "com.velrator.triptracker.APP_STATE_UPDATED";

    /** check application update availability */
    public static final String IA_CHECK_VERSION = "com.velrator.triptracker.CHECK_VERSION";

    /** indicate to UI layer that autoweather download request has been launched */
    public static final String IA_AUTO_WEATHER_REQUESTED = "com.velrator.triptracker.IA_AUTO_WEATHER_REQUESTED";

    /** indicate to UI layer that new version is available on  server */
    public static final String IA_NEWER_VERSION_AVAILABLE = "com.velrator.triptracker.NEWER_VERSION_AVAILABLE";

    /** send app weather update to server */
    public static final String IA_APP_WEATHER_UPDATE_UPLOAD = "com.velrator.triptracker.APP_WEATHER_UPDATE_UPLOAD";

    /** inform whether login and pass and email have been found to let user register or merge accounts */
    public static final String IA_USER_LOGIN_AVAILABILITY = "com.velrator.triptracker.USER_LOGIN_AVAILABILITY";

    /** external reports on request to merge device stats into login */
    public static final String IA_MERGE_ACCOUNT_STATUS = "com.velrator.triptracker.IA_MERGE_ACCOUNT_STATUS";

    /** a group of followers have been added to a trip (using a trip name or private trip code) */
    public static final String IA_FOLLOWERS_ADDED_TO_TRIP = "com.velrator.triptracker.FOLLOWERS_ADDED_TO_TRIP";

    /** response of email sent request by follow emailer */
    public static final String IA_FOLLOWERS_EMAIL_SENT = "com.velrator.triptracker.IA_FOLLOWERS_EMAIL_SENT";

    /** an array of follower ids have been selected by user (or external by friend click or by code) */
    public static final String IA_FOLLOWERS_SELECTED = "com.velrator.triptracker.FOLLOWERS_SELECTED";

    /** asks service to check with server if data (stats, ...) needs to be requested again * */
    public static final String IA_BOOT_SEQUENCE = "com.velrator.triptracker.BOOT_SEQUENCE";

    /** asks that an array of messages be sent to a group of users */
    public static final String IA_SEND_MSG = "com.velrator.triptracker.SEND_MSG";

    /** asks that message be posted in inbox. Means that message hasn't been saved to database yet.
     * If contains a point, it is a Private message. */
    public static final String IA_INBOX_POST_MESSAGE = "com.velrator.triptracker.IA_INBOX_POST_MESSAGE";

    /** informs about a message being burst, deleted, read or...where read status can be confirmed
     * and need to be propagated to server.
     * <ul>
     * <li>is used from inbox adapter / map message adapter when message is in viewport or view opened</li>
     * <li>is used from inbox adapter / map message adapter when message ready to be 'bursted'</li>
     * <li>is used from inbox list to propagate inbox events to both views (burst animation, delete)</li>
     * <li>is used from map message adapter to propagate events from message (read, burst) to message id (for to add/remove message)</li>
     * </ul>
     */
    public static final String IA_INBOX_CHANGED = "com.velrator.triptracker.IA_INBOX_CHANGED";

    /**
     * something good or bad happened in the inbox (update from server, upload to server, ...)
     */
    public static final String IA_MESSAGE_LIST_CHANGED = "com.velrator.triptracker.MESSAGE_LIST_CHANGED";

    /** replicator task is in Debug mode */
    public static final String IA_NT_SEQUENCER_DEBUG = "com.velrator.triptracker.IA_NT_SEQUENCER_DEBUG";

    /** informs of a change in a trip status of Remote or Local type */
    public static final String IA_TRIP_CHANGED = "com.velrator.triptracker.IA_TRIP_CHANGED";

    /** informs of a change in a trip status of Local type and that the trip was just added (for view scrolling) */
    public static final String IA_TRIP_ADDED = "com.velrator.triptracker.IA_TRIP_ADDED";

    /** informs of a password change (when user indicates a new password or a different one from saved one */
    public static final String IA_PASSWORD_REQUIRED = "com.velrator.triptracker.IA_PASSWORD_REQUIRED";

    /** on error reading location, build up alarm that location is off */
    public static final String IA_NUDGE_SERVICE = "com.velrator.triptracker.NUDGE_SERVICE";

    /** broadcast trip trackin bag contents
     */
    public static final String IA_WIDGET_EVENT = "com.velrator.triptracker.IA_WIDGET_EVENT";

    /** signal that billings library is ready and that purchasable items are ready to fetch price
     */
    public static final String IA_PURCHASABLE_ITEMS_READY = "com.velrator.triptracker.IA_PURCHASABLE_ITEMS_READY";

    /** informs that a set of purchase apps is ready to be shown (becomes paid or testing action)
     */
    public static final String IA_PURCHASED_ITEMS_READY = "com.velrator.triptracker.IA_PURCHASED_ITEMS_READY";

    /** informs that a purchase has been made either in test in pro mode and that app unlocked or pro features are available
     */
    public static final String IA_APP_UNLOCKED = "com.velrator.triptracker.IA_APP_UNLOCKED";

    /** a purchase request has been initiated by the user in a custom view or element
     */
    public static final String IA_PURCHASE_REQUESTED = "com.velrator.triptracker.IA_PURCHASE_REQUESTED";

    /** performs a successful debug consumption of all inapps for retest
     */
    public static final String IA_DEBUG_CONSUME_ALL_INAPPS = "com.velrator.triptracker.IA_DEBUG_CONSUME_ALL_INAPPS";

    /** informs that network connectivity has changed
     */
    public static final String IA_CONNECTIVITY_CHANGED = "com.velrator.triptracker.IA_CONNECTIVITY_CHANGED";

    /** some stats are available about logins on the device (local or remote server)
     */
    public static final String IA_LOGIN_STATS_AVAILABLE = "com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE";

    /** some stats are requested from  server about logins on the device (local or remote server)
     */
    public static final String IA_LOGIN_STATS_REQUEST = "com.velrator.triptracker.IA_LOGIN_STATS_REQUEST";

    /** initialize trip caches (remote or local) from database for the sake of showing trips asap
     */
    public static final String IA_INIT_DB_CACHE = "com.velrator.triptracker.IA_INIT_DB_CACHE";

    /** informs that card list of a message needs to be updated (vip list was clicked)
     */
    public static final String IA_VIP_LIST_CHANGED = "com.velrator.triptracker.VIP_LIST_CHANGED";

}
