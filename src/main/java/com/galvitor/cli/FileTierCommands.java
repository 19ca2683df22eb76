/*
 * Implements the file offload, recall, tier status, tier job status and tier job terminate
 * commands by turning CLI parameters into one native tier operation on a file. The static
 * CLICommand fields bind each command name and its parameter map to this class. executeRealCommand
 * then authenticates, parses an optional job id with strToFtid, maps the command name to a
 * FileTierOp, calls tierOp on the file system and turns the returned JNIFileTierStatus into one
 * result node or one error. Job ids printed by ftidStr use the 0x-prefixed hex form that strToFtid
 * reads back, so a printed id can be passed again through -job.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp;
import com.galvitor.fs.cldb.proto.CLDBProto.FileTierOpStatus;
import com.galvitor.fs.jni.JNIFileTierStatus;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

import static com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp.FILE_ABORT;
import static com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp.FILE_OFFLOAD;
import static com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp.FILE_RECALL;
import static com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp.FILE_TIEROP_STATUS;
import static com.galvitor.fs.cldb.proto.CLDBProto.FileTierOp.FILE_TIERSTATUS;

public class FileTierCommands extends CLIBaseClass implements CLIInterface {
    /**
     * Parameter keys for the file and the job id; executeRealCommand looks them up by the literal
     * strings "name" and "job", so these values and those lookups must stay equal.
     */
    public static final String FILE_PARAM_NAME = "name";
    public static final String JOB_PARAM_NAME = "job";
    private static final Logger LOG = Logger.getLogger(FileTierCommands.class);
    public final static String offloadUsage = "file offload -name <filename>";
    public final static String recallUsage = "file recall -name <filename>";
    public final static String terminateUsage = "file tierjobterminate -name <filename>";
    public final static String tierjobstatusUsage = "file tierjobstatus -name <filename> [-job <jobid>]";
    public final static String tierstatusUsage = "file tierstatus -name <filename>";

    /**
     * Shared optional cluster parameter (built with false); executeRealCommand reads it under the
     * key "cluster".
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
            .build();

    /**
     * Each command registers its name, this class as handler and its own parameter map; -name is
     * built with true and -job with false, matching the usage strings where only -job is shown in
     * brackets.
     */
    public static final CLICommand offloadCommand =
            new CLICommand("offload", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .build(), null).setShortUsage(offloadUsage);

    public static final CLICommand recallCommand =
            new CLICommand("recall", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .build(), null).setShortUsage(recallUsage);

    public static final CLICommand tierjobstatusCommand =
            new CLICommand("tierjobstatus", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .put(JOB_PARAM_NAME, new TextInputParameter(JOB_PARAM_NAME, "jobid", false, null))
                            .build(), null).setShortUsage(tierjobstatusUsage);

    public static final CLICommand tierstatusCommand =
            new CLICommand("tierstatus", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .build(), null).setShortUsage(tierstatusUsage);

    /**
     * tierjobabort takes the same FILE_ABORT path as tierjobterminate, shows the terminate usage
     * string and is marked with setUsageInVisible(true).
     */
    public static final CLICommand abortCommand =
            new CLICommand("tierjobabort", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .put(JOB_PARAM_NAME, new TextInputParameter(JOB_PARAM_NAME, "jobid", false, null))
                            .build(), null).setShortUsage(terminateUsage).setUsageInVisible(true);
    public static final CLICommand terminateCommand =
            new CLICommand("tierjobterminate", "", FileTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .put(FILE_PARAM_NAME, new TextInputParameter(FILE_PARAM_NAME, "name", true, null))
                            .put(JOB_PARAM_NAME, new TextInputParameter(JOB_PARAM_NAME, "jobid", false, null))
                            .build(), null).setShortUsage(terminateUsage);

    public FileTierCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * 2^64, added to a negative value so that its 64 bits are read as an unsigned number.
     */
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Renders l as an unsigned 64-bit number in base 16 with no prefix: 255 gives "ff", and -1 is
     * lifted to 2^64-1, giving "ffffffffffffffff".
     */
    public String asUnsignedDecimalString(long l) {
        BigInteger b = BigInteger.valueOf(l);
        if (b.signum() < 0) {
            b = b.add(TWO_64);
        }
        return b.toString(16);
    }

    /**
     * Builds a job id from the status's three 64-bit parts as 0x<high>.0x<low>.0x<uniq>, for
     * example "0xa.0x0.0x3", which is the hex form strToFtid parses back into the same three
     * values.
     */
    private String ftidStr(JNIFileTierStatus fts) {
        long shaHashHigh = fts.shaHashHigh;
        long shaHashLow = fts.shaHashLow;
        long uniq = fts.uniq;
        return "0x" + asUnsignedDecimalString(fts.shaHashHigh) + "." + "0x" + asUnsignedDecimalString(fts.shaHashLow) + "." + "0x" + asUnsignedDecimalString(fts.uniq);
    }

    /**
     * Parses a job id of exactly three dot-separated parts into {shaHigh, shaLow, uniq}, or
     * returns null for any other part count or for any part that fails to parse. For "0x1f.017.5"
     * it returns {31, 15, 5}; "1.2" gives null, as do "0x.1.2" (nothing after the prefix) and
     * "09.1.2" (9 is not an octal digit).
     */
    long[] strToFtid(String jobid) {
        boolean jobIdValid = false;
        String[] subs = jobid.split("\\.");
        long[] ftId = new long[3];
        String myout = "";
        if (subs != null) {
            if (subs.length == 3) {
                try {
                    for (int i = 0; i < 3; i++) {
                        String curr = subs[i].toLowerCase();
                        int radix = 10;
                        // A leading "0x" means hex and any other leading "0" means octal. For
                        // example, "0x1f" gives 31 and "017" gives 15. A part that is just "0" is
                        // kept as is and parses as zero.
                        if (curr.startsWith("0x")) {
                            radix = 16;
                            curr = curr.substring(2);
                        } else if (curr.startsWith("0") && curr.length() > 1) {
                            radix = 8;
                            curr = curr.substring(1);
                        }
                        // A leading minus sign is accepted: a part such as "-1" is lifted by 2^64,
                        // and longValue keeps only the low 64 bits, so a part wider than 64 bits
                        // keeps only its low 64 bits.
                        BigInteger b = new BigInteger(curr, radix);
                        if (b.signum() < 0) {
                            b = b.add(TWO_64);
                        }
                        ftId[i] = b.longValue();
                    }
                    jobIdValid = true;
                } catch (Exception ex) {
                    jobIdValid = false;
                }
            }
        }
        if (jobIdValid) {
            return ftId;
        }
        return null;
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        String cluster = null;
        String fileName = null;
        String credentials = null;
        String jobid = null;
        long[] ftId = null;
        long shaHigh = 0;
        long shaLow = 0;
        long uniq = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());
        }

        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // Login runs before any parameter is read, so a failed authentication reports error 10009
        // even when the parameters are also bad.
        try {
            String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
            MapRLoginClient client = new MapRLoginHttpsClient();
            client.authenticateIfNeeded(clusterName);
        } catch (Exception e) {
            LOG.error("Exception unable to authenticate ", e);
            out.addError(new CommandOutput.OutputHierarchy
                    .OutputError(10009,
                    "Authentication failed. Retry after obtaining a new ticket using maprlogin"));
            return output;
        }
        String commandname = cliCommand.getCommandName();

        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }
        if (isParamPresent("name")) {
            fileName = getParamTextValue("name", 0);
        }
        // Without -job the three id parts stay 0 and are still passed to tierOp; a malformed -job
        // stops here with error 22 before any file system call.
        if (isParamPresent("job")) {
            jobid = getParamTextValue("job", 0);
            ftId = strToFtid(jobid);
            if (ftId == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid jobid.  JobId must be of the form <num>.<num>.<num>."));
                return output;
            } else {
                shaHigh = ftId[0];
                shaLow = ftId[1];
                uniq = ftId[2];
            }
        }

        // FILE_TIERSTATUS is the fallback, so a command name matching none of the branches runs a
        // tier status query with opString left null. tierjobabort and tierjobterminate both map to
        // FILE_ABORT and report under the "tierjobterminate" node.
        FileTierOp opcode = FILE_TIERSTATUS;
        String opString = null;
        if (cliCommand.getCommandName().equalsIgnoreCase("offload")) {
            opcode = FILE_OFFLOAD;
            opString = "offload";
        } else if (cliCommand.getCommandName().equalsIgnoreCase("recall")) {
            opcode = FILE_RECALL;
            opString = "recall";
        } else if (cliCommand.getCommandName().equalsIgnoreCase("tierjobabort") ||
                cliCommand.getCommandName().equalsIgnoreCase("tierjobterminate")) {
            opcode = FILE_ABORT;
            opString = "tierjobterminate";
        } else if (cliCommand.getCommandName().equalsIgnoreCase("tierjobstatus")) {
            opcode = FILE_TIEROP_STATUS;
            opString = "tierjobstatus";
        } else if (cliCommand.getCommandName().equalsIgnoreCase("tierstatus")) {
            opcode = FILE_TIERSTATUS;
            opString = "tierstatus";
        }

        MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
        try {
            // The opcode goes down as its protobuf number, together with the file path and the
            // three job id parts; a null result is reported as error 14.
            JNIFileTierStatus fts = fs.tierOp(opcode.getNumber(), new Path(fileName), false, false, shaHigh, shaLow, uniq);
            if (fts == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(14, "Error handling the command."));
                return output;
            }

            if (opcode == FILE_OFFLOAD || opcode == FILE_RECALL || opcode == FILE_ABORT || opcode == FILE_TIEROP_STATUS ||
                    opcode == FILE_TIERSTATUS) {
            } else {
            }
            // The native status code is used as the ordinal of FileTierOpStatus, so the enum's
            // order must match the codes the native side returns.
            FileTierOpStatus tos = FileTierOpStatus.values()[fts.fileTierOpStatus];
            boolean error = false;
            // These eight statuses count as failures: the native status code becomes the error
            // code and the native message (empty when null) the text, and no result node is added.
            if (tos == FileTierOpStatus.OP_FAIL || tos == FileTierOpStatus.INVALID_FILE ||
                    tos == FileTierOpStatus.FILE_NOT_TIERED || tos == FileTierOpStatus.FILE_EMPTY ||
                    tos == FileTierOpStatus.NO_GATEWAY || tos == FileTierOpStatus.OP_TIMEOUT ||
                    tos == FileTierOpStatus.FTOS_EPERM || tos == FileTierOpStatus.FTOS_JOB_NOT_AVAILABLE) {
                error = true;
            }

            OutputHierarchy.OutputNode opNode = new OutputHierarchy.OutputNode(opString);

            if (error) {
                if (fts.message != null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(fts.fileTierOpStatus, fts.message));
                } else {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(fts.fileTierOpStatus, ""));
                }
                return output;
            }

            // On success the node gets status and message, plus gateway for every op except tier
            // status; null strings from the native side are written as empty strings.
            opNode.addChild(new OutputHierarchy.OutputNode("status", fts.fileTierOpStatus));
            if (fts.message != null) {
                opNode.addChild(new OutputHierarchy.OutputNode("message", fts.message));
            } else {
                opNode.addChild(new OutputHierarchy.OutputNode("message", ""));
            }
            if (opcode != FILE_TIERSTATUS) {
                if (fts.gateway != null) {
                    opNode.addChild(new OutputHierarchy.OutputNode("gateway", fts.gateway));
                } else {
                    opNode.addChild(new OutputHierarchy.OutputNode("gateway", ""));
                }
            }
            // For tierjobstatus, retOpcode is read as a FileTierOp ordinal and named for the
            // output, for example FILE_RECALL shows as "Recall"; the completed, failed and total
            // fid counters follow.
            if (opcode == FILE_TIEROP_STATUS) {
                String opStr = null;
                if (tos != FileTierOpStatus.FTOS_JOB_NOT_AVAILABLE) {
                    FileTierOp retOpcode = FILE_TIEROP_STATUS;
                    retOpcode  = FileTierOp.values()[fts.retOpcode];
                    switch (retOpcode) {
                        case FILE_OFFLOAD:
                            opStr = "Offload";
                            break;
                        case FILE_RECALL:
                            opStr = "Recall";
                            break;
                        case FILE_TIERSTATUS:
                            opStr = "Status";
                            break;
                        case FILE_ABORT:
                            opStr = "Terminate";
                            break;
                        case FILE_TIEROP_STATUS:
                            opStr = "Status";
                            break;
                        default:
                            break;
                    }
                }  else {
                    opStr = "Not Available";
                }
                if (opStr != null) {
                    opNode.addChild(new OutputHierarchy.OutputNode("op", opStr));
                }
                if (!error) {
                    opNode.addChild(new OutputHierarchy.OutputNode("completedFids", fts.completedFids));
                    opNode.addChild(new OutputHierarchy.OutputNode("failedFids", fts.failedFids));
                    opNode.addChild(new OutputHierarchy.OutputNode("totalFids", fts.totalFids));
                }
            }
            if (!error) {
                // Operations that start or stop a job report its id, which the user can pass back
                // through -job to tierjobstatus or tierjobterminate.
                if (opcode == FILE_OFFLOAD || opcode == FILE_RECALL || opcode == FILE_ABORT) {
                    String freeStr = ftidStr(fts);
                    opNode.addChild(new OutputHierarchy.OutputNode("jobid", ftidStr(fts)));
                }
            }
            out.addNode(opNode);
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid op."));
            return output;
        }
        return output;
    }
}
