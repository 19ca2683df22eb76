// Stand-in for the cluster client library's table properties, written for this project: what a
// table holds besides its data.
package com.galvitor.fs.tables;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;

public class TableProperties {
    private final Dbserver.TableAttr attr;
    private final Dbserver.TableAces aces;
    private final byte[] uuid;
    private final boolean auditEnabled;
    private final Common.FidMsg tableFid;

    public TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, byte[] uuid, boolean auditEnabled) {
        this(attr, aces, uuid, auditEnabled, Common.FidMsg.getDefaultInstance());
    }

    public TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, byte[] uuid, boolean auditEnabled,
            Common.FidMsg tableFid) {
        this.attr = attr;
        this.aces = aces;
        this.uuid = uuid;
        this.auditEnabled = auditEnabled;
        this.tableFid = tableFid;
    }

    public Dbserver.TableAttr getAttr() {
        return attr;
    }

    public Dbserver.TableAces getAces() {
        return aces;
    }

    /** The table's uuid, null or empty when it has none. */
    public byte[] getUuid() {
        return uuid;
    }

    public boolean getAuditEnabled() {
        return auditEnabled;
    }

    public Common.FidMsg getTableFid() {
        return tableFid;
    }
}
