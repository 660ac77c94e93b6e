/*
 * String constants naming the keys read from and written to JSON objects: users, versions, trips,
 * points, messages and followers, plus a few operation names. Several constants share one string
 * value: 'status' appears three times, and 'email', 'msg', 'follower' and 'followers' twice each.
 * Keys with equal values are therefore told apart only by the object that holds them. Editing one
 * constant does not rename its twins, and code that switches on these strings cannot use two equal
 * ones as separate cases.
 */
package com.velrator.fragmentedtriptracklib.constants;

public class ParserTags {
    // JSON tags
    public static final String TAG_UNLOCKED_USER = "unlocked";

    // Received json object tags
    public static final String TAG_USER = "user";
    /**
     * TAG_VERSION names the object whose fields use the three keys below.
     */
    public static final String TAG_VERSION = "version";

    /**
     * Same value as FOLLOWER_STATUS and TAG_FOLLOWERS_ASSIGN_STATUS.
     */
    public static final String TAG_VERSION_STATUS = "status";
    public static final String TAG_VERSION_URL = "downloadUrl";
    public static final String TAG_VERSION_MANDATORY = "mandatory";

    public static final String TAG_TRIP = "trip";
    public static final String TAG_POINT = "point";

    public static final String TAG_APP_LITE = "lite";

    // Different results
    public static final String TAG_TRIPS = "trips";
    /**
     * Same value as TAG_FOLLOWERS_FOLLOWERS, and TAG_MSG_MSGS differs from TAG_MSG_MSG only by its
     * final letter, so the two must not be swapped when reading message lists.
     */
    public static final String TAG_POINTS = "points";
    public static final String TAG_MSG_MSGS = "msgs";
    public static final String TAG_FOLLOWERS = "followers";

    // Followers
    public static final String TAG_FOLLOWER = "follower";
    /**
     * FOLLOWER_EMAIL equals USER_EMAIL, and TAG_FOLLOWER above equals TAG_FOLLOWERS_FOLLOWER.
     */
    public static final String FOLLOWER_EMAIL = "email";
    public static final String FOLLOWER_STATUS = "status";


    // User specific tags
    public static final String USER_LOGIN = "login";
    /**
     * The password pair carries both the old and the new password under separate keys, so a change
     * request needs both present.
     */
    public static final String USER_TOKEN = "userToken";
    public static final String USER_OLDPASSWORD = "oldpass";
    public static final String USER_NEWPASSWORD = "newpass";
    public static final String USER_PSEUDO = "pseudo";
    public static final String USER_EMAIL = "email";
    public static final String USER_AVATAR_URL = "avatarUrl";
    public static final String USER_LOCALE = "locale";
    public static final String USER_HAS_PASSWORD = "haspass";
    public static final String USER_LAST_LOGIN = "lasttime";

    public static final String TAG_CHECKLOGIN = "checklogin";
    public static final String TAG_SET_PASSWORD = "setpass";
    public static final String TAG_CHANGE_PASSWORD = "changepass";
    public static final String TAG_REMOVE_AVATAR = "removeavatar";
    public static final String TAG_META = "meta";

    /**
     * The two login and password variants share the 'mergeaccounts' prefix but are distinct keys;
     * a prefix match on the plain tag would catch all three.
     */
    public static final String TAG_MERGE_ACCOUNTS = "mergeaccounts";
    public static final String TAG_MERGE_ACCOUNT_L = "mergeaccountslogin";
    public static final String TAG_MERGE_ACCOUNT_P = "mergeaccountspass";

    // User stats
    public static final String TAG_LOGIN_STATS_ALL_TOTAL_DISTANCE = "allTotalDistance";
    /**
     * These statistics keys keep their exact mixed case, unlike most other user keys, and JSON key
     * lookup is case-sensitive.
     */
    public static final String TAG_LOGIN_STATS_USER_TOTAL_DISTANCE = "userTotalDistance";
    public static final String TAG_LOGIN_STATS_USER_TOTAL_DURATION = "userTotalDuration";
    public static final String TAG_LOGIN_STATS_USER_NB_TRIPS = "userNbTrips";

    // Message tags
    public static final String TAG_MSG_MSG = "msg";
    public static final String TAG_MSG_POS = "pos";
    public static final String TAG_MSG_PREDEF = "predef";
    public static final String TAG_MSG_CUSTOM = "custom";
    public static final String TAG_MSG_TXT = "txt";

    // Point tags
    public static final String POINT_TYPE = "type";
    /**
     * Same value 'msg' as TAG_MSG_MSG.
     */
    public static final String POINT_MSG = "msg";
    public static final String POINT_SPEED = "speed";
    public static final String POINT_LAT = "lat";
    public static final String POINT_LNG = "lng";
    public static final String POINT_TIME = "time";

    // Trip tags
    public static final String TRIP_NAME = "tripName";
    /**
     * The two shared flags differ only in their last few letters, so a typo here silently reads
     * the other flag.
     */
    public static final String TRIP_SHARECODE = "sharecode";
    public static final String TRIP_SHARED_TRAVELEMATE = "sharedemate";
    public static final String TRIP_SHARED_SOCIAL_NT = "sharedesocialnt";
    public static final String TRIP_ID = "tripId";
    public static final String TRIP_DISTANCE = "distance";
    public static final String TRIP_FROMADDRESS = "fromAddr";
    public static final String TRIP_TOADDRESS = "toAddr";
    public static final String TRIP_FROMTIME = "fromTime";
    public static final String TRIP_TOTIME = "toTime";

    // Follower assignment tags
    public static final String TAG_FOLLOWERS_ASSIGN = "assignFollowers";
    /**
     * These reuse the strings of TAG_VERSION_STATUS, TAG_FOLLOWER and TAG_FOLLOWERS.
     */
    public static final String TAG_FOLLOWERS_ASSIGN_STATUS = "status";
    public static final String TAG_FOLLOWERS_FOLLOWER = "follower";
    public static final String TAG_FOLLOWERS_FOLLOWERS = "followers";
}
