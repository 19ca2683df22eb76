// Stand-in for the cluster client library's URL probe, written for this project: one HTTP(S)
// request with short timeouts.
package com.galvitor.baseutils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLProbingUtility {
    private static final int TIMEOUT_MS = 3000;

    /** True when the URL answers an HTTP request with any status. */
    public static boolean isURLReachable(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("HEAD");
            try {
                return c.getResponseCode() > 0;
            } finally {
                c.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return false;
        }
    }
}
