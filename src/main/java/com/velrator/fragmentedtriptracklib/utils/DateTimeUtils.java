/*
 * Formats timestamps as short time or short date strings in the default locale. The Date overloads
 * pass epoch milliseconds to the Long overloads, and a null input gives a null result.
 */
package com.velrator.fragmentedtriptracklib.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeUtils {
    public static String getFormattedTime(Context c, Long time) {
        String t = null;
        if (time != null) {
            // DateFormat.format accepts the boxed Long as a number of epoch milliseconds.
            t = DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
        }
        return t;
    }

    public static String getFormattedTime(Context c, Date d) {
        String t = null;
        if (d != null) {
            t = getFormattedTime(c, d.getTime());
        }
        return t;
    }

    public static String getFormattedDate(Context c, Long time) {
        String t = null;
        if (time != null) {
            t = DateFormat.getDateInstance(DateFormat.SHORT).format(time);
        }
        return t;
    }

    public static String getFormattedDate(Context c, Date date) {
        String t = null;
        if (date != null) {
            t = getFormattedDate(c, date.getTime());
        }
        return t;
    }

}
