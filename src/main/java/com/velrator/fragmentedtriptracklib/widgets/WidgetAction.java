/*
 * Widget button requests, passed by name in the launcher intent's widgetAction extra.
 */
package com.velrator.fragmentedtriptracklib.widgets;

public enum WidgetAction {

    WIDGET_ACTION_LOAD_LAST, 
    WIDGET_ACTION_SHARE, 
    WIDGET_ACTION_PAUSE, 
    WIDGET_ACTION_STOP;
    
}
