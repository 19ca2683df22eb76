// Stand-in for the cluster file client's result of a file tier operation, written for this project
// from what the command files read. Filled by MapRFileSystem.tierOp.
package com.galvitor.fs.jni;

public class JNIFileTierStatus {
    /** A CLDBProto.FileTierOpStatus number. */
    public int fileTierOpStatus;
    public String message;
    public String gateway;
    /** The CLDBProto.FileTierOp number of the op the job ran. */
    public int retOpcode;
    public long completedFids;
    public long failedFids;
    public long totalFids;
    /** The job id: three 64-bit parts. */
    public long shaHashHigh;
    public long shaHashLow;
    public long uniq;
}
