// Stand-in for the cluster client library's volume helpers, written for this project from what the
// command files call.
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

public class VolumeUtils {

    /** Failures a tier job retries by itself: try again, busy, timed out. */
    public static boolean isRetriableOffloadError(int error) {
        return error == 11 || error == 16 || error == 110;
    }

    /** The name of the node that shows a tier job of this op. */
    public static String getTierVolumeOp(CLDBProto.VolumeTierOp op) {
        switch (op) {
            case RECALL: return "recall";
            case COMPACTION: return "compaction";
            default: return "offload";
        }
    }

    /** A job that has ended: succeeded, failed or terminated. */
    public static boolean isOffloadTerminalState(CLDBProto.OffloadTaskState state) {
        return state == CLDBProto.OffloadTaskState.OFFLOAD_END
                || state == CLDBProto.OffloadTaskState.OFFLOAD_FAIL
                || state == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END;
    }

    /** The state of an offload or recall job as shown to the user; status 4 is an internal stop. */
    public static String getTierJobStatus(CLDBProto.OffloadTaskState state, int status, int nRetry,
            boolean abortInternalInProgress) {
        switch (state) {
            case OFFLOAD_INIT: return "Scheduled";
            case OFFLOAD_START: return "Running";
            case OFFLOAD_END: return "Success";
            case OFFLOAD_FAIL:
                if (isRetriableOffloadError(status)) {
                    return "FailureRetry, RetryCount: " + nRetry;
                }
                return status == 4 ? "TerminatedInternal" : "FailureFatal";
            case OFFLOAD_ABORT_START:
                return abortInternalInProgress ? "TerminateInternalInProgress" : "TerminateInProgress";
            case OFFLOAD_ABORT_END:
                return abortInternalInProgress || status == 4 ? "TerminatedInternal" : "Terminated";
            default: return "Unknown state";
        }
    }

    /** The addresses, comma separated. */
    public static String printIPAddresses(List<Common.IPAddress> ips) {
        StringBuilder text = new StringBuilder();
        for (Common.IPAddress ip : ips) {
            text.append(text.length() == 0 ? "" : ",").append(Util.printIPAddressForCLI(ip));
        }
        return text.toString();
    }


    /** A snapshot is kept as a folder, so its name is held to a file name's length. */
    public static int validSnapshotNameLength() {
        return 255;
    }

    public static boolean isValidSnapshotNameLength(String name) {
        return name != null && name.length() <= validSnapshotNameLength();
    }

    /** The characters a snapshot name may hold. */
    public static String getValidName() {
        return "a-z, A-Z, 0-9, '.', '-' and '_'";
    }

    public static boolean isValidSnapshotName(String name) {
        return name != null && name.matches("[A-Za-z0-9._-]+");
    }

    /** The stand-in's longest volume name, 128, less the 19 characters of the tier meta volume prefix. */
    public static int validTierVolumeNameLength() {
        return 128 - 19;
    }

    /**
     * Shortens a name that is too long to join a tier name ending in "." + suffix: its head, then 8
     * hex digits of the whole name's hash.
     */
    public static String truncateVolumeNameWithHash(String name, String suffix) {
        String hash = String.format("%08x", name.hashCode());
        int keep = Math.max(0, validTierVolumeNameLength() - 9 - suffix.length() - hash.length());
        return name.substring(0, Math.min(keep, name.length())) + hash;
    }
}
