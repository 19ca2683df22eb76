// Stand-in for the cluster client library's test-event (ted) constants, written for this project.
// The insight server's event names are not known here: an event is named by its id.
package com.galvitor.baseutils.tedutils;

public class TedConstants {

    public static String getInsightEventName(int eventId) {
        return "InsightEvent" + eventId;
    }
}
