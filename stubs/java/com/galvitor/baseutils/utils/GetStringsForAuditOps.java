// Stand-in for the cluster client library's data audit operation names, written for this project.
// A policy keeps the audit operations it leaves out as a mask: operation op (a
// Common.FSAuditOperations other than AuditAll) is left out when bit 1 << op's number is set. An
// operation's name is its enum name without "Audit", in lower case, e.g. "getattr".
package com.galvitor.baseutils.utils;

import java.util.StringJoiner;

import com.galvitor.fs.proto.Common.FSAuditOperations;

public final class GetStringsForAuditOps {
    private GetStringsForAuditOps() {
    }

    /** The audited operations, comma separated: "all" when none is left out, "" when all are. */
    public static String getEnabledOps(long disabledOps) {
        return names(disabledOps, false);
    }

    /** The operations left out, comma separated: "all" when all are, "" when none is. */
    public static String getDisabledOps(long disabledOps) {
        return names(disabledOps, true);
    }

    private static String names(long disabledOps, boolean disabled) {
        StringJoiner names = new StringJoiner(",");
        int count = 0;
        int named = 0;
        for (FSAuditOperations op : FSAuditOperations.values()) {
            if (op == FSAuditOperations.AuditAll) {
                continue;
            }
            count++;
            if (((disabledOps & (1L << op.getNumber())) != 0) == disabled) {
                names.add(op.name().substring("Audit".length()).toLowerCase());
                named++;
            }
        }
        return named > 0 && named == count ? "all" : names.toString();
    }
}
