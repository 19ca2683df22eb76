/*
 * Decides whether given credentials may perform volume or cluster actions on a cluster. Each check
 * first sends a client authorization RPC to the CLDB and accepts its verdict when the status is 0.
 * Status 10009, which the RPC helper also produces when the server returns no data, switches to a
 * fallback: the relevant ACL is obtained, from the supplied volume properties or by a second RPC,
 * and evaluated locally with ACL.verifyPermissions. Any other status is reported as an error.
 * Denials and failures are added to the optional output hierarchy, while RPC and parse exceptions
 * surface as CLIProcessingException.
 */
package com.galvitor.cli.common;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.ACL;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthManager {
    /**
     * Lazily created singleton; getInstance is synchronized so that concurrent first calls create
     * only one instance.
     */
    private static AuthManager s_instance = null;
    private static final Log LOG = LogFactory.getLog(AuthManager.class);

    public static synchronized AuthManager getInstance() {
        if (s_instance == null) {
            s_instance = new AuthManager();
        }
        return s_instance;
    }

    /**
     * Returns true only when the CLDB, or the ACL fallback, grants volumeActions on volumeName.
     * Every false return adds an error to out when out is non-null. volProps matters only on the
     * fallback path: when it is supplied, its ACL is used instead of fetching the volume ACL by
     * RPC.
     */
    public boolean canPerformVolumeAction(String clusterName, String volumeName,
            CLDBProto.VolumeProperties volProps, int volumeActions, Security.CredentialsMsg creds,
            CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // Cluster actions are passed as 0, so the request asks only about the volume.
        Accesscontrol.ClientAuthorizationResponse resp = sendAuthRequestToCldb(clusterName, creds, volumeActions, volumeName, 0);
        if (resp.getStatus() == 0) {
            if (resp.getIsAuthorized() == false && out != null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EPERM, Errno.toString(Errno.EPERM)));
            }
            return resp.getIsAuthorized();
        } else if (resp.getStatus() == 10009) {

            // Status 10009 covers both a CLDB without the authorization RPC and a rejected call
            // that returned no data, so permissions are checked locally against the ACL.
            if (LOG.isInfoEnabled()) {
                LOG.info("Authorization Not Supported at CLDB: Reverting to Obtaining ACLs");
            }
            Security.AccessControlList accessControlList = null;
            // With volume properties supplied, their ACL is used. Otherwise the volume ACL is
            // fetched by RPC, and a non-zero fetch status is reported with the server's own code
            // and message.
            if (volProps != null) {
                if (volProps.getAcl() == null) {
                    if (out != null) {
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(
                                22, "Missing ACLs in VolumeProperties for Volume " + volumeName));
                    }
                    return false;
                }
                accessControlList = volProps.getAcl();
            } else {
                CLDBProto.SecurityGetAclResponse getAclsResp = getAcls(clusterName, creds, volumeName);
                if (getAclsResp.getStatus() != 0) {
                    if (out != null) {
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(
                                getAclsResp.getStatus(), getAclsResp.getErrorString()));
                    }
                    return false;
                }
                accessControlList = getAclsResp.getAcl();
            }

            ACL acl = new ACL(accessControlList);

            // Unlike the cluster check, a local ACL denial here is reported with code 1 and a
            // message naming the volume and the requested action bits, not with EPERM.
            if (acl.verifyPermissions(creds, volumeActions) == false) {
                if (out != null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                            "Authorization Error: Volume: " + volumeName + " VolumeActions: " + volumeActions));
                }
                return false;
            }
            return true;
        } else {
            // Any status other than 0 or 10009 is a server error and is passed through with its
            // own code and message.
            if (out != null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return false;
        }
    }

    /**
     * Runs the same check against the cluster that CLDBRpcCommonUtils reports as current.
     */
    public boolean canPerformVolumeAction(String volumeName, CLDBProto.VolumeProperties volumeProperties, int volumeActions,
            Security.CredentialsMsg creds, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        return canPerformVolumeAction(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                volumeName, volumeProperties, volumeActions, creds, out);
    }

    /**
     * Cluster-level counterpart of the volume check. Volume actions are sent as 0 with no volume
     * name, and the fallback fetches the cluster ACL by calling getAcls with a null volume name. A
     * denial from either path is reported as EPERM.
     */
    public boolean canPerformClusterActions(String clusterName, int clusterActions, Security.CredentialsMsg creds,
            CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        Accesscontrol.ClientAuthorizationResponse resp = sendAuthRequestToCldb(clusterName, creds, 0, null, clusterActions);
        if (resp.getStatus() == 0) {
            if (resp.getIsAuthorized() == false && out != null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EPERM, Errno.toString(Errno.EPERM)));
            }
            return resp.getIsAuthorized();
        } else if (resp.getStatus() == 10009) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Authorization Not Supported at CLDB: Reverting to Obtaining ACLs");
            }
            CLDBProto.SecurityGetAclResponse getAclsResp = getAcls(clusterName, creds, null);
            if (getAclsResp.getStatus() != 0) {
                if (out != null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(getAclsResp.getStatus(), getAclsResp.getErrorString()));
                }
                return false;
            }
            ACL acl = new ACL(getAclsResp.getAcl());
            if (acl.verifyPermissions(creds, clusterActions) == false) {
                if (out != null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EPERM, Errno.toString(Errno.EPERM)));
                }
                return false;
            }
            return true;
        } else {
            if (out != null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return false;
        }
    }

    public boolean canPerformClusterActions(int clusterActions,
            Security.CredentialsMsg creds, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        return canPerformClusterActions(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                clusterActions, creds, out);
    }

    /**
     * Builds and sends the ClientAuthorizationRequest and returns the parsed response. A null
     * reply becomes a synthetic response with status 10009, so callers take the ACL fallback
     * instead of failing. Send and parse exceptions are wrapped in CLIProcessingException.
     */
    private Accesscontrol.ClientAuthorizationResponse sendAuthRequestToCldb(String clusterName, Security.CredentialsMsg creds,
            int volumeActions, String volumeName, int clusterActions) throws CLIProcessingException {
        Accesscontrol.ClientAuthorizationRequest.Builder authRequestBuilder = Accesscontrol.ClientAuthorizationRequest.newBuilder()
                .setCreds(creds)
                .setClusterActions(clusterActions)
                .setVolumeActions(volumeActions);
        // The volume name is set only for volume checks; cluster checks pass null and leave the
        // field unset.
        if (volumeName != null) {
            authRequestBuilder.setVolumeName(volumeName);
        }
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClientAuthorizationProc.getNumber(), authRequestBuilder.build(),
                    Accesscontrol.ClientAuthorizationResponse.class);
        } catch (Exception e) {
            throw new CLIProcessingException("Error Sending RPC Request", e);
        }

        if (data == null) {
            return Accesscontrol.ClientAuthorizationResponse.newBuilder().setStatus(10009).setErrMsg(
                    "RPC Rejected by CLDB Server").build();
        }
        try {
            return Accesscontrol.ClientAuthorizationResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Error Parsing RPC Response", ipbe);
        }
    }

    /**
     * Fetches from the named cluster its ACL, or the ACL of the named volume when volumeName is non-null.
     */
    private CLDBProto.SecurityGetAclResponse getAcls(String clusterName, Security.CredentialsMsg creds, String volumeName)
            throws CLIProcessingException {

        // The object type starts as cluster and is switched to volume, together with the name,
        // when a volume is given. For example, getAcls(c, creds, null) requests the cluster ACL.
        CLDBProto.SecurityGetAclRequest.Builder aclRequestBuilder = CLDBProto.SecurityGetAclRequest.newBuilder()
                .setCreds(creds).setObjectType(CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER);

        if (volumeName != null) {
            aclRequestBuilder.setName(volumeName).setObjectType(CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME);
        }

        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.SecurityGetAclProc.getNumber(), aclRequestBuilder.build(),
                    CLDBProto.SecurityGetAclResponse.class);
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        // No reply becomes status 10009 with a rejection message. Both callers treat any non-zero
        // status here as a denial with an error, since the ACL fetch has no further fallback.
        if (data == null) {
            return CLDBProto.SecurityGetAclResponse.newBuilder().setStatus(10009).setErrorString(
                    "RPC Rejected by CLDB Server").build();
        }

        CLDBProto.SecurityGetAclResponse getAclsResp = null;
        try {
            getAclsResp = CLDBProto.SecurityGetAclResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("InvalidProtocolBufferException Exception", ipbe);
        }
        return getAclsResp;
    }
}
