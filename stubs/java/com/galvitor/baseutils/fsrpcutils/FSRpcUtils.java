// Stand-in for the cluster client library's file server RPC helper: a small working replacement
// written for this project. Requests for a container go to the cluster's first server address
// (the stand-in server answers every program), not to the container's file server.
package com.galvitor.baseutils.fsrpcutils;

import org.apache.log4j.Logger;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class FSRpcUtils {
    private static final Logger LOG = Logger.getLogger(FSRpcUtils.class);
    private static final int EIO = 5;
    private static final int EINVAL = 22;

    private final String cluster;

    /** The credentials, retry count, key type and flags are accepted and not used. */
    public FSRpcUtils(String cluster, Security.CredentialsMsg creds, int retries,
            Security.ServerKeyType keyType, int flags) {
        this.cluster = cluster;
    }

    /**
     * Sends the request and hands the reply to status.init. Returns 0 when a reply came back and
     * parsed, EIO when none came back, EINVAL when it didn't parse; the reply's own status is
     * left to status.GetStatus().
     */
    @SuppressWarnings("unchecked")
    public int SendRequestToCid(int cid, boolean useCache, int programId, int procId, MessageLite req,
            GetMsgStatus status) throws MaprSecurityException {
        Class<? extends MessageLite> respClass = null;
        try {
            Class<?> c = status.getClass().getMethod("GetMsg").getReturnType();
            if (MessageLite.class.isAssignableFrom(c)) {
                respClass = (Class<? extends MessageLite>) c;
            }
        } catch (NoSuchMethodException e) {
            respClass = null;
        }
        byte[] reply = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, programId, procId, req,
                respClass);
        if (reply == null) {
            LOG.error("No reply for container " + cid + " program " + programId + " proc " + procId);
            return EIO;
        }
        try {
            status.init(reply);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Bad reply for container " + cid + ": " + e);
            return EINVAL;
        }
        return 0;
    }
}
