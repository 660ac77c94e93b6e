/*
 * Holds one entry of a trip log: a Type saying what happened, a timestamp, a string map of details
 * keyed by the constants below, and an optional attached object. The timestamp can be read raw or
 * formatted through DateTimeUtils.
 */
package com.velrator.fragmentedtriptracklib.triplog;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;

import java.util.Date;
import java.util.Map;

public class TripLogEvent {
    /**
     * String keys for entries in the data map passed to the constructors.
     */
    public static String DISPLAYNAME = "dn";
    public static String EMAIL = "email";
    public static String WEATHER = "weather";
    public static String MSG_SENDER_NAME = "sender";
    public static String MSG_MESSAGE = "message";
    public static String MSG_POSTTIME = "posttime";
    public static String MSG_SENDER_EMAIL = "senderEmail";
    public static String POST = "post";
    public static String TOP_SPEED = "topspeed";
    public static String POST_IMAGE = "postimageresponse";

    public enum Type {
        LOG_TRIP_START,
        LOG_TRIP_PAUSED,
        LOG_TRIP_RESUMED,
        LOG_TRIP_STOPPED,
        LOG_FOLLOWER_CONTACTED_OK,
        LOG_FOLLOWER_CONTACTED_ERROR,
        LOG_MSG_POST,
        LOG_TOP_SPEED,
        LOG_WEATHER,
        LOG_INBOX_MESSAGE_RECEIVED,
        LOG_INBOX_MESSAGE_SENT,
        LOG_INBOX_FOLLOWER_FOLLOWING,
        LOG_TRIP_IMAGE_POSTED
    }

    /**
     * Free attachment that neither constructor sets, so it stays null until setObject is called.
     */
    private Object mObject;
    private Type mType;
    private Map<String, String> mData;
    private Date mDate;

    public TripLogEvent(Type type, Date date, Map<String, String> data) {
        mData = data;
        mType = type;
        // A null date stamps the event with the current time at construction.
        if (date != null)
            mDate = date;
        else
            mDate = new Date();
    }

    /**
     * Always stamps the event with its creation time.
     */
    public TripLogEvent(Type type, Map<String, String> data) {
        this(type, null, data);
    }


    public Type getType() {
        return mType;
    }

    public void setType(Type mType) {
        this.mType = mType;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public void setData(Map<String, String> mData) {
        this.mData = mData;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    /**
     * Formats only the time of day, in the default locale's short style, because it delegates to
     * DateTimeUtils.getFormattedTime. It returns null if the date was later set to null.
     */
    public String getFormatedDate(Context c) {
        return DateTimeUtils.getFormattedTime(c, mDate);
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object mObject) {
        this.mObject = mObject;
    }
}
