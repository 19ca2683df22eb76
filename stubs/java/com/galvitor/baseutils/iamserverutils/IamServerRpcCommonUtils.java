// Stand-in for the cluster client library's IAM server RPC helper: a small working replacement
// written for this project. Requests go to the cluster's first server address, like the master
// server's, under IAM_SERVER_PROGRAM_ID.
package com.galvitor.baseutils.iamserverutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.MessageLite;

public class IamServerRpcCommonUtils {
    /** The code names no program id for the IAM server; this one is distinct from Common's. */
    public static final int IAM_SERVER_PROGRAM_ID = 2390;

    private static final IamServerRpcCommonUtils INSTANCE = new IamServerRpcCommonUtils();

    private IamServerRpcCommonUtils() {
    }

    public static IamServerRpcCommonUtils getInstance() {
        return INSTANCE;
    }

    public byte[] sendRequestToIamServer(int procId, MessageLite req, Class<? extends MessageLite> respClass)
            throws MaprSecurityException {
        return sendRequestToIamServer(null, procId, req, respClass);
    }

    /** cluster null = the default cluster; returns null when there is no answer. */
    public byte[] sendRequestToIamServer(String cluster, int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException {
        return CLDBRpcCommonUtils.getInstance().sendRequest(cluster, IAM_SERVER_PROGRAM_ID, procId, req,
                respClass);
    }
}
