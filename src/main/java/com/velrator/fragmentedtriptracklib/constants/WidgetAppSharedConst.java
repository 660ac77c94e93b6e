package com.velrator.fragmentedtriptracklib.constants;

/**
 * Parameters shared between the widget and the app
 */
public class WidgetAppSharedConst {
    /**
     * Both the widget and the app must use this exact key string.
     */
    public static final  String WIDGET_ACTION = "widgetAction";
}
