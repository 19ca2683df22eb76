// Stand-in for the JSON database's table copy tool, written for this project: the stand-in tables
// keep no documents, so a copy checks its arguments and both tables and has nothing to move.
package com.galvitor.db.mapreduce.tools;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;

public class CopyTable {
    private static final Logger LOG = Logger.getLogger(CopyTable.class);

    /** Arguments "-src <table> -dst <table> [-<option> <value>]..."; true when both are tables. */
    public static boolean copy(String[] args, String user) throws IOException {
        String src = null;
        String dst = null;
        if (args.length % 2 != 0) {
            LOG.error("copy: an option without a value in " + String.join(" ", args));
            return false;
        }
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("-src")) {
                src = args[i + 1];
            } else if (args[i].equals("-dst")) {
                dst = args[i + 1];
            }
        }
        if (src == null || dst == null) {
            LOG.error("copy: -src and -dst are needed");
            return false;
        }
        MapRFileSystem fs = LocalTables.fs();
        for (String t : new String[] {src, dst}) {
            if (!LocalTables.isTable(fs, new Path(t))) {
                LOG.error("copy: " + t + " is not a table");
                return false;
            }
        }
        return true;
    }
}
