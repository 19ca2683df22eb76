package com.galvitor.cli;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Class to set up job dir.
 */
public final class JobLogLinkUtils {

  private static final Log LOG = LogFactory.getLog(JobLogLinkUtils.class);
  private static final String HOSTS_DIR_NAME = "hosts";
  private static final String MAPPERS_DIR_NAME = "mappers";
  private static final String REDUCERS_DIR_NAME = "reducers";

  /**
   * Creates the base directory for job related links and creates the subdirs hosts, mappers and
   * reducers under the job base directory
   *
   * @param fs               FileSystem instance
   * @param targetBaseDir    target base directory
   * @param jobId            job id
   * @param mapreduce        true if jobs of mapreduce type
   * @return                 job dir path
   * @throws IOException     IOException
   */
  public static Path setupTargetJobDir(FileSystem fs,
                                       String targetBaseDir,
                                       String jobId,
                                       boolean mapreduce) throws IOException {

    // The job id becomes a child directory of the target base directory.
    Path targetJobDirPath = new Path(targetBaseDir + "/" + jobId);
    // if the path is not absolute then create directory under user's home directory
    if (!targetJobDirPath.isAbsolute()) {
      targetJobDirPath = new Path(fs.getHomeDirectory(), targetJobDirPath);
    }

    // hosts is always created, while mappers and reducers are created only for mapreduce jobs.
    fs.mkdirs(getHostDirPath(targetJobDirPath));
    if (mapreduce) {
      fs.mkdirs(getMapperDirPath(targetJobDirPath));
      fs.mkdirs(getReducerDirPath(targetJobDirPath));
    }

    return targetJobDirPath;

  }

  /**
   * Get the hosts directory path
   *
   * @param dirPath base dir under which hosts dir is located
   * @return path to hosts dir
   */
  public static Path getHostDirPath(Path dirPath) {
    return new Path(dirPath, HOSTS_DIR_NAME);
  }

  /**
   * Get the mappers directory path
   *
   * @param dirPath base dir under which mappers dir is located
   * @return path to mappers dir
   */
  public static Path getMapperDirPath(Path dirPath) {
    return new Path(dirPath, MAPPERS_DIR_NAME);
  }

  /**
   * Get the reducers directory path
   *
   * @param dirPath base dir under which reducers dir is located
   * @return path to reducers dir
   */
  public static Path getReducerDirPath(Path dirPath) {
    return new Path(dirPath, REDUCERS_DIR_NAME);
  }

  /**
   * Create a symlink named linkPath that points to targetPath, expressed relative to the
   * link's directory. If linkPath already exists then it is left untouched and a debug
   * message is logged.
   *
   * @param fs         FileSystem instance
   * @param targetPath existing path (usually a directory with files)
   * @param linkPath   the path and the name of the link
   * @throws IOException exception while checking for or creating the symlink
   */
  public static void createSymlinkIfAbsent(FileSystem fs, Path targetPath,
                                           Path linkPath) throws IOException {
    // An existing link, or any other file at linkPath, is left unchanged, so repeated runs do not
    // fail or overwrite it.
    if (fs.exists(linkPath)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(linkPath + " already exists.");
      }
    } else {

      // The target is stored relative to the link's own directory, so depth - 1 "../" steps lead
      // from that directory back to the root. For example, link /a/b/l has depth 3, and target
      // /x/y becomes ../../x/y.
      StringBuilder rootRelativeToLinkDirStr = new StringBuilder(1024);
      for (int i = 0; i < linkPath.depth() - 1; i++) {
        rootRelativeToLinkDirStr.append("../");
      }
      String targetPathStr = targetPath.toUri().getPath();
      // Dropping the leading "/" keeps an absolute target from turning the prefix into "..//x"; a
      // relative target is appended unchanged.
      rootRelativeToLinkDirStr.append(targetPath.isAbsolute() ? targetPathStr.substring(1) :
          targetPathStr.toString());
      Path relativeTargetPath = new Path(rootRelativeToLinkDirStr.toString());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Creating a symlink " + linkPath + " -> " + relativeTargetPath);
      }
      fs.createSymlink(relativeTargetPath, linkPath, true);
    }

  }

}
