/*
 * Keeps a per-user list of recently used table paths in the file ".recent_tables" under
 * "/user/<user>" on the cluster file system. Each change reads the whole file into a list, edits
 * it in memory and rewrites the file. moveToTop and delete first check for the home folder and
 * return early without one. The read and both edits are synchronized on the instance, so they run
 * one at a time only for callers sharing a manager, which RecentTablesListManagers gives out one
 * per user name.
 */
package com.galvitor.cli.table;

import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * The tables a user administered last, most recent first: one path a line in a file under the
 * user's home folder on the cluster file system. Without a home folder nothing is kept.
 */
public class RecentTablesListManager {
  private static final Logger LOG = Logger.getLogger(RecentTablesListManager.class);

  private final String user;

  public RecentTablesListManager(String user) {
    this.user = user;
  }

  protected String getHomeDir() {
    // For user "alice" this gives "/user/alice", and the list file is then
    // "/user/alice/.recent_tables".
    return "/user/" + user;
  }

  protected String getPathForRecentList() {
    return getHomeDir() + "/.recent_tables";
  }

  public boolean hasHomeDir() throws CLIProcessingException {
    try {
      return MapRCliUtil.getMapRFileSystem().isDirectory(new Path(getHomeDir()));
    } catch (IOException e) {
      throw new CLIProcessingException(e);
    }
  }

  /** The list as kept, an empty one when there is none. */
  public synchronized List<String> getListFromFile() throws CLIProcessingException {
    List<String> list = new ArrayList<>();
    try {
      MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
      Path file = new Path(getPathForRecentList());
      // A missing file, or a directory at that path, gives an empty list rather than an error.
      if (!mfs.isFile(file)) {
        return list;
      }
      try (FSDataInputStream in = mfs.open(file)) {
        // String.split drops trailing empty strings and the check below skips blank lines inside,
        // so "a\n\nb\n" reads as [a, b].
        for (String line : IOUtils.toString(in, StandardCharsets.UTF_8).split("\n")) {
          if (!line.isEmpty()) {
            list.add(line);
          }
        }
      }
    } catch (IOException e) {
      throw new CLIProcessingException(e);
    }
    return list;
  }

  public void add(String path) throws CLIProcessingException {
    moveToTop(path);
  }

  /** Puts the path first, once. */
  public synchronized void moveToTop(String path) throws CLIProcessingException {
    if (!hasHomeDir()) {
      return;
    }
    List<String> list = getListFromFile();
    // Removing before inserting stops this method from adding a second copy: [b, a] with a moved
    // to the top becomes [a, b].
    list.remove(path);
    list.add(0, path);
    write(list);
  }

  public synchronized void delete(String path) throws CLIProcessingException {
    if (!hasHomeDir()) {
      return;
    }
    List<String> list = getListFromFile();
    // The file is rewritten only when the path was actually in the list.
    if (list.remove(path)) {
      write(list);
    }
  }

  /** Drops the path when nothing is there any more. */
  public void deleteIfNotExist(String path, MapRFileSystem mfs) throws CLIProcessingException {
    try {
      if (!mfs.exists(new Path(path))) {
        delete(path);
      }
    } catch (IOException e) {
      // A failed existence check is only logged; the list stays as it was and the caller gets no
      // exception.
      LOG.error("Could not check " + path + " for the recent list", e);
    }
  }

  private void write(List<String> list) throws CLIProcessingException {
    try {
      MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
      // The overwrite flag replaces the file whole, and each path ends in "\n", the separator
      // getListFromFile splits on.
      try (FSDataOutputStream out = mfs.create(new Path(getPathForRecentList()), true)) {
        for (String p : list) {
          out.write((p + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (IOException e) {
      throw new CLIProcessingException(e);
    }
  }
}
