package com.galvitor.cli;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.License;

import org.apache.log4j.Logger;

/**
 * Asks the master server (CLDB) whether, by whom and when the end-user licence agreement was
 * accepted.
 */
public class EulaCommands {
  private static final Logger LOG = Logger.getLogger(EulaCommands.class);

  /**
   * The cluster's EULA acceptance (cluster null or empty: the default cluster), or null when no
   * reply came or it could not be read. The caller checks the reply's status.
   */
  public static License.EulaShowAcceptResponse fetchEula(String cluster) throws CLIProcessingException {
    License.EulaShowAcceptRequest req = License.EulaShowAcceptRequest.newBuilder().build();
    try {
      byte[] data;
      if ((cluster != null) && !cluster.isEmpty()) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.EulaShowAcceptProc.getNumber(), req,
                License.EulaShowAcceptResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.EulaShowAcceptProc.getNumber(), req,
                License.EulaShowAcceptResponse.class);
      }
      if (data == null) {
        return null;
      }
      return License.EulaShowAcceptResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("Exception during fetch EULA", e);
      return null;
    }
  }
}
