/*
 * Maps a weather icon id to a drawable named ic_ plus that id in the app's package; for example,
 * rain maps to ic_rain.
 */
package com.velrator.fragmentedtriptracklib.utils;

import android.content.Context;
import android.util.Log;

public class WeatherIconMapper {

    public static Integer getIconRes(Context c, String iconId){
        String packageName = c.getPackageName();
        int res = c.getResources().getIdentifier("ic_" + iconId ,"drawable" , packageName);
        // getIdentifier returns 0 when no drawable matches, and that 0 is logged and still
        // returned.
        if (res == 0){
            Log.e("triptrack","Resource not found for weather icon=ic_"+ iconId);
        }
        return res;
    }


}
