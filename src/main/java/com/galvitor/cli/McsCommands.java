/*
 * Implements two hidden CLI subcommands, "mcs save" and "mcs read", that store and fetch JSON text
 * in files under /var/mapr/mcsmetadata on the MapR file system. executeRealCommand checks the file
 * name and then dispatches by command name to save or read. Both first pass the name through
 * resolveMetadataPath and share readFromFile to parse an existing file. Failures are not thrown to
 * the caller; they are reported as OutputError entries in the returned CommandOutput.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.JSONObjectInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.util.MapRFSUtil;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class McsCommands extends CLIBaseClass implements CLIInterface
{
    private static final Logger LOG = Logger.getLogger(McsCommands.class);
    public static final String FILE_NAME = "file";
    public static final String VALUE = "value";
    public static final String KEY = "key";

    public McsCommands(ProcessedInput input, CLICommand cliCommand)
    {
        super(input, cliCommand);
    }

    /**
     * FILE_NAME and VALUE are built with true as their third argument while KEY gets false; save
     * and read check KEY for absence before reading it.
     */
    public static final CLICommand saveToFileCommand = new CLICommand(
        "save",
        "save -file filename -value filecontent -key keyvalue",
        McsCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
             .put(FILE_NAME, new TextInputParameter(FILE_NAME, FILE_NAME, true, null))
             .put(VALUE, new JSONObjectInputParameter(VALUE, "content", true))
             .put(KEY, new TextInputParameter(KEY, KEY, false, null))
             .build(),
        null
    ).setShortUsage("Save to file").setUsageInVisible(true);

    public static final CLICommand readFromFileCommand = new CLICommand(
        "read",
        "read -file filename -key keyvalue",
        McsCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
             .put(FILE_NAME, new TextInputParameter(FILE_NAME, FILE_NAME, true, null))
             .put(KEY, new TextInputParameter(KEY, KEY, false, null))
             .build(),
        null        
    ).setShortUsage("read from file").setUsageInVisible(true);

    /**
     * Error codes: 22 for an empty file name, 10002 for empty content or an
     * IllegalArgumentException, 10003 for a rejected or unreadable path, and 10009 for I/O and any
     * other exception, including JSONException from malformed content.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException
    {
        OutputHierarchy ch = new OutputHierarchy();
        CommandOutput co = new CommandOutput(ch);
        String fileName = input.getParameterByName(FILE_NAME).getParamValues().get(0);

        if((fileName == null) || (fileName.length() == 0)) {
            LOG.error("Invalid parameters. File name is either null or empty.");
            ch.addError(new OutputError(22, "Invalid parameters." +
                	"File name is either null or empty"));
            return co;
        }

        try {
            // Both subcommands share this class, so the command's own name picks the branch; a
            // name matching neither leaves the output empty with no error.
            if(cliCommand.getCommandName().equalsIgnoreCase(saveToFileCommand.getCommandName())) {
                save(ch, fileName);
            } else if(cliCommand.getCommandName().equalsIgnoreCase(readFromFileCommand.getCommandName())) {
                read(ch, fileName);
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Provided Input is not compliant with enums: " + fileName );
            ch.addError(new OutputError(10002, 
			"Provided Input is not compliant with enums: " + fileName));
	} catch(IOException e) {
            LOG.error("I/O Exception while executing the command", e);
            ch.addError(new OutputError(10009,
                "Request to execute the command failed. No data returned"));
        } catch(Exception e) {
            LOG.error("Request to execute the command failed. No data returned");
            ch.addError(new OutputError(10009, "Request to execute the command failed. No data returned"));
        }
        return co;
    }

    /**
     * With a non-blank key the value is merged into the file's existing JSON object under that
     * key; otherwise the file is replaced by the raw value text.
     */
    private void save(OutputHierarchy ch, String fileName) throws CLIProcessingException, IOException, JSONException
    {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Saving to file for user: " + getUserLoginId());
        }

        String jsonString = input.getParameterByName(VALUE).getParamValues().get(0);
        if((jsonString == null) || (jsonString.length() == 0)) {
            LOG.error("Required parameters are either null or empty.");
            ch.addError(new OutputError(10002, "Required parameters are either null or empty."));
            return;
        }
        
        String key = null;
        if(input.getParameterByName(KEY) != null) {
            key = input.getParameterByName(KEY).getParamValues().get(0);
        }
        
        FSDataOutputStream fsDos = null;
        // A null result means the name resolved outside the metadata directory, so nothing is
        // written.
        String filePath = resolveMetadataPath(fileName);
        if(filePath == null) {
            LOG.error("Invalid file name: " + fileName);
            ch.addError(new OutputError(10003, "Invalid file. Please provide the correct path"));
            return;
        }
    MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
        Path p = new Path(filePath);
        
        JSONObject jsonObj = null;
        try {
            if(key != null && key.trim().length() != 0) {
                // readFromFile returns null for a missing file, so the first keyed save starts
                // from an empty object.
                jsonObj = readFromFile(filePath);
                if(jsonObj == null) {
                    jsonObj = new JSONObject();
                }

                // Parses the value as JSON before the file is created, so a malformed value throws
                // here and the existing file is left untouched.
                jsonObj.put(key, new JSONObject(jsonString));
                // Passing true overwrites the whole file with the merged object; other keys
                // survive only because they were read back in first.
                fsDos = fs.create(p, true);
                fsDos.write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            } else { //No key defined. Store the json as is.
                fsDos = fs.create(p, true);
                fsDos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // The nested finally closes the file system even if closing the stream throws.
            try {
                if(fsDos != null) {
                    fsDos.close();
                }
            } finally {
                fs.close();
            }
        }
    }

    private void read(OutputHierarchy ch, String fileName) throws CLIProcessingException, IOException, JSONException
    {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Reading the file: " + fileName);
        }

        String filePath = resolveMetadataPath(fileName);
        // A rejected path, a missing file and an empty-file EOF all collapse into the same 10003
        // error.
        JSONObject jsonObj = (filePath == null) ? null : readFromFile(filePath);
        if(jsonObj == null) {
            ch.addError(new OutputError(10003, "Invalid file. Please provide the correct path"));
            return;
        }

        String key = null;
        if(input.getParameterByName(KEY) != null) {
            key = input.getParameterByName(KEY).getParamValues().get(0);
        }

        // The node is added even when the key is missing, giving a result with no children rather
        // than an error.
        OutputNode node = new OutputNode();
        if(key != null && key.trim().length() != 0) {
            Object obj = null;

            // A missing key is logged and yields an empty result
            try {
                obj = jsonObj.get(key);
            } catch (JSONException je) {
                LOG.info("Exception while parsing the json object: " + je.getMessage());
            }

            if(obj != null) {
                node.addChild(new OutputNode("", obj));
            }
        } else {
            // Without a key the whole stored object is returned as a single child.
            node.addChild(new OutputNode("", jsonObj));
        }
        ch.addNode(node);
    }

    /**
     * Joins the name onto the fixed base and normalizes it, accepting it only if it stays strictly
     * inside the base. Example: "a/../b" normalizes to /var/mapr/mcsmetadata/b and is accepted;
     * "../x" becomes /var/mapr/x and returns null; "." becomes the base itself and also returns
     * null.
     */
    private static String resolveMetadataPath(String fileName)
    {
        java.nio.file.Path base = java.nio.file.Paths.get("/var/mapr/mcsmetadata").normalize();
        java.nio.file.Path resolved = java.nio.file.Paths.get(base.toString(), fileName).normalize();
        // startsWith compares whole path elements, so a sibling such as /var/mapr/mcsmetadata2
        // does not count as inside the base.
        if(!resolved.startsWith(base) || resolved.equals(base)) {
            return null;
        }
        return resolved.toString();
    }

    /**
     * Returns null when the file does not exist or ends early; malformed content throws
     * JSONException to the caller.
     */
    private JSONObject readFromFile(String filePath) throws IOException, JSONException 
    {
        FSDataInputStream fsDis = null;
    MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
        Path p = new Path(filePath);
        if(!fs.exists(p)) {
            return null;
        }

        try {
            fsDis = fs.open(p);
            long fileLength = fs.getFileStatus(p).getLen();
            // The buffer is sized from the reported length, so the file is read in a single
            // readFully call; the length is cast to int.
            byte[] buf = new byte[(int)fileLength];
            fsDis.readFully(buf, 0, (int)fileLength);
            String content = new String(buf, StandardCharsets.UTF_8);
            return new JSONObject(content);
        } catch (EOFException eofEx) {
            // readFully throws EOFException when fewer bytes arrive than the reported length; this
            // is logged and treated like a missing file.
            LOG.error("EOF reached", eofEx);
            return null;
        } finally {
            if(fsDis != null) {
                // A failure while closing is only logged, so it does not replace the value or
                // exception already on its way out.
                try {
                    fsDis.close();
                } catch (IOException ie) {
                    LOG.error("Exception while close the input stream", ie);
                }
            }
        }
    }

    /**
     * The parent "mcs" command registers the two subcommands and is given CLIUsageOnlyCommand as
     * its class rather than McsCommands.
     */
    public final static CLICommand mcsCommands = new CLICommand(
        "mcs",
        "mcs",
        CLIUsageOnlyCommand.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new CLICommand[]{saveToFileCommand, readFromFileCommand}    
    ).setShortUsage("mcs" + " [save|read]").setUsageInVisible(true);
}
