// Stand-in for the cluster database client's scanner, written for this project: it hands out the
// rows of one scan reply in order.
package com.galvitor.fs;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.galvitor.fs.proto.Dbserver;

public class MapRDbResultScanner {
    private final Iterator<Dbserver.TableRow> rows;

    MapRDbResultScanner(Iterator<Dbserver.TableRow> rows) {
        this.rows = rows;
    }

    /** The next row, or null after the last one. The flag is accepted and not used. */
    public MapRDbKeyValue next(boolean flag) {
        if (!rows.hasNext()) {
            return null;
        }
        Dbserver.TableRow row = rows.next();
        Map<String, byte[]> values = new LinkedHashMap<>();
        for (Dbserver.TableCell cell : row.getCellsList()) {
            values.put(cell.getColumn(), cell.getValue().toByteArray());
        }
        return new MapRDbKeyValue(row.getKey().toByteArray(), values);
    }

    /** Nothing to release: the rows of the reply are held in memory. */
    public void close() {
    }
}
