// Stand-in for the cluster client library's tablet scanner, written for this project: walks a
// list of a table's tablets.
package com.galvitor.fs;

import java.util.Iterator;
import java.util.List;

import com.galvitor.fs.proto.Dbserver;

public class MapRTabletScanner {
    private final Iterator<Dbserver.TabletDesc> it;
    private final int total;

    public MapRTabletScanner(List<Dbserver.TabletDesc> tablets) {
        this.it = tablets.iterator();
        this.total = tablets.size();
    }

    /** The next tablet, null after the last. */
    public Dbserver.TabletDesc next() {
        return it.hasNext() ? it.next() : null;
    }

    public boolean hasTotal() {
        return true;
    }

    public int getTotal() {
        return total;
    }
}
