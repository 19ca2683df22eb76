// Stand-in for the cluster database client's table reader, written for this project: a scan is
// one request to the default cluster's database server, whose reply holds the rows in key order.
package com.galvitor.fs;

import java.io.IOException;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.ByteString;

public class MapRDbUtils {
    private String tablePath;
    private String family;
    private String column;

    /** Names the table, its column family and its default column. */
    public void Init(String tablePath, String family, String column) {
        this.tablePath = tablePath;
        this.family = family;
        this.column = column;
    }

    /**
     * The rows from startKey up to endKey (null: from the first, to the last); an IOException when
     * the server gives no answer or refuses the scan. The flag is accepted and not used.
     */
    public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey, boolean flag) throws IOException {
        Dbserver.TableScanRequest.Builder req = Dbserver.TableScanRequest.newBuilder()
                .setTablePath(tablePath).setFamily(family).setColumn(column);
        if (startKey != null) {
            req.setStartKey(ByteString.copyFrom(startKey));
        }
        if (endKey != null) {
            req.setEndKey(ByteString.copyFrom(endKey));
        }
        byte[] data;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(null,
                    Common.MapRProgramId.DBServerProgramId.getNumber(),
                    Dbserver.DBProg.TableScanProc.getNumber(), req.build(), Dbserver.TableScanResponse.class);
        } catch (MaprSecurityException e) {
            throw new IOException("Scan of " + tablePath + " could not be secured: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IOException("No answer from the database server to the scan of " + tablePath);
        }
        Dbserver.TableScanResponse resp = Dbserver.TableScanResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            throw new IOException("Scan of " + tablePath + " failed with status " + resp.getStatus()
                    + (resp.hasErrMsg() ? ": " + resp.getErrMsg() : ""));
        }
        return new MapRDbResultScanner(resp.getRowsList().iterator());
    }
}
