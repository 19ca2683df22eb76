/*
 * Lists one page of the tablets of a table path, optionally for an index fid, and starts fetching
 * each listed tablet's statistics in the background. getTablets fills futureResponses with one
 * pending result per returned tablet, run on a pool of ten threads shared by all instances.
 * getTabletStatResponse then blocks on the result for one of those tablets. getTablets with stats
 * enabled must therefore run first, and each later call replaces the previous map.
 */
package com.galvitor.cli.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class TabletStats {
  private static final Logger LOG = Logger.getLogger(TabletStats.class);
  /**
   * Static, so every TabletStats object queues its RPCs on these same ten threads.
   */
  private static ExecutorService tabletStatRpcService = Executors.newFixedThreadPool(10);

  private Map<Dbserver.TabletDesc, Future<Dbserver.TabletStatResponse>> futureResponses;
  private String userId;
  private String path;

  public TabletStats(String path, String userId) {
    this.userId = userId;
    this.path = path;
  }

  public List<Dbserver.TabletDesc> getTablets(CommandOutput.OutputHierarchy out, int start, int limit) throws CLIProcessingException {
    return getTablets(out, start, limit, null, true);
  }

  public List<Dbserver.TabletDesc> getTablets(CommandOutput.OutputHierarchy out, int start, int limit, String indexFid) throws CLIProcessingException {
    return getTablets(out, start, limit, indexFid, true);
  }

  /**
   * Paging example: start 2 and limit 3 skip the first two tablets, keep the next three, and break
   * when the sixth arrives; limit 0 returns an empty list. If scanning fails, the method adds
   * error 10003 to the output and returns null.
   */
  public List<Dbserver.TabletDesc> getTablets(CommandOutput.OutputHierarchy out, int start, int limit, String indexFid, boolean fetchTabletStats) throws CLIProcessingException {
    List<Dbserver.TabletDesc> tablets = Lists.newArrayList();
    RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(userId);
    final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
    try {
      MapRTabletScanner scanner = mfs.getTabletScanner(new Path(path), indexFid);
      if(scanner.hasTotal()) {
        // The total, when the scanner knows it, covers the whole table rather than the returned
        // page.
        out.setTotal(scanner.getTotal());
      }
      Dbserver.TabletDesc nextTablet;
      while ((nextTablet = scanner.next()) != null) {
        if (start > 0) {
          start--;
          continue;
        } else if (start == 0 && limit > 0) {
          tablets.add(nextTablet);
          limit--;
        } else if (limit == 0) {
          break;
        }
      }
    } catch (IOException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
        "Failed to get list of regions for table: "+ this.path +". Reason: " + e.getMessage()));
      // After a scan failure, the user's recent-tables list drops this path if the path no longer
      // exists.
      manager.deleteIfNotExist(path, mfs);
      return null;
    }

    // Rebuilt on every call, even with stats disabled, so futures from earlier calls are
    // discarded.
    futureResponses = Maps.newHashMap();
    if (fetchTabletStats) {
      for (final Dbserver.TabletDesc tablet : tablets) {
        futureResponses.put(tablet, tabletStatRpcService.submit(new Callable<Dbserver.TabletStatResponse>() {
          public Dbserver.TabletStatResponse call() {
            try {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Fetching tablet stats for fid: " + MapRCliUtil.getFidAsString(tablet.getFid()));
              }
              // A failure is logged and yields null, so the future completes normally with a null
              // response instead of throwing ExecutionException.
              return mfs.getTabletStat(new Path(path), tablet.getFid());
            } catch (Exception ioe) {
              LOG.error("Error fetching tablet stats for fid: " + MapRCliUtil.getFidAsString(tablet.getFid()), ioe);
            }
            return null;
          }
        }));
      }
    }

    return tablets;
  }

  public Dbserver.TabletStatResponse getTabletStatResponse(Dbserver.TabletDesc tablet) throws InterruptedException, ExecutionException {
    // Blocks until that tablet's fetch finishes. The tablet must come from the latest getTablets
    // call made with fetchTabletStats true; otherwise the map holds no future for it.
    return futureResponses.get(tablet).get();
  }
}
