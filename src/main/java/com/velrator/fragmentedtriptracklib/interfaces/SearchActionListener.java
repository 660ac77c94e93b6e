package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * All search criteria arrive in one call, including the days of the week and the image filter.
 */
public interface SearchActionListener
{
    void filterOn(String searchedText, Date dateFrom, Date dateTo, Set<PredefCategory> categories, ArrayList <Integer> weekDays, DbTripDAO.ImageFiltering filterImages);

}
