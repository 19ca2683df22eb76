/*
 * Runs the external runcopytable script to copy one table into another and tracks its progress in
 * JobExecutor under the key srcTable_dstTable. Status 2.0 is set at the start, each non-blank
 * stdout line is parsed as a number and stored, and -1.0 is stored on any failure. After a zero
 * exit, the call optionally sets up multi-master replication and then resumes replication from
 * source to destination. call returns the exit status 0 on success and null on failure, catching
 * exceptions itself, so callers must check for null.
 */
package com.galvitor.cli.common;

import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.cli.DbReplicaCommands;
import com.galvitor.fs.proto.Dbserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class CopyTableCallable implements Callable<Integer> {
    private String srcTable;
    private String dstTable;
    private String user;
    private int maxVersions;
    private String columnSpec;
    private String ticketPath;
    private boolean isMultiMaster;
    private AceHelper.DBPermission dbPerm;
    /**
     * Replica descriptor builder handed to multi-master setup; it is used only when isMultiMaster
     * is true.
     */
    private Dbserver.TableReplicaDesc.Builder replBuilder;

    private static final Logger LOG = Logger.getLogger(CopyTableCallable.class);

    public CopyTableCallable(String srcTable, String destTable, String user, int maxVersions, String columnSpec, String ticketPath,
            boolean isMultiMaster, AceHelper.DBPermission dbPerm, Dbserver.TableReplicaDesc.Builder replBuilder) {
        this.srcTable = srcTable;
        this.dstTable = destTable;
        this.user = user;
        this.maxVersions = maxVersions;
        this.columnSpec = columnSpec;
        this.ticketPath = ticketPath;
        this.isMultiMaster = isMultiMaster;
        this.dbPerm = dbPerm;
        this.replBuilder = replBuilder;
    }

    @Override
    public Integer call() throws Exception {
        try {

            LOG.info("Calling copy table script for tables: " + srcTable + "," + dstTable);
            // A missing table or user is thrown into the outer catch, which records -1.0 and
            // returns null.
            if (srcTable == null || dstTable == null || user == null) {
                throw new Exception("Invalid input.Please check your input");
            }
            // The key joins the two table paths with an underscore, so /a and /b give /a_/b. 2.0
            // marks the job as started before any progress arrives.
            JobExecutor.setStatus(srcTable + "_" + dstTable, 2.0);
            List<String> command = new ArrayList<>();
            // Arguments are positional: source, destination, user and max versions, followed by
            // the column spec only when it is non-empty.
            command.add("/opt/mapr/bin/runcopytable");
            command.add(srcTable);
            command.add(dstTable);
            command.add(user);
            command.add(String.valueOf(maxVersions));
            if (columnSpec != null && columnSpec.length() > 0) {
                command.add(columnSpec);
            }

            LOG.info("Calling command: " + command.toString());

            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(new File("/opt/mapr/bin"));
            // Without a ticket path, the child inherits this process's environment unchanged.
            if (ticketPath != null) {
                builder.environment().put("MAPR_TICKETFILE_LOCATION", ticketPath);
            }

            final Process p = builder.start();
            // stderr is read beside stdout, so that a full stderr pipe cannot stop the script.
            CompletableFuture<Boolean> errorWritten = CompletableFuture.supplyAsync(
                    () -> new BufferedReader(new InputStreamReader(p.getErrorStream())).lines().count() > 0);

            // The script reports its progress on stdout, one value per line
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                if (s.trim().isEmpty())
                    continue;
                // A line that is not a number throws NumberFormatException. That lands in the
                // outer catch, which sets -1.0 and returns null without waiting for the process.
                JobExecutor.setStatus(srcTable + "_" + dstTable, Double.valueOf(s.trim()));
            }

            // Any stderr line sets -1.0 once stdout closes, even when the exit status turns out to
            // be 0.
            if (errorWritten.get()) {
                JobExecutor.setStatus(srcTable + "_" + dstTable, -1.0);
            }
            // Called only after both streams are drained, so the child cannot block on a full pipe
            // while this thread waits.
            int status = p.waitFor();
            // A non-zero exit is thrown into the outer catch, which sets -1.0 again and returns
            // null.
            if (status != 0) {
                JobExecutor.setStatus(srcTable + "_" + dstTable, -1.0);
                throw new Exception("Copy Table script failed with status " + status);
            }
            LOG.info("Finished copy table script for tables: " + srcTable + "," + dstTable);
            // If multi-master setup fails, the call sets -1.0 and returns null without resuming
            // replication.
            try {
                if (isMultiMaster) {
                    DbReplicaCommands.setupMultiMaster(dbPerm, replBuilder, srcTable, dstTable, columnSpec, user);
                }
            } catch (Exception e) {
                LOG.info("Failed to setup multi-master replication from table " + srcTable + " to " + dstTable + " with exception " + e.getMessage());
                JobExecutor.setStatus(srcTable + "_" + dstTable, -1.0);
                return null;
            }
            LOG.info("Resuming the replication from table: " + srcTable + " to " + dstTable);
            // Replication is resumed only after a successful copy and, when requested, a
            // successful multi-master setup. An exception here reaches the outer catch and yields
            // -1.0 and null even though the copy finished.
            DbReplicaCommands.pauseOrResumeReplication(srcTable, dstTable, false, user);
            return status;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOG.info("Failed with: " + sw.toString());
            LOG.info("Failed to run the copytable script for tables: " + srcTable + "," + dstTable + " with error: " + e.getMessage());
            JobExecutor.setStatus(srcTable + "_" + dstTable, -1.0);
            return null;
        } catch (Throwable t) {
            LOG.info("Throwable", t);
            JobExecutor.setStatus(srcTable + "_" + dstTable, -1.0);
            return null;
        }
    }
}
