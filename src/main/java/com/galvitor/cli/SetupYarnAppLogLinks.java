/*
 * Creates per-host links to a YARN application's container logs under a target directory. run
 * parses the application id, asks a short-lived YarnClient for the application report and warns
 * when the application is still active. It then gets the DFS log directories for the application,
 * sets up the target directory through JobLogLinkUtils and, for each log directory, creates a host
 * directory and links each file found in it. Bad ids and unknown applications are printed to
 * standard error and end run without throwing, while other YARN and I/O failures propagate to the
 * caller.
 */
package com.galvitor.cli;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.DefaultYarnConfiguration;
import org.apache.hadoop.yarn.exceptions.ApplicationNotFoundException;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.TaskLogUtil;
import org.apache.hadoop.yarn.webapp.log.DFSContainerLogsUtils;

/**
 * Using yarn job Id it creates links in specified directory in centralize log system
 * directory. Links will be aggregated into per-host directories.
 */
@SuppressWarnings("deprecation")
public final class SetupYarnAppLogLinks {

  private static final Log LOG = LogFactory.getLog(SetupYarnAppLogLinks.class);

  private final String appIdStr;

  private final String targetBaseDir;

  public SetupYarnAppLogLinks(String appIdStr, String targetBaseDir) {
    this.appIdStr = appIdStr;
    this.targetBaseDir = targetBaseDir;
  }

  public void run() throws YarnException, IOException {

    // Parse and validate ApplicationId
    if (appIdStr == null) {
      System.err.println("ApplicationId cannot be null!");
      return;
    }
    ApplicationId appId = null;
    try {
      // Any parse failure is caught, so malformed ids end the run quietly instead of throwing.
      appId = ConverterUtils.toApplicationId(appIdStr);
    } catch (Exception e) {
      System.err.println("Invalid ApplicationId specified");
      return;
    }

    YarnClient yarnClient = createYarnClient();

    ApplicationReport appReport = null;
    try {
      appReport = yarnClient.getApplicationReport(appId);
    } catch (ApplicationNotFoundException e) {
      LOG.error("Application not found", e);
      System.err.println("Application not found. Check application id.");
      return;
    } finally {
      // The client is stopped whether or not the report call succeeds; exceptions other than
      // ApplicationNotFoundException still propagate after the stop.
      yarnClient.stop();
    }
    // An unfinished application only triggers a warning; linking continues so the logs written so
    // far are still exposed.
    if (!isAppDone(appReport)) {
      String msg = "Application has not yet completed. So you will be viewing partial logs only.";
      LOG.warn(msg);
      System.out.println("WARN: " + msg);
    }

    final FileSystem fs = FileSystem.get(DefaultYarnConfiguration.get());
    final Path[] appLogs = TaskLogUtil.getDFSLoggingHandler().getLogDir(appId);
    final boolean mapreduce = false;
    // The target directory is set up before the null check below, so it is requested even when
    // there are no log directories.
    final Path targetAppDirPath = JobLogLinkUtils.setupTargetJobDir(fs, targetBaseDir, appIdStr, mapreduce);

    if (appLogs == null) {
      return;
    }

    // Organize logs into a directory per host per application
    for (Path appLogDir : appLogs) {
      // Takes the fifth slash-separated element as the host name. Example: /a/b/c/node1/x splits
      // into "", a, b, c, node1, x, so index 4 is node1; a shorter path throws
      // ArrayIndexOutOfBoundsException.
      String hostName = appLogDir.toUri().getPath().split("/")[4];
      final Path hostsDirPath = JobLogLinkUtils.getHostDirPath(targetAppDirPath);
      final Path hostDirPath = new Path(hostsDirPath, hostName);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Creating host dir: "+ hostDirPath);
      }
      fs.mkdirs(hostDirPath);
      Path[] paths = DFSContainerLogsUtils.getFilesInDir(appLogDir);
      for (Path path : paths) {
        // Links are created only if absent, so running again for the same application keeps
        // existing links.
        JobLogLinkUtils.createSymlinkIfAbsent(fs, path, new Path(hostDirPath, path.getName()));
      }
    }

  }

  /**
   * NEW, NEW_SAVING, ACCEPTED, SUBMITTED and RUNNING count as still active; every other state,
   * such as FINISHED, FAILED or KILLED, counts as done.
   */
  private boolean isAppDone(ApplicationReport appReport) {
    switch (appReport.getYarnApplicationState()) {
    case NEW:
    case NEW_SAVING:
    case ACCEPTED:
    case SUBMITTED:
    case RUNNING:
      return false;
    default:
      return true;
    }
  }

  /**
   * The client is started before it is returned; the caller must stop it, as run does in its
   * finally block.
   */
  private YarnClient createYarnClient() {
    YarnClient yarnClient = YarnClient.createYarnClient();
    yarnClient.init(DefaultYarnConfiguration.get());
    yarnClient.start();
    return yarnClient;
  }

}
