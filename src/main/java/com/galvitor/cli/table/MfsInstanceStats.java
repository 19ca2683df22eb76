/*
 * Aggregates tablet statistics for one file-server instance, identified by node and port. Callers
 * pass TabletStatInfo records to addTabletDesc, which appends each record to a list and adds it to
 * either the primary or the secondary tablet count and logical/physical size totals. The accessor
 * methods then read those running totals. MfsInstanceName treats a negative port as invalid, and
 * addTabletDesc throws instead of counting tablets for such an instance. TabletStatInfo holds one
 * tablet's key range, fid, replica locations, sizes and optional counts, and has no setters.
 */
package com.galvitor.cli.table;

import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

public class MfsInstanceStats {
  private MfsInstanceName mfsInsName;
  private List<TabletStatInfo> tabletStatInfoList;
  /**
   * Running totals start at zero in the constructor and are changed only by addTabletDesc.
   */
  private int numOfPrimaryTablets;
  private int numOfSecondaryTablets;
  private long totalPrimaryTabletsLogicalSize;
  private long totalPrimaryTabletsPhysicalSize;
  private long totalSecondaryTabletsLogicalSize;
  private long totalSecondaryTabletsPhysicalSize;

  /**
   * MFS instance
   */
  public static class MfsInstanceName {
    private String node;
    private int mfsPort;

    public MfsInstanceName(String node, int mfsPort) {
      this.node = node;
      this.mfsPort = mfsPort;
    }

    /**
     * Only a negative port makes the instance invalid; the node value is never checked.
     */
    public boolean isValid() {
      return mfsPort >= 0;
    }

    public String getNode() {
      return node;
    }

    public int getPort() {
      return mfsPort;
    }

    /**
     * The port is appended only when it is non-negative: node "n1" with port 5660 prints
     * "n1:5660", but with port -1 prints just "n1".
     */
    public String toString() {
      if (mfsPort >= 0) {
        return node + ":" + mfsPort;
      } else {
        return node;
      }
    }
  }

  /**
   * Tablet stats
   */
  public static class TabletStatInfo {
    private byte[] startKey;
    private byte[] endKey;
    private int lastHeartBeat;
    private Common.FidMsg fid;
    private MfsInstanceName primaryMfs;
    private List<MfsInstanceName> secondaryMfsList;
    private long logicalSize;
    private long physicalSize;
    /**
     * Each has-flag records whether its paired count was supplied. The class never checks the
     * flags itself, so readers must test them before trusting the paired value.
     */
    private boolean hasCopyPendingSize;
    private long copyPendingSize;
    private long numRows;
    private boolean hasNumRowsWithDelete;
    private long numRowsWithDelete;
    private boolean hasNumSpills;
    private long numSpills;
    private boolean hasNumSegments;
    private long numSegments;

    public TabletStatInfo(
            byte[] sk,
            byte[] ek,
            int lastheartbeat,
            Common.FidMsg fid,
            MfsInstanceName primarymfs,
            List<MfsInstanceName> secondaryMfsList,
            long logicalsize,
            long physicalsize,
            boolean hasCopyPendingSize,
            long copypendingsize,
            long numRows,
            boolean hasNumRowsWithDelete,
            long numRowsWithDelete,
            boolean hasNumSpills,
            long numSpills,
            boolean hasNumSegments,
            long numSegments) {
      this.startKey = sk;
      this.endKey = ek;
      this.lastHeartBeat = lastheartbeat;
      this.fid = fid;
      this.primaryMfs = primarymfs;
      this.secondaryMfsList = secondaryMfsList;
      this.logicalSize = logicalsize;
      this.physicalSize = physicalsize;
      this.hasCopyPendingSize = hasCopyPendingSize;
      this.copyPendingSize = copypendingsize;
      this.numRows = numRows;
      this.hasNumRowsWithDelete = hasNumRowsWithDelete;
      this.numRowsWithDelete = numRowsWithDelete;
      this.hasNumSpills = hasNumSpills;
      this.numSpills = numSpills;
      this.hasNumSegments = hasNumSegments;
      this.numSegments = numSegments;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getStartKey() {
      return this.startKey;
    }

    public byte[] getEndKey() {
      return this.endKey;
    }

    public int getLastheartbeat() {
      return this.lastHeartBeat;
    }

    public Common.FidMsg getFid() {
      return this.fid;
    }

    public MfsInstanceName getPrimaryMfs() {
      return this.primaryMfs;
    }

    public List<MfsInstanceName> getSecondaryMfsList() {
      return this.secondaryMfsList;
    }

    public long getLogicalSize() {
      return this.logicalSize;
    }

    public long getPhysicalSize() {
      return this.physicalSize;
    }

    public boolean getHasCopyPendingSize() {
      return this.hasCopyPendingSize;
    }

    public long getCopypendingSize() {
      return this.copyPendingSize;
    }

    public long getNumRows() {
      return this.numRows;
    }

    public boolean getHasNumRowsWithDelete() {
      return this.hasNumRowsWithDelete;
    }

    public long getNumRowsWithDelete() {
      return this.numRowsWithDelete;
    }

    public boolean getHasNumSpills() {
      return this.hasNumSpills;
    }

    public long getNumSpills() {
      return this.numSpills;
    }

    public boolean getHasNumSegments() {
      return this.hasNumSegments;
    }

    public long getNumSegments() {
      return this.numSegments;
    }
  }

  public MfsInstanceStats(MfsInstanceName mfsInsName) {
    this.mfsInsName = mfsInsName;
    // The list starts empty; tablets arrive only through addTabletDesc.
    this.tabletStatInfoList = new ArrayList<TabletStatInfo>();

    this.numOfPrimaryTablets = 0;
    this.numOfSecondaryTablets = 0;
    this.totalPrimaryTabletsLogicalSize = 0;
    this.totalPrimaryTabletsPhysicalSize = 0;
    this.totalSecondaryTabletsLogicalSize = 0;
    this.totalSecondaryTabletsPhysicalSize = 0;
  }

  /**
   * Add tablet information running on the mfs instance
   * @param out
   * @param isPrimary
   * @param tsInfo
   * @throws com.galvitor.cliframework.base.CLIProcessingException
   */
  public void addTabletDesc(CommandOutput.OutputHierarchy out,
                            boolean isPrimary,
                            TabletStatInfo tsInfo) throws CLIProcessingException {

    // Add
    tabletStatInfoList.add(tsInfo);

    // Update counters.
    if (!mfsInsName.isValid()) {
      // The record has already been appended above. For an invalid instance the tablet therefore
      // stays in the list, no counter changes, and the exception names its fid.
      throw new CLIProcessingException("Cannot add tablet " +
        MapRCliUtil.getFidAsString(tsInfo.getFid()) + " to invalid " + mfsInsName);
    }

    // Each tablet counts on exactly one side. For example, a primary tablet with logical size 100
    // and physical size 60 raises numOfPrimaryTablets by 1 and the primary totals by 100 and 60,
    // leaving the secondary totals untouched.
    if (isPrimary) {
      numOfPrimaryTablets += 1;
      totalPrimaryTabletsLogicalSize += tsInfo.getLogicalSize();
      totalPrimaryTabletsPhysicalSize += tsInfo.getPhysicalSize();
    } else {
      numOfSecondaryTablets += 1;
      totalSecondaryTabletsLogicalSize += tsInfo.getLogicalSize();
      totalSecondaryTabletsPhysicalSize += tsInfo.getPhysicalSize();
    }
  }

  public MfsInstanceName mfsInsName() {
    return this.mfsInsName;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<TabletStatInfo> tabletStatInfoList() {
    return tabletStatInfoList;
  }

  public int numOfPrimaryTablets() {
    return numOfPrimaryTablets;
  }

  public int numOfSecondaryTablets() {
    return numOfSecondaryTablets;
  }

  public long totalPrimaryTabletsLogicalSize() {
    return totalPrimaryTabletsLogicalSize;
  }

  public long totalPrimaryTabletsPhysicalSize() {
    return totalPrimaryTabletsPhysicalSize;
  }

  public long totalSecondaryTabletsLogicalSize() {
    return totalSecondaryTabletsLogicalSize;
  }

  public long totalSecondaryTabletsPhysicalSize() {
    return totalSecondaryTabletsPhysicalSize;
  }
}
