// Stand-in for the cluster client library's table admin, written for this project.
package com.galvitor.fs.tables;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;

public class MapRAdmin {
    private final MapRFileSystem fs;

    public MapRAdmin(MapRFileSystem fs) {
        this.fs = fs;
    }

    /** The table's named column family; an IOException when it has none of that name. */
    public Dbserver.ColumnFamilyAttr getColumnFamily(Path table, String name, boolean withAces) throws IOException {
        for (Dbserver.ColumnFamilyAttr cf : LocalTables.families(fs, table)) {
            if (cf.getSchFamily().getName().equals(name)) {
                return withAces ? cf : cf.toBuilder().clearAces().build();
            }
        }
        throw new IOException("Column family " + name + " does not exist in " + table);
    }
}
