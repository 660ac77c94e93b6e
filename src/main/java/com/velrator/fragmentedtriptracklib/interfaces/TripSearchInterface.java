/*
 * Declares the trip search contract: filter takes a text substring, a set of predefined
 * categories, a start date, a list of weekdays and an image filtering mode.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public interface TripSearchInterface {

    /**
     * Date pair holding the start and end of a predefined search span.
     */
    class TimeSpan {
        public Date from;
        public Date to;
    }

    void filter(String subString, Set<PredefCategory> predefinedCategories, Date fromTimeSpanDate, ArrayList<Integer> weekDays,
                DbTripDAO.ImageFiltering imageFiltering);
    /**
     * Getters that supply the predefined span, weekdays and categories.
     */
    TimeSpan getPredefinedTimeSpan();
    ArrayList<Integer> getPredefinedWeekDays();
    Set<PredefCategory> getPredefinedCategories();
}
