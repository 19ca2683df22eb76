// Stand-in for the cluster client library's volume ACE checker, written for this project: decides
// a volume's data access (read, write) by the access-control expression the volume's ACE holds
// for it, evaluated against the caller's credentials as ClusterAceProcessor does.
package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

public class VolumeAceProcessor {

    /** Whether the entry's expression lets the credentials have its access. */
    public boolean isAllowed(Security.CredentialsMsg creds, Common.VolumeAceEntry entry) {
        return ClusterAceProcessor.matches(entry.getExpr().toStringUtf8(), creds);
    }
}
