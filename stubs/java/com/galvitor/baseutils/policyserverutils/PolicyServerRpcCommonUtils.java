// Stand-in for the cluster client library's policy server RPC helper: a small working
// replacement written for this project. Requests go to the cluster's first server address, like
// the master server's, under the policy server program id.
package com.galvitor.baseutils.policyserverutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.MessageLite;

public class PolicyServerRpcCommonUtils {
    private static final PolicyServerRpcCommonUtils INSTANCE = new PolicyServerRpcCommonUtils();

    private PolicyServerRpcCommonUtils() {
    }

    public static PolicyServerRpcCommonUtils getInstance() {
        return INSTANCE;
    }

    public byte[] sendRequestToPolicyServer(int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException {
        return sendRequestToPolicyServer(null, procId, req, respClass);
    }

    /** cluster null = the default cluster; returns null when there is no answer. */
    public byte[] sendRequestToPolicyServer(String cluster, int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException {
        return CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                Common.MapRProgramId.PolicyServerProgramId.getNumber(), procId, req, respClass);
    }
}
