/*
 * Hands out one RecentStreamsListManager per user name, created on first request and then cached
 * for the life of the process.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.Maps;

import java.util.Map;

public class RecentStreamsListManagers {
    private static Map<String, RecentStreamsListManager> registry = Maps.newHashMap();

    /**
     * Synchronized on the class, so two callers cannot both create a manager for the same user.
     */
    public static synchronized RecentStreamsListManager getRecentStreamsListManagerForUser(String user) {
        if (!registry.containsKey(user)) {
            registry.put(user, new RecentStreamsListManager(user));
        }
        return registry.get(user);
    }
}
