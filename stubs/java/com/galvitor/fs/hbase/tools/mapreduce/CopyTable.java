// Stand-in for the cluster's binary table copy tool, written for this project: the stand-in tables
// keep no rows, so a copy checks its arguments and both tables and has nothing to move.
package com.galvitor.fs.hbase.tools.mapreduce;

import java.io.IOException;

public class CopyTable {

    /** Arguments "-src <table> -dst <table> [-<option> <value>]..."; true when both are tables. */
    public static boolean copy(String[] args, String user) throws IOException {
        return com.galvitor.db.mapreduce.tools.CopyTable.copy(args, user);
    }
}
