// Stand-in for the cluster's HBase-side table helper, written for this project.
package com.galvitor.fs.hbase;

import java.util.ArrayList;
import java.util.List;

public class TableUtil {

    /** The families a column list "cf1:c1,cf2,..." names, each once, in order; null for null. */
    public static List<String> getColumnFamiliesList(String columns) {
        if (columns == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String c : columns.split(",")) {
            String fam = c.split(":", 2)[0].trim();
            if (!fam.isEmpty() && !list.contains(fam)) {
                list.add(fam);
            }
        }
        return list;
    }
}
