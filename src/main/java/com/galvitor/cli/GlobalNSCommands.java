/*
 * Manages the global namespace cluster list by appending and deleting lines in the cluster conf
 * file and the server ticket file, and by reading the first ticket line. executeRealCommand picks
 * addServer, removeServer or getServerTicket by command name. Each of those builds an
 * OutputHierarchy and reports refusals as OutputError entries rather than exceptions. Both files
 * share one line format whose first whitespace-separated token is the cluster name, which
 * isClusterEntryPresent and removeClusterEntry match ignoring case. After an add or a remove,
 * changeTimeStamp touches the NFS exports file; the CLIInterface request methods are stubs
 * returning null or false.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.MessageLite;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.security.MaprSecurityException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * GlobalNS commands. Adds and removes cluster entries in the
 * /opt/mapr/conf/mapr-clusters.conf and /opt/mapr/conf/maprserverticket
 * files, and reads the server ticket.
 */
public class GlobalNSCommands extends ListCommand implements CLIInterface {

    private static final org.apache.log4j.Logger LOG = Logger
            .getLogger(GlobalNSCommands.class);

    /**
     * Each line here has the form '<name> secure=<true|false> <cldb list>', as built by addServer.
     */
    public static final String CONF_FILE =
	"/opt/mapr/conf/mapr-clusters.conf";
    /**
     * Each line here has the form '<name> <ticket>'; getServerTicket reads only the first line.
     */
    public static final String TICKET_FILE =
	"/opt/mapr/conf/maprserverticket";
    /**
     * Only the name part, conf.file, is used, as the temp file prefix in removeClusterEntry; the
     * temp file is created beside the config file, not in /tmp.
     */
    public static final String TMP_CONF_FILE =
	"/tmp/conf.file";
    public static final String TMP_TICKET_FILE =
	"/tmp/ticket.file";
    /**
     * Only its modification time is used, changed by changeTimeStamp after add and remove.
     */
    public static final String NFS_EXPORT_FILE =
	"/opt/mapr/conf/exports";

    /**
     * Matched against the command name with equalsIgnoreCase in executeRealCommand, so letter case
     * does not matter.
     */
    public static final String GLOBALNS_COMMAND_ADD = "add";
    public static final String GLOBALNS_COMMAND_REMOVE = "remove";
    public static final String GLOBALNS_COMMAND_GET_SERVER_TICKET =
	"getserverticket";

    /*
     * GlobalNS parameters
     */
    public static final String CLUSTERNAME_PARAM = "clustername";
    public static final String CLDBIPS_PARAM = "cldbips";
    public static final String SECURE_PARAM = "secure";
    public static final String SERVERTICKET_PARAM = "serverticket";

    public static final String globalNsCommandsUsage =
	"globalNs [add|remove|getserverticket]";
    public static final String GlobalNSAddUsage =
	"globalns add -clustername <name> "
	+ "-cldbips \"ip1:port ip2:port ip3:port\" "
	+ "-secure <true|false> "
	+ "-serverticket \"<maprserverticket>\" ";

    public static final String GlobalNSRemoveUsage =
	"globalNs remove -clustername name";

    public static final String GlobalNSGetServerTicketUsage =
	"globalNs getserverticket";


    /**
     * serverticket is optional at parse time, but addServer demands it whenever secure is true,
     * which is also the default when -secure is left out.
     */
    public static final CLICommand GlobalNSAddCommand = new CLICommand(
        GLOBALNS_COMMAND_ADD, "usage: globalns add "
	+ "-clustername name "
	+ "-cldbips \"ip1:port ip2:port ip3:port\" "
	+ "-secure true/false "
	+ "-serverticket \"<maprserverticket>\"",
	GlobalNSCommands.class,
	ExecutionTypeEnum.NATIVE,
	new ImmutableMap.Builder()
	.put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM, CLUSTERNAME_PARAM,
                true, null))
	.put(CLDBIPS_PARAM, new TextInputParameter(CLDBIPS_PARAM, "\"ip1:port ip2:port ip3:port ....\"",
                true, null))
	.put(SECURE_PARAM, new BooleanInputParameter(SECURE_PARAM, SECURE_PARAM, false, true))
	.put(SERVERTICKET_PARAM, new TextInputParameter(SERVERTICKET_PARAM, "maprserverticket",
                false, null))
        .build(),
        null)
        .setShortUsage(GlobalNSAddUsage);


    public static final CLICommand GlobalNSRemoveCommand = new
	CLICommand(GLOBALNS_COMMAND_REMOVE,
	"usage: globalns remove -clustername name",
	GlobalNSCommands.class,
	ExecutionTypeEnum.NATIVE,
	new ImmutableMap.Builder()
	.put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM, CLUSTERNAME_PARAM,
	    true, null))
        .build(),
	null)
	.setShortUsage(GlobalNSRemoveUsage);

    /**
     * Takes no parameters; the ticket comes only from the ticket file.
     */
    public static final CLICommand GlobalNSGetServerTicketCommand = new
	CLICommand(GLOBALNS_COMMAND_GET_SERVER_TICKET,
	"usage: globalNs getserverticket",
	GlobalNSCommands.class,
	ExecutionTypeEnum.NATIVE,
	new ImmutableMap.Builder()
	.build(),
	null)
	.setShortUsage(GlobalNSGetServerTicketUsage);


    /**
     * Holds the three command definitions, each pointing at this class with NATIVE execution so
     * that executeRealCommand handles them.
     */
    public static final CLICommand[] globalNSCommands = new CLICommand[] {
	GlobalNSAddCommand,
	GlobalNSRemoveCommand,
	GlobalNSGetServerTicketCommand
    };

    /**
     * Function to create a new GlobalNSCommands object.
     */
    public GlobalNSCommands(ProcessedInput input,
	CLICommand cliCommand) {
	super(input, cliCommand);
    }

    /**
     * Method to execute globalns commands
     * @return Output of globalns command.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException  {

	// Lower-cased only for log and exception messages; the dispatch below compares the raw name
	// ignoring case.
	String commandName = cliCommand.getCommandName().toLowerCase(
		Locale.ENGLISH);

	try {
	    if (cliCommand.getCommandName().equalsIgnoreCase(GLOBALNS_COMMAND_ADD)) {

	        return addServer();

	    } else if (cliCommand.getCommandName().equalsIgnoreCase(GLOBALNS_COMMAND_REMOVE)) {

		return removeServer();

	     } else if (cliCommand.getCommandName().equalsIgnoreCase(GLOBALNS_COMMAND_GET_SERVER_TICKET)) {

		return getServerTicket();

	     }

	    // Reached only for a name matching none of the three commands, and returns plain text
	    // rather than an error node.
	    return new TextCommandOutput(
		    ("globalNS command failed").getBytes());

	} catch (MaprSecurityException e) {
	    // Security failures are logged and rethrown with their own prefix; every other exception,
	    // including IOExceptions not handled inside the command methods, is wrapped by the next
	    // clause.
	    LOG.error("MaprSecurityException in command:" + commandName, e);
	    throw new CLIProcessingException("MaprSecurityException:", e);
	} catch (Exception e) {
	    LOG.error("globalNS command " + commandName + "failed, exception:" , e);
	    throw new CLIProcessingException("globalNS command " + commandName + "failed, exception:" , e);
	}
    }


    /**
     * processResponse, sendRequest, buildNextRequest and hasMore are part
     * of CLIInterface. They are not used in execution of this command.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite response)
	throws CLIProcessingException {

    }

    @Override
    public MessageLite sendRequest(MessageLite req)
	throws CLIProcessingException {

	return null;

    }

    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp)
	throws CLIProcessingException {

	return null;

    }

    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
	throws CLIProcessingException {

	return false;

    }

    /**
     * Function to add entry to the /opt/mapr/conf/mapr-clusters.conf file
     * and, for a secure cluster, to the /opt/mapr/conf/maprserverticket file.
     */
    CommandOutput addServer() throws Exception {

  	CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
	output.setOutput(oh);

	String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);
	String cldbips =  getParamTextValue(CLDBIPS_PARAM, 0);
	// Defaults to true, so leaving out -secure also requires -serverticket.
	boolean secure = true;
	String centry = null;
	String serverticket = null;
	String ticketEntry = null;

	if (isParamPresent(SECURE_PARAM)) {
	    secure = getParamBooleanValue(SECURE_PARAM, 0);
	}

	// A missing ticket on a secure add is refused before any file is read or written.
	if (secure && (!isParamPresent(SERVERTICKET_PARAM))) {
	    oh.addError(new OutputError(22,
		"Secure cluster requires server ticket"));
	    return output;
	}
	// For a non-secure cluster serverticket stays null, which containsLineBreak accepts.
	if (secure) {
	    serverticket = getParamTextValue(SERVERTICKET_PARAM, 0);
	}

	/* Each entry is written as a single line, so its fields cannot span lines */
	if (containsLineBreak(clusterName) || containsLineBreak(cldbips) ||
	    containsLineBreak(serverticket)) {
	    oh.addError(new OutputError(22,
		"Parameter values must not contain line breaks"));
	    return output;
	}

	/* Let's see if record is already there */
	try {
	    // Any existing line whose first token equals the name, ignoring case, blocks the add. If
	    // the conf file cannot be read, for example because it does not yet exist, the IOException
	    // is only printed and the add goes on; appendClusterEntry then creates the file.
	    if(isClusterEntryPresent(clusterName, CONF_FILE) == true) {
		oh.addError(new OutputError(17,
		    "Cluster is already part of globalNS"));
		return output;
	    }
	} catch(IOException e) {
	    e.printStackTrace();
	}

	/* Let's see if server ticket is present */
	try {
	    // The ticket file is checked only when it exists, and unlike the conf check a read failure
	    // here stops the add with error 10003.
	    if(secure && new File(TICKET_FILE).exists()) {
		if(isClusterEntryPresent(clusterName, TICKET_FILE) == true) {
		    oh.addError(new OutputError(17,
			"Cluster ticket is already present"));
		    return output;
		}
	    }
	} catch(IOException e) {
	    oh.addError(new OutputError(10003,
		"Add global namespace operation for " +
		clusterName + " failed with exception. " +
		e.getMessage()));
	    LOG.error("IOException while adding globalnamespace for cluster " +
		clusterName, e);
	    e.printStackTrace();
	    return output;
	}

	// Example: clustername c2, secure true and cldbips "h1:7222 h2:7222" give the line "c2
	// secure=true h1:7222 h2:7222"; the ticket line becomes "c2 <ticket>".
	centry = clusterName + " " + "secure=" + Boolean.toString(secure) + " " +
	    cldbips;
	// The conf line is written first; if the ticket append then throws, the exception reaches
	// executeRealCommand with the conf line already in place.
	appendClusterEntry(centry, CONF_FILE);

	if (secure) {
	    ticketEntry = clusterName + " " + serverticket;
	    appendClusterEntry(ticketEntry, TICKET_FILE);
	}

	// Reached only after both appends succeed, since an append failure throws past it.
	changeTimeStamp(NFS_EXPORT_FILE);

	return output;
    }

    /**
     * Function to remove entry from the /opt/mapr/conf/mapr-clusters.conf and
     * /opt/mapr/conf/maprserverticket files.
     */

    CommandOutput removeServer() throws Exception {

  	CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
	output.setOutput(oh);

	// The presence check that follows runs outside the try block, so a missing or unreadable conf
	// file propagates out and executeRealCommand wraps it.
	String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);

	/* Let's see if record is present. If not, no point continuing. */
	if(isClusterEntryPresent(clusterName, CONF_FILE) == false) {
	    oh.addError(new OutputError(2,
		"Cluster entry not present in conf file"));
	    return output;
	}

	// The ticket file is rewritten only if it exists; a cluster added as non-secure has no ticket
	// line, so removeClusterEntry just discards its temp file.
	try {
	    /* See if cluster entry is present in config file. If so, remove. */
	    removeClusterEntry(clusterName, CONF_FILE, TMP_CONF_FILE);
	    if(new File(TICKET_FILE).exists()) {
		removeClusterEntry(clusterName, TICKET_FILE, TMP_TICKET_FILE);
	    }
	} catch(IOException e) {
	    // The error is reported but the method still falls through, so the exports timestamp is
	    // touched even after a failed remove.
	    oh.addError(new OutputError(10003,
		"Remove global namespace operation for " +
		clusterName + " failed with exception. " +
		e.getMessage()));
	    LOG.error("IOException while removing globalnamespace for cluster " +
		clusterName, e);
	    e.printStackTrace();
	}

	changeTimeStamp(NFS_EXPORT_FILE);

	return output;
    }

    /**
     * Function to retrieve server ticket from /opt/mapr/conf/maprserverticket.
     */
    CommandOutput getServerTicket() throws IOException {
	CommandOutput output = new CommandOutput();
	OutputHierarchy oh = new OutputHierarchy();
	output.setOutput(oh);
	FileReader fr = null;

	try {
	    fr = new FileReader(TICKET_FILE);
	    BufferedReader br = new BufferedReader(fr);
	    String line;
	    String words[];

	    // Only the first line is consulted; an empty file yields an output with no nodes and no
	    // error.
	    if((line = br.readLine()) == null) {
		/* We are at end of file */
		return output;
	    }

	    LOG.debug("getServerTicket: line read: " + line);
	    // Splitting on single whitespace characters must give exactly two tokens: "c1 abc" yields
	    // "abc", while "c1  abc" with two spaces yields three tokens and is rejected with error
	    // 22.
	    words = line.split("\\s");
	    if(words.length != 2)  {
		LOG.error("Invalid entry in " + TICKET_FILE +". Line: " + line);
		oh.addError(new OutputError(22,
		    "Invalid entry for server ticket in " + TICKET_FILE));
		return output;
	    }

	    OutputNode opNode = new OutputNode();
	    // The ticket is nested under an unnamed parent node as the value of key serverticket.
	    opNode.addNode(new OutputNode(SERVERTICKET_PARAM, words[1]));
	    oh.addNode(opNode);
	} catch(FileNotFoundException e) {
	    oh.addError(new OutputError(10003,
		"getserverticket operation failed. Ticket file " + TICKET_FILE +
		" not found." + e.getMessage()));

	    LOG.error("FileNotFoundException accessing ticket file " + TICKET_FILE, e);
	    e.printStackTrace();
	} catch(IOException e) {
	    oh.addError(new OutputError(10003,
		"getserverticket operation failed. Ticket file " + TICKET_FILE + ". " +
		e.getMessage()));

	    LOG.error("IOException reading ticket file " + TICKET_FILE, e);
	    e.printStackTrace();
	} finally {
	    // The BufferedReader holds no file handle of its own, so closing fr releases the file; an
	    // IOException from close leaves the method.
	    if(fr != null) {
		fr.close();
	    }
	}

	return output;
    }

    /* Routine to check if a cluster is already part of global NS */
    static boolean isClusterEntryPresent(String clusterName, String configFile)
	throws IOException {

	FileReader fr = null;
	File file = new File(configFile);

	// Opened before the try, so a missing file throws FileNotFoundException straight to the
	// caller.
	fr = new FileReader(file);
	BufferedReader br = new BufferedReader(fr);
	try {
	    String line;
	    String words[];
	    while((line = br.readLine()) != null) {
		// Returns on the first match; an empty line splits into one empty token, which never
		// matches a non-empty name.
		words = line.split("\\s");
		/*
		 * The first field (or token) is the cluster name,
		 * second field is the secure param and others are the
		 * servernames. So, we just compare the first word for
		 * a match.
		 */
		if(words[0].compareToIgnoreCase(clusterName) == 0)  {
		    LOG.debug("isClusterEntryPresent: cluster name: " + clusterName +
			" found in line: " + line);
		    return true;
		}
	    }
	} finally {
	    if(fr != null) {
		fr.close();
	    }
	}
	LOG.debug("isClusterEntryPresent: cluster name: " + clusterName +
	    " NOT found in file: " + configFile);
	return false;
    }


    /**
     * Rewrites configFile without every line whose first token matches clusterName ignoring case,
     * by copying the other lines to a temp file and swapping it in. When nothing matches, the
     * original is left untouched. The swap renames the original to configFile plus .bkup, then the
     * temp file to configFile, and deletes the backup. A failed first rename leaves the original
     * in place; a failed second rename restores the backup and throws.
     */
    static void removeClusterEntry(String clusterName,  String configFile, String tmpFileName)
	throws IOException {

	File confFile = new File(configFile);
	FileReader confRedr = new FileReader(confFile);
        BufferedReader br = new BufferedReader(confRedr);
        String line;
        String words[];

	File newFile = null;
	PrintWriter prntWrtr = null;
	boolean entryFound = false;
	try {
	    /* Start from a new owner-only temp file beside the config file */
	    newFile = Files.createTempFile(
		confFile.getAbsoluteFile().getParentFile().toPath(),
		new File(tmpFileName).getName(), null).toFile();
	    // The temp file sits in the config file's own directory, so both renames stay in one
	    // directory; with prefix conf.file and a null suffix, Files.createTempFile names it like
	    // conf.file<random>.tmp.
	    FileWriter tmpWrtr = new FileWriter(newFile, false);
	    BufferedWriter tmpBuffWrtr = new BufferedWriter(tmpWrtr);
	    prntWrtr = new PrintWriter(tmpBuffWrtr);
	    while((line = br.readLine()) != null) {
		words = line.split("\\s");
		/*
		 * The first field (or token) is the cluster name,
		 * second field is the secure param and others are the
		 * servernames. So, we just compare the first word for
		 * a match.
		 */
		if(words[0].compareToIgnoreCase(clusterName) == 0)  {
		    LOG.debug("removeClusterEntry: cluster name: " + clusterName +
			" found in line: " + line + ", skipping line");
		    entryFound = true;
		    // continue drops every matching line, not just the first.
		    continue;
		}
		prntWrtr.println(line);
	    }

        } finally {
	    // Closing prntWrtr flushes and closes the buffered and file writers beneath it before the
	    // temp file is renamed.
	    if(confRedr != null) {
		confRedr.close();
	    }
	    if(prntWrtr != null) {
		prntWrtr.close();
	    }
        }

        if(entryFound == false) {
	    /* There is no need to replace the file */
	    newFile.delete();
	    LOG.info("removeClusterEntry: entry for cluster name " +
		clusterName + " not found in " + configFile);
	    return;
	}

	// After this log, the original's POSIX permissions are copied onto the temp file, which
	// createTempFile made owner-only, so the replacement keeps the old mode.
	LOG.debug("removeClusterEntry: entry for cluster name " +
	    clusterName + " successfully removed from " + configFile);

	/*
	 * File was modified. We will rename the old file to a backup name and then
	 * rename the temp file to the original name.
	 */
	Files.setPosixFilePermissions(newFile.toPath(),
	    Files.getPosixFilePermissions(confFile.toPath()));
	// The backup path is fixed, for example /opt/mapr/conf/mapr-clusters.conf.bkup, and is deleted
	// once the swap succeeds.
	File bkup = new File(configFile + ".bkup");
	boolean status = confFile.renameTo(bkup);
	if(!status) {
	    LOG.debug("removeClusterEntry: failed to rename " +
		configFile + " to " + configFile + ".bkup");
	    newFile.delete();
	    return;
	}

	LOG.debug("removeClusterEntry: Successfully renamed " +
	    configFile + " to " + configFile + ".bkup");

	// If this rename fails, the backup is renamed back before the IOException is thrown to the
	// caller.
	status = newFile.renameTo(confFile);
	if(!status) {
	    LOG.debug("removeClusterEntry: failed to rename " +
		newFile + " to " + configFile);
	    /* Put the original file back */
	    bkup.renameTo(confFile);
	    newFile.delete();
	    throw new IOException("Failed to rename " + newFile + " to " + configFile);
	}
	bkup.delete();

	LOG.debug("removeClusterEntry: Successfully renamed " +
	    newFile + " to " + configFile);
    }

    /**
     * Null counts as having no line break, so a non-secure add with no ticket passes the check.
     */
    private static boolean containsLineBreak(String value) {
	return value != null &&
	    (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
    }

    /**
     * Opens configFile in append mode, creating it if absent, and writes confEntry followed by the
     * platform line separator. PrintWriter does not throw on write errors, so here only opening
     * the file can raise the IOException.
     */
    static void
    appendClusterEntry(String confEntry, String configFile) throws IOException {
	PrintWriter prntWrtr = null;

	try {
	    FileWriter cfgWrtr = new FileWriter(configFile, true);
	    BufferedWriter cfgBuff = new BufferedWriter(cfgWrtr);
	    prntWrtr = new PrintWriter(cfgBuff);

	    prntWrtr.println(confEntry);
	} finally {
	   if(prntWrtr != null) {
		prntWrtr.close();
	    }
	}
    }

    /*
     * Updates the last-modified time of the given file (the nfs exports
     * file) after the global namespace configuration has changed.
     */
    static void
    changeTimeStamp(String filePath) {

	File file = new File(filePath);
	long timestamp = System.currentTimeMillis();
	// setLastModified reports failure, for example on a missing exports file, only through its
	// return value; the failure is logged and not passed to the caller.
	boolean success = file.setLastModified(timestamp);
	if (!success) {
	    LOG.error("Cannot change timestamp for file: " + filePath);
	}
    }
}
