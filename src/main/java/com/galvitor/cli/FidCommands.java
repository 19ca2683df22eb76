/*
 * Each of the three public entry points takes the shared statistics message out of its own record
 * type and passes it to dumpStats. dumpStats appends one child node per counter to the caller's
 * node, always in the same fixed order. Nothing is returned and no state is kept between calls.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.proto.Msicommon;

/**
 * Writes the object store statistics records that table and tablet dumps meet (a bucket's, a
 * tablet's, a partition's) as output nodes: each record's counters and totals.
 */
public class FidCommands {

    /**
     * Private so the class is never instantiated; every member is a static helper.
     */
    private FidCommands() {
    }

    public static void DumpS3BucketStats(Msicommon.S3BucketStats rec, OutputNode out) {
        dumpStats(rec.getStats(), out);
    }

    public static void DumpMSITabletStatsRec(Msicommon.MSITabletStatsEntry rec, OutputNode out) {
        dumpStats(rec.getStats(), out);
    }

    public static void DumpMSIPartitionRec(Msicommon.MSIPartitionRec rec, OutputNode out) {
        dumpStats(rec.getStats(), out);
    }

    private static void dumpStats(Msicommon.MSIStatsRec s, OutputNode out) {
        out.addChild(new OutputNode("numObjects", s.getNumObjects()));
        out.addChild(new OutputNode("totalSzObjects", s.getTotalSzObjects()));
        out.addChild(new OutputNode("numInProgress", s.getNumInProgress()));
        out.addChild(new OutputNode("totalSzInProgress", s.getTotalSzInProgress()));
        out.addChild(new OutputNode("numDeleteMarkers", s.getNumDeleteMarkers()));
        out.addChild(new OutputNode("numMarkedForPurge", s.getNumMarkedForPurge()));
        out.addChild(new OutputNode("totalSzMarkedForPurge", s.getTotalSzMarkedForPurge()));
        out.addChild(new OutputNode("numLegalHoldEnabled", s.getNumLegalHoldEnabled()));
        out.addChild(new OutputNode("numRetentionEnabled", s.getNumRetentionEnabled()));
        out.addChild(new OutputNode("numComplianceEnabled", s.getNumComplianceEnabled()));
        out.addChild(new OutputNode("numObjectParts", s.getNumObjectParts()));
        out.addChild(new OutputNode("totalSzObjectParts", s.getTotalSzObjectParts()));
        out.addChild(new OutputNode("numMPPendingStitching", s.getNumMPPendingStitching()));
        // The histogram is added only when it has at least one bucket, written as the list's
        // toString form, for example "[3, 0, 7]". An empty histogram adds no node.
        if (s.getNumObjectsHistoCount() > 0) {
            out.addChild(new OutputNode("numObjectsHisto", s.getNumObjectsHistoList().toString()));
        }
    }
}
