package com.galvitor.cli;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.fs.Path;

/**
 * The "table region" group, and packing every region (tablet) of a table. The table's usage text
 * names the group and no command of it, so it has none and shows its usage.
 */
public class DbRegionCommands {

  public static final CLICommand regionCommands = new CLICommand("region",
    "region",
    CLIUsageOnlyCommand.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new CLICommand[]{})
    .setShortUsage("table region");

  /**
   * Asks the database server to pack each of the table's regions with the compaction type, up to
   * nthreads at a time, as the user. Null when all were packed; else the first failure: the
   * server's status for that region, or 10003 when a region could not be asked or the regions not
   * listed.
   */
  public static OutputError packAllRegionsOfTable(String path, int ctype, int nthreads, String user) {
    final List<Dbserver.TabletDesc> tablets = new ArrayList<>();
    try {
      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws CLIProcessingException, IOException {
          MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
          MapRTabletScanner scanner = mfs.getTabletScanner(new Path(path), null);
          Dbserver.TabletDesc t;
          while ((t = scanner.next()) != null) {
            tablets.add(t);
          }
        }
      };
    } catch (CLIProcessingException | IOException e) {
      return new OutputError(10003, "Failed to get list of regions for table: " + path + ". Reason: " + e.getMessage());
    }
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nthreads));
    try {
      List<Future<OutputError>> results = new ArrayList<>();
      for (final Dbserver.TabletDesc t : tablets) {
        results.add(pool.submit(() -> packRegion(path, t.getFid(), ctype)));
      }
      for (Future<OutputError> r : results) {
        OutputError err = r.get();
        if (err != null) {
          return err;
        }
      }
      return null;
    } catch (Exception e) {
      return new OutputError(10003, "Failed to pack table " + path + ": " + e.getMessage());
    } finally {
      pool.shutdown();
    }
  }

  private static OutputError packRegion(String path, Common.FidMsg fid, int ctype) {
    String region = MapRCliUtil.getFidAsString(fid);
    Dbserver.TabletPackRequest req = Dbserver.TabletPackRequest.newBuilder()
        .setTabletFid(fid).setCompactionType(ctype).build();
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(null,
          Common.MapRProgramId.DBServerProgramId.getNumber(), Dbserver.DBProg.TabletPackProc.getNumber(),
          req, Dbserver.TabletPackResponse.class);
      if (data == null) {
        return new OutputError(10003, "No answer to packing region " + region + " of " + path);
      }
      Dbserver.TabletPackResponse resp = Dbserver.TabletPackResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        return new OutputError(resp.getStatus(), "Failed to pack region " + region + " of " + path);
      }
      return null;
    } catch (MaprSecurityException | IOException e) {
      return new OutputError(10003, "Failed to pack region " + region + " of " + path + ": " + e.getMessage());
    }
  }
}
