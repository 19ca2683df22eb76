// Stand-in for the cluster client library's S3 server RPC helper: a small working replacement
// written for this project. Requests go to the cluster's first server address, like the master
// server's, under the S3 server program id.
package com.galvitor.baseutils.s3serverutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.MessageLite;

public class S3ServerRpcCommonUtils {
    private static final S3ServerRpcCommonUtils INSTANCE = new S3ServerRpcCommonUtils();

    private S3ServerRpcCommonUtils() {
    }

    public static S3ServerRpcCommonUtils getInstance() {
        return INSTANCE;
    }

    public byte[] sendRequestToS3Server(int procId, MessageLite req, Class<? extends MessageLite> respClass)
            throws MaprSecurityException {
        return sendRequestToS3Server(null, procId, req, respClass);
    }

    /** cluster null = the default cluster; returns null when there is no answer. */
    public byte[] sendRequestToS3Server(String cluster, int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException {
        return CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                Common.MapRProgramId.CldbS3ServerProgramId.getNumber(), procId, req, respClass);
    }
}
