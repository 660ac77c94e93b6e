/*
 * Draws the home-screen trip widget and wires its buttons to the app's launcher activity.
 * onEnabled and onUpdate build a WidgetConf and hand it to updateWidgetContent, which is public
 * and static so it can also be called with a live tracking or paused state. That method picks a
 * layout by state, with STOPPED as the fallback, and collects the allowed buttons as a bit mask.
 * It then attaches one PendingIntent per set bit, each carrying a widgetAction extra for the
 * activity to read. The result is pushed to every instance of this provider at once.
 */
package com.velrator.fragmentedtriptracklib.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp.State;
import com.velrator.fragmentedtriptracklib.constants.RecorderControlsButtons;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public class MyWidgetProvider extends AppWidgetProvider {
    
    /**
     * Each action owns a separate bit, so several can be combined in one int with |. Each value
     * also serves as the PendingIntent request code. The launch, share, open and pause intents
     * otherwise compare equal, because they share component, action and category and extras are
     * ignored in that comparison. Without distinct codes, FLAG_UPDATE_CURRENT would make them
     * share one PendingIntent and one set of extras.
     */
    private static int LAUNCH_APP= 0x01;
    private static int SHARE_BUTTON= 0x02;
    private static int LOAD_LAST_TRIP= 0x04;
    private static int PAUSE_TRIP= 0x08;
    private static int RESUME_TRIP= 0x10;
    private static int STOP_TRIP= 0x20;    
    
    /**
     * Only assigned in onEnabled. onUpdate passes it on, but the STOPPED branch of
     * updateWidgetContent reloads the last trip, so its value does not change what is drawn.
     */
    ClientTripData mLastTrip= null;
    
    @Override
    public void onEnabled(Context context) {
        context.getResources();
        TripTrackApp app= (TripTrackApp) context.getApplicationContext();
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        mLastTrip= loadLastTrip(app);
        
        // With no saved trip nothing is drawn here; the widget waits for onUpdate, which shows the
        // no-trip layout.
        if (mLastTrip!=null) {
            WidgetConf wc= new WidgetConf(context, State.STOPPED, app.getUserSettings(), mLastTrip);
            Class<?> launcher= app.getLauncherClass();
            MyWidgetProvider.updateWidgetContent(context, appWidgetManager, wc, launcher);
        }
    }
    

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        
        TripTrackApp app= (TripTrackApp) context.getApplicationContext();
        
        // Settings must be loaded before WidgetConf reads the user settings to format speed,
        // distance and duration.
        app.loadSettings();
        
        final int N = appWidgetIds.length;
        Class<?> launcher= app.getLauncherClass();

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            // Each pass draws the same STOPPED content, and updateWidgetContent pushes it to all
            // instances by component name rather than by the ids in appWidgetIds.
            WidgetConf wc= new WidgetConf(context, State.STOPPED, app.getUserSettings(), mLastTrip);
            updateWidgetContent(context, appWidgetManager, wc, launcher);                
        }
    }
    
    public static void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, WidgetConf wc, Class<?> launcher)
    {
        try
        {
            // Launching the app is always allowed, and the switch adds bits by state. TRACKING
            // gives 0x29 (0x01|0x08|0x20), PAUSED gives 0x21 (0x01|0x20) and STOPPED gives 0x07
            // (0x01|0x02|0x04).
            int possibleActions= MyWidgetProvider.LAUNCH_APP;
    
            // A null conf is treated as STOPPED. That branch builds its own conf, so wc is
            // non-null for every later use, including the share branch.
            State currentState= wc==null?State.STOPPED:wc.getState();
            
            RemoteViews rv;
            // Kept true, so the launch, share, open and pause intents carry ACTION_MAIN with
            // CATEGORY_LAUNCHER, the same form the home screen uses to start the launcher
            // activity.
            final boolean reuseMain= true;
            
            // The TRACKING view can pause and stop the trip, the PAUSED view can stop it.
            switch(currentState)
            {
                case TRACKING:
                {
                    possibleActions |= MyWidgetProvider.PAUSE_TRIP | MyWidgetProvider.STOP_TRIP;
                    rv= doTrackingView(context, wc);
                    break;
                }
                case PAUSED:
                {
                    possibleActions |= MyWidgetProvider.STOP_TRIP;
                    rv= doPauseView(context, wc);
                    break;
                }
                // When stopped, the last trip can be opened or shared:
                case STOPPED:
                default:
                {
                    possibleActions |= MyWidgetProvider.LOAD_LAST_TRIP | MyWidgetProvider.SHARE_BUTTON; 
                    // The caller's conf is replaced here. Settings and the most recently saved
                    // trip are reloaded, so the stopped view reflects the stored trip rather than
                    // whatever the caller passed.
                    TripTrackApp app= (TripTrackApp) context.getApplicationContext();
                    app.loadSettings();
                    ClientTripData td= loadLastTrip(app);
                    wc= new WidgetConf(context, State.STOPPED, app.getUserSettings(), td);
                    rv= doStoppedView(context, wc);
                    break;
                }
            }
            
            // Bits are tested with & and > 0, which works because every flag is a positive power
            // of two.
            if ((possibleActions & MyWidgetProvider.LAUNCH_APP) >0)
            {
                Intent launchAppIntent = new Intent(context, launcher);
                
                if (reuseMain) 
                {
                    launchAppIntent.setAction(Intent.ACTION_MAIN);
                    launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, LAUNCH_APP, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.full_widget, launchAppPendingIntent);
            }
            
            if ((possibleActions & MyWidgetProvider.SHARE_BUTTON) >0)
            {
                Intent launchAppIntent = new Intent(context, launcher);
                
                if (reuseMain) 
                {
                    launchAppIntent.setAction(Intent.ACTION_MAIN);
                    launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                Bundle b= new Bundle();
                
                b.putString("widgetAction", WidgetAction.WIDGET_ACTION_SHARE.toString());
                // putInt takes a primitive, so a null trip id would throw when unboxed; the extra
                // is left out when no trip is loaded.
                if (wc.getTripId()!=null)
                    b.putInt("tripId", wc.getTripId());
                
                launchAppIntent.putExtras(b);
                
                PendingIntent launchAppPendingIntent =
                        PendingIntent.getActivity(context, SHARE_BUTTON, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setOnClickPendingIntent(R.id.widget_button_shareby, launchAppPendingIntent);
            }

            if ((possibleActions & MyWidgetProvider.LOAD_LAST_TRIP) >0)
            {
                Intent launchAppIntent = new Intent(context, launcher);
                if (reuseMain) 
                {
                    launchAppIntent.setAction(Intent.ACTION_MAIN);
                    launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                }
                launchAppIntent.putExtra("widgetAction", WidgetAction.WIDGET_ACTION_LOAD_LAST.toString());

                PendingIntent launchAppPendingIntent =
                        PendingIntent.getActivity(context, LOAD_LAST_TRIP, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setOnClickPendingIntent(R.id.widget_button_open, launchAppPendingIntent);
            }

            if ((possibleActions & MyWidgetProvider.PAUSE_TRIP) >0)
            {
                Intent launchAppIntent = new Intent(context, launcher);
                if (reuseMain) 
                {
                    launchAppIntent.setAction(Intent.ACTION_MAIN);
                    launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                }
                
                launchAppIntent.putExtra("widgetAction", WidgetAction.WIDGET_ACTION_PAUSE.toString());
                PendingIntent launchAppPendingIntent =
                        PendingIntent.getActivity(context, PAUSE_TRIP, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setOnClickPendingIntent(R.id.widget_button_pause, launchAppPendingIntent);
            }

            if ((possibleActions & MyWidgetProvider.STOP_TRIP) >0)
            {
                Intent launchAppIntent = new Intent(context, launcher);
                if (reuseMain) 
                { 
                    // The stop intent uses its own action together with FLAG_ACTIVITY_SINGLE_TOP.
                    // An instance of the activity already at the top then receives it through
                    // onNewIntent instead of being created again.
                    launchAppIntent.setAction("com.velrator.triptracker.IA_WIDGET_EVENT");
                }
                launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Bundle extras = new Bundle();
                extras.putInt("button", RecorderControlsButtons.ACTION_BUTTON_STOP_REQUESTED);
                
                launchAppIntent.putExtra("widgetAction", WidgetAction.WIDGET_ACTION_STOP.toString());
                PendingIntent launchAppPendingIntent =
                        PendingIntent.getActivity(context, STOP_TRIP, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setOnClickPendingIntent(R.id.widget_button_stop, launchAppPendingIntent);
            }

            // Update to AppWidgetManager to be applied: 
            ComponentName myWidget= new ComponentName(context, MyWidgetProvider.class);
            // Updating by ComponentName replaces the views of every placed instance of this
            // provider.
            appWidgetManager.updateAppWidget(myWidget, rv);
        }
        catch (Exception e)
        {
            // Any exception while building views or intents is logged and not rethrown, so the
            // broadcast that triggered the update does not fail.
            Log.e("triptrack", "Error with widget:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The paused layout shows only distance and start time. A null string from WidgetConf leaves
     * its label empty.
     */
    private static RemoteViews doPauseView(Context c, WidgetConf wc) {
        
        int widget_layout_id= R.layout.mywidget_layout_paused;
        
        String startString= wc.getStartString();
        String distance= wc.getDistanceString();

        RemoteViews rv= new RemoteViews(c.getPackageName(), widget_layout_id);

        rv.setTextViewText(R.id.widget_paused_label_distance, distance);
        rv.setTextViewText(R.id.widget_paused_label_started, startString);
        
        return rv;
    }    
    
    /**
     * The tracking layout also shows the speed of the trip's last point and the unit taken from
     * user settings.
     */
    private static RemoteViews doTrackingView(Context c, WidgetConf wc) {
        
        int widget_layout_id= R.layout.mywidget_layout_tracking;
        
        String startString= wc.getStartString();
        String distance= wc.getDistanceString();
        String speed= wc.getSpeedString();
        String speed_unit= wc.getSpeedUnitString();

        RemoteViews rv= new RemoteViews(c.getPackageName(), widget_layout_id);

        rv.setTextViewText(R.id.speed_line, speed);
        rv.setTextViewText(R.id.speed_line_unit, speed_unit);
        rv.setTextViewText(R.id.widget_tracking_label_distance, distance);
        rv.setTextViewText(R.id.widget_tracking_label_started, startString);
        
        return rv;
    }    

    private static RemoteViews doStoppedView(Context c, WidgetConf wc) {
        
        int widget_layout_id= R.layout.mywidget_layout_stopped;
        
        String startString= wc.getStartString();
        String distance= wc.getDistanceString();
        String duration= wc.getDurationString();
        String tripName= wc.getTripNameString();

        RemoteViews rv= new RemoteViews(c.getPackageName(), widget_layout_id);

        // WidgetConf sets a trip name only when the trip has a last location, so a trip with no
        // points also lands in the no-trip branch.
        if (tripName!=null)
        {
            rv.setTextViewText(R.id.widget_stop_label_lasttrip, tripName);
            rv.setTextViewText(R.id.widget_stop_label_tripduration, duration);
            rv.setTextViewText(R.id.widget_stop_label_distance, distance);
        }
        else
        {
            rv.setTextViewText(R.id.widget_stop_label_lasttrip, c.getText(R.string.triptrack_widget_no_trip_found));

            // Hiding open and share leaves the whole-widget launch target as the only active click
            // area, because there is no trip to open or share.
            rv.setViewVisibility(R.id.widget_stop_label_tripduration, View.GONE);
            rv.setViewVisibility(R.id.widget_stop_label_distance, View.GONE);
            
            rv.setViewVisibility(R.id.widget_button_open, View.GONE);
            rv.setViewVisibility(R.id.widget_button_shareby, View.GONE);
        }
        
        return rv;
    }    

    /**
     * Both onEnabled and the STOPPED branch load the last trip through this one call.
     */
    private static ClientTripData loadLastTrip(TripTrackApp app)
    {
        return ClientTripData.loadLastTrip(app);
        
    }
    
}
