// Stand-in for the cluster client library's table metadata manager, written for this project:
// the metadata is the list of the cluster's tables that MapRFileSystem keeps (see LocalTables).
package com.galvitor.fs.tables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.TableStore;

public class MapRDBMetadataMgr implements AutoCloseable {
    private final MapRFileSystem fs;

    public MapRDBMetadataMgr(MapRFileSystem fs) {
        this.fs = fs;
    }

    public List<MetadataEntry> getMetaDataEntries() throws IOException {
        List<MetadataEntry> list = new ArrayList<>();
        for (TableStore.MetadataRecordEntry e : LocalTables.metadata(fs).getEntriesList()) {
            list.add(new MetadataEntry(e.getPath(), e.getFid(), e.getCommitted()));
        }
        return list;
    }

    /** Adds or refreshes an entry for every table under the folder; the number of them. */
    public int update(Path root) throws IOException {
        if (!fs.exists(root)) {
            throw new java.io.FileNotFoundException(root + ": No such file or directory");
        }
        return walk(root);
    }

    private int walk(Path p) throws IOException {
        if (LocalTables.isTable(fs, p)) {
            return LocalTables.addMetadataEntry(fs, p.toUri().getPath()) ? 1 : 0;
        }
        int n = 0;
        if (fs.isDirectory(p)) {
            for (FileStatus s : fs.listStatus(p)) {
                n += walk(new Path(p, s.getPath().getName()));
            }
        }
        return n;
    }

    @Override
    public void close() {
    }
}
