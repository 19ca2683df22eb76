package com.galvitor.cli.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the long jobs a command starts (table copies) in the background, and keeps each job's last
 * reported status under its key ("src_dst" for a copy): its progress, or -1.0 when it failed.
 */
public class JobExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cli-job");
        // A job must not keep the program alive after the command has printed its output.
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, Double> status = new ConcurrentHashMap<>();

    public static ExecutorService getExecutorService() {
        return executor;
    }

    /** The job's last status, or null when no job ran under the key. */
    public static Double getStatus(String key) {
        return status.get(key);
    }

    public static void setStatus(String key, Double value) {
        status.put(key, value);
    }
}
