package com.galvitor.cli.common;

import com.galvitor.cli.MapRCliUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the long jobs a command starts (table copies) in the background, and keeps each job's last
 * reported status under its key ("src_dst" for a copy): its progress, or -1.0 when it failed. The
 * status is a file under the install folder's jobs folder, so a later run finds it; the start
 * waits for the jobs before the program ends.
 */
public class JobExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutorService() {
        return executor;
    }

    private static Path statusFile(String key) {
        return Paths.get(MapRCliUtil.getMapRInstallDir(), "jobs", URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    /** The job's last status, or null when no job ran under the key. */
    public static Double getStatus(String key) {
        try {
            Path file = statusFile(key);
            return Files.isRegularFile(file) ? Double.valueOf(Files.readString(file).trim()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void setStatus(String key, Double value) {
        try {
            Path file = statusFile(key);
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            Files.writeString(tmp, value.toString());
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
