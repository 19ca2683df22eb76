/*
 * Asks the CLDB, through the default cluster of CLDBRpcCommonUtils, whether one named feature is
 * enabled.
 */
package com.galvitor.cli.common;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CLDBUtils {
    private static final Logger LOG = Logger.getLogger(CLDBUtils.class);

    /**
     * Sends a FeatureListRequest naming only featureName and returns the enabled flag of the first
     * entry in the reply. It throws when the send or the parse fails (after logging the error),
     * when no data comes back, when the status is non-zero, or when the first entry names a
     * different feature. An empty feature list, or an entry without the enabled field, yields
     * false.
     */
    public static boolean IsFeatureEnabled(String featureName, Security.CredentialsMsg creds) throws Exception,
            InvalidProtocolBufferException {
        CLDBProto.FeatureListRequest.Builder featureInfoBuilder = CLDBProto.FeatureListRequest.newBuilder().setCreds(creds);

        featureInfoBuilder.addFeatures(featureName);
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FeatureListProc.getNumber(), featureInfoBuilder.build(),
                    CLDBProto.FeatureListResponse.class);
        } catch (Exception e) {
            LOG.error("Failed to get information about feature " + featureName + " due to error: " + e.getMessage());
            throw e;
        }

        CLDBProto.FeatureListResponse resp = null;
        if (data == null) {
            throw new IOException("Failed to get feature list information for " + featureName + ": no reply from server");
        }
        try {
            resp = CLDBProto.FeatureListResponse.parseFrom(data);
        } catch (Exception e) {
            LOG.error("Failed to read feature list response from server for " + featureName + " due to error: " + e.getMessage());
            throw e;
        }

        if (resp.getStatus() != 0) {
            throw new IOException("Failed to get feature list information  due to error: " + resp.getStatus());
        }

        // Only the first entry is examined, because the request named a single feature.
        if (resp.getFeaturesCount() > 0) {
            CLDBProto.MaprFeatureInfo mf = resp.getFeaturesList().get(0);
            if (!mf.getFeatureName().equals(featureName)) {
                throw new IOException("Invalid feature information received,  expected " + featureName + ", received" + mf.getFeatureName());
            }
            if (mf.hasEnabled()) {
                return mf.getEnabled();
            }
        }
        return false;
    }
}
