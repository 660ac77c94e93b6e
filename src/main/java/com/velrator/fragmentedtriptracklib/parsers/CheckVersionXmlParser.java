package com.velrator.fragmentedtriptracklib.parsers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

/**
 * Reads the checkVersion answer, e.g.
 * {@code <version><status>0</status><mandatory>0</mandatory><downloadUrl>..</downloadUrl></version>},
 * into a map from each element's name to its text (status, mandatory, downloadUrl).
 */
public class CheckVersionXmlParser {

    public static HashMap<String, String> parse(String xml) throws XmlPullParserException, IOException {
        HashMap<String, String> result = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String tag = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                result.put(tag, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            }
            event = parser.next();
        }
        return result;
    }
}
