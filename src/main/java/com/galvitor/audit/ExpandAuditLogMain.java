/*
 * Reads the expansion tool's command-line words into an option map. When either directory is
 * missing it prints the usage and exits with status 2. Otherwise it hands every option to
 * ExpandAuditLogCluster.initialize, then calls Phase1Expand, Phase2Expand and ShutDown on that one
 * instance, in that order.
 */
package com.galvitor.audit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audit log expansion tool's start: reads its options, one for each parameter of
 * ExpandAuditLogCluster.initialize, and runs both phases of the expansion.
 */
public class ExpandAuditLogMain {

    static final String USAGE = "Usage: ExpandAuditLogMain -outputdir <dir> -inputdir <dir>"
            + " [-volumeid <id> | -volumename <name>] [-cluster <name>] [-threads <count>]"
            + " [-d (the volume is deleted)] [-vollistcheck] [-verbose] [-expandtoollogs] [-diagnostics]";
    /**
     * Options that take no value: a flag that is present is stored as "true", and only its
     * presence is tested later.
     */
    private static final List<String> FLAGS = List.of("d", "vollistcheck", "verbose", "expandtoollogs", "diagnostics");
    private static final List<String> VALUES = List.of("outputdir", "inputdir", "volumeid", "volumename", "cluster",
            "threads");

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // The leading dash is optional, so "verbose" and "-verbose" name the same option.
            String name = args[i].substring(args[i].startsWith("-") ? 1 : 0);
            if (FLAGS.contains(name)) {
                opts.put(name, "true");
            } else if (VALUES.contains(name) && i + 1 < args.length) {
                // A value option takes the next word as its value and skips past it; a repeated
                // option keeps its last value.
                opts.put(name, args[++i]);
            } else {
                // An unknown word, or a value option with nothing after it, empties the map, so
                // the directory check below prints the usage.
                opts.clear();
                break;
            }
        }
        if (!opts.containsKey("outputdir") || !opts.containsKey("inputdir")) {
            System.err.println(USAGE);
            System.exit(2);
        }
        ExpandAuditLogCluster tool = new ExpandAuditLogCluster();
        // Absent options fall back to 0, an empty string or the processor count; a non-numeric
        // -volumeid or -threads makes parseInt throw NumberFormatException.
        tool.initialize(opts.get("outputdir"), opts.get("inputdir"), Integer.parseInt(opts.getOrDefault("volumeid", "0")),
                opts.getOrDefault("volumename", ""), opts.containsKey("vollistcheck"), opts.getOrDefault("cluster", ""),
                Integer.parseInt(opts.getOrDefault("threads", String.valueOf(Runtime.getRuntime().availableProcessors()))),
                opts.containsKey("d"), opts.containsKey("verbose"), opts.containsKey("expandtoollogs"),
                opts.containsKey("diagnostics"));
        tool.Phase1Expand();
        tool.Phase2Expand();
        tool.ShutDown();
    }
}
