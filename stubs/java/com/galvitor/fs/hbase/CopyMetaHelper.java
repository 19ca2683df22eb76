// Stand-in for the cluster's HBase-side helper that makes a table from another's metadata, written
// for this project.
package com.galvitor.fs.hbase;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.TableStore;

public class CopyMetaHelper {

    /**
     * Creates dst with what the mask takes from src (1 column families, only those named in
     * families when that is given; 2 attributes; 4 access expressions; 8 split keys), the given
     * attributes over them. What is not taken is the new table's own: no families, the creator's
     * access expressions, no split keys.
     */
    public static void createTable(String src, String dst, int mask, Dbserver.TableAttr attr, List<String> families)
            throws IOException {
        MapRFileSystem fs = LocalTables.fs();
        TableStore.TableRecord from = LocalTables.read(fs, new Path(src));
        Dbserver.TableAttr.Builder a = (mask & 2) != 0 ? from.getAttr().toBuilder() : Dbserver.TableAttr.newBuilder();
        a.mergeFrom(attr);
        byte[][] splits = null;
        if ((mask & 8) != 0) {
            splits = new byte[from.getSplitKeysCount()][];
            for (int i = 0; i < splits.length; i++) {
                splits[i] = from.getSplitKeys(i).toByteArray();
            }
        }
        Path to = new Path(dst);
        LocalTables.createTable(fs, to, UserGroupInformation.getCurrentUser().getShortUserName(), a.build(), null,
                splits, -1, null, null);
        TableStore.TableRecord.Builder made = LocalTables.read(fs, to).toBuilder();
        if ((mask & 4) != 0) {
            made.setAces(from.getAces());
        }
        if ((mask & 1) != 0) {
            for (Dbserver.ColumnFamilyAttr cf : from.getFamiliesList()) {
                if (families == null || families.contains(cf.getSchFamily().getName())) {
                    made.addFamilies(cf);
                }
            }
        }
        LocalTables.write(fs, to, made.build());
    }
}
