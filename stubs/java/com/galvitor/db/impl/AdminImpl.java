// Stand-in for the JSON database client's admin, written for this project.
package com.galvitor.db.impl;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.TableStore;

public class AdminImpl {

    /**
     * Creates a JSON table to copy src into: src's attributes (bulk load as asked) and access
     * expressions, and its column families, only those whose JSON path is named when a list of
     * paths is given (the default family always).
     */
    public static void createTableForCopy(String dst, String src, List<String> paths, boolean bulkLoad)
            throws IOException {
        MapRFileSystem fs = LocalTables.fs();
        TableStore.TableRecord from = LocalTables.read(fs, new Path(src));
        Path to = new Path(dst);
        LocalTables.createTable(fs, to, UserGroupInformation.getCurrentUser().getShortUserName(),
                from.getAttr().toBuilder().setBulkLoad(bulkLoad).build(), null, null, -1, null, null);
        TableStore.TableRecord.Builder made = LocalTables.read(fs, to).toBuilder().setAces(from.getAces());
        for (Dbserver.ColumnFamilyAttr cf : from.getFamiliesList()) {
            if (paths == null || cf.getJsonFamilyPath().isEmpty() || paths.contains(cf.getJsonFamilyPath())) {
                made.addFamilies(cf);
            }
        }
        LocalTables.write(fs, to, made.build());
    }
}
