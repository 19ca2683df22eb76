/*
 * Implements the "security" CLI command group. Its subcommands generate keys, mint tickets offline
 * from a key file or HSM key, fetch user and cluster tickets from the CLDB over RPC, mint a ticket
 * under the MfsUtilKey type, and Base64 encrypt or decrypt data with the CLDB key or a server key
 * derived from it. Static CLICommand descriptors declare each subcommand's parameters and are
 * gathered under securityCommands. The framework builds a SecurityCommands instance with the
 * parsed input and command, and executeRealCommand picks a private handler by command name.
 * Handlers record expected failures as OutputError entries with a numeric code and return early;
 * exceptions that escape them are rewrapped. Every ticket file written here holds the cluster
 * name, one space, the encoded ticket and a newline.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.MapRLogin;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Handlers read the parsed command line through CLIBaseClass helpers: isParamPresent,
 * getParamTextValue, getParamBooleanValue, getParamIntValue, getInput and getUserCredentials. The
 * protected cliCommand field selects which handler runs.
 */
public class SecurityCommands extends CLIBaseClass implements CLIInterface
{
    /**
     * Full exception details go to this logger, while the CommandOutput errors returned to the
     * user carry only a short message and a code.
     */
    private static final Logger LOG = Logger.getLogger(SecurityCommands.class);
    /**
     * Fallback install root for handleEncryptDecryptData, used when the MAPR_HOME environment
     * variable is unset or empty.
     */
    public static final String DEFAULT_INSTALL_LOCATION = "/opt/mapr";
    /**
     * Suffix appended to the install root by plain string concatenation, so it must keep its
     * leading slash to form a path under that root.
     */
    public static final String CLDB_KEY_LOCATION = "/conf/cldb.key";

    /**
     * Each flag name is used both as a key in a descriptor's parameter map and in the
     * isParamPresent/getParam* lookups, so the two sides must stay identical for a value to be
     * found.
     */
    public static final String OUTKEYFILE_PARAM_NAME  = "keyfile";
    public static final String DAREMASTERKEY_PARAM_NAME  = "dare";
    public static final String INKEYFILE_PARAM_NAME  = "inkeyfile"; 
    public static final String TICKETFILE_PARAM_NAME  = "ticketfile" ;
    public static final String HSM_PARAM_NAME  = "hsm";
    public static final String CLUSTER_PARAM_NAME  = "cluster";
    public static final String UID_PARAM_NAME  = "mapruid";
    public static final String GID_PARAM_NAME  = "maprgid";
    public static final String USERNAME_PARAM_NAME  = "maprusername";
    /**
     * Value sent as the cluster user name in the GetClusterTicket request. A CLDB status of 2 for
     * it is reported as an invalid name.
     */
    public static final String MAPR_CLUSTER_USER_NAME = "clusterusername";
    public static final String MAPR_SERVER_TICKETFILE_PARAM_NAME = "inmaprserverticketfile";
    /**
     * Path constants passed as the last argument of the ticket-file parameters of
     * getmapruserticket, getmaprclusterticket and genmfsutilticket. genmfsutilticket reuses the
     * user-ticket constant for its output file.
     */
    static final String defaultMapRServerTicketFileLocation = "/opt/mapr/conf/maprserverticket";
    static final String defaultMapRUserTicketFileLocation = "/opt/mapr/conf/mapruserticket";
    static final String defaultMapRClusterTicketFileLocation = "/opt/mapr/conf/maprclusterticket";

    /**
     * Flags of generateticket. Its handler forwards the raw tokens to MapRLogin.execute and reads
     * only print and out itself.
     */
    public static final String TICKET_TYPE_PARAM_NAME = "type";
    public static final String OUT_PARAM_NAME = "out";
    public static final String USER_PARAM_NAME = "user";
    public static final String PRINT_PARAM_NAME = "print";
    /**
     * Flags of encrypt and decrypt: data holds Base64 text and keytype selects "cldb" or "server",
     * matched case-insensitively.
     */
    public static final String DATA_PARAM_NAME = "data";
    public static final String KEYTYPE_PARAM_NAME = "keytype";

    /**
     * Usage strings appear both in each descriptor's "usage : " text and as its short usage.
     */
    public static final String securityGenKeyUsage = "security genkey -keyfile keyfilepath";
    public static String securityGenTicketUsage =
            "security genticket -cluster clustername" +
            " -maprusername maprusername -mapruid mapruid -maprgid maprgid" + 
            " -inkeyfile inkeyfilepath" +
            "-hsm" +
            " -ticketfile ticketfilepath";
    
    public static String securityGenerateTicketUsage =
            "security generateticket -cluster clustername" +
            " -out out -user user" + 
            "-type tickettype";
    
    public static String securityPrintKeyUsage = "security printkey" +
    		"-keyfile keyfilepath";
    public static String securityGetMapRUserTicketUsage = 
    		"security getmapruserticket-inmaprserverticket serverticketpath -ticketfile ticketfilepath";
    
    public static String securityGetMapRClusterTicketUsage = 
    		"security getmaprclusterticket-clusterusername username -inmaprserverticket serverticketpath -ticketfile ticketfilepath";
    
    public static String securityGenMfsUtilTicketUsage = 
    		"security genmfsutilticket-inmaprserverticket serverticketpath -ticketfile ticketfilepath";
    
    public static String securityPrintTicketUsage = 
    		"security printticket" + "-ticketfile ticketfilepath";
    
    public static final String securityEncryptUsage = "security encrypt -data Base64-encoded plaintext " +
            "-keytype Key type. Supported values are cldb or server " +
            "-outfile outputfilepath ";
    
    public static final String securityDecryptUsage = "security decrypt -data Base64-encoded ciphertext " +
            "-keytype Key type. Supported values are cldb or server " +
            "-outfile outputfilepath ";

    /**
     * Descriptor for genkey, run by handleGenKey. The keyfile flag chooses between writing a file
     * and printing the key, and the dare flag switches the output to hex text.
     */
    static final CLICommand securityGenKeyCommand = new CLICommand("genkey",
            "usage : " + securityGenKeyUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
                .put(OUTKEYFILE_PARAM_NAME, new TextInputParameter(OUTKEYFILE_PARAM_NAME, OUTKEYFILE_PARAM_NAME, false, null))
                .put(DAREMASTERKEY_PARAM_NAME, new BooleanInputParameter(DAREMASTERKEY_PARAM_NAME, "true/false", false, false))
                .build(), null).setShortUsage(securityGenKeyUsage);
    
    /**
     * Descriptor for genticket, run by generateTicket. The map cannot say that exactly one of hsm
     * and inkeyfile must be given, so generateTicket checks that itself before reading any key.
     */
    static final CLICommand securityGenTicketCommand = new CLICommand("genticket",
            "usage : " + securityGenTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(INKEYFILE_PARAM_NAME, new TextInputParameter(INKEYFILE_PARAM_NAME, INKEYFILE_PARAM_NAME, false, null))
            .put(TICKETFILE_PARAM_NAME, new TextInputParameter(TICKETFILE_PARAM_NAME, TICKETFILE_PARAM_NAME, true, null))
            .put(HSM_PARAM_NAME, new BooleanInputParameter(HSM_PARAM_NAME, "true/false", false, false))
            .put(CLUSTER_PARAM_NAME, new TextInputParameter(CLUSTER_PARAM_NAME, CLUSTER_PARAM_NAME, true, null))
            .put(USERNAME_PARAM_NAME, new TextInputParameter(USERNAME_PARAM_NAME, USERNAME_PARAM_NAME, true, null))
            .put(UID_PARAM_NAME, new IntegerInputParameter(UID_PARAM_NAME, UID_PARAM_NAME, true, null))
            .put(GID_PARAM_NAME, new IntegerInputParameter(GID_PARAM_NAME, GID_PARAM_NAME, true, null))
            .build(), null).setShortUsage(securityGenTicketUsage);
    
    /**
     * Descriptor for getmapruserticket, run by getMapRUserTicket and hidden from usage listings by
     * setUsageInVisible(true).
     */
    static final CLICommand securityGetMapRUserTicketCommand = new CLICommand("getmapruserticket",
            "usage : " + securityGetMapRUserTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(MAPR_SERVER_TICKETFILE_PARAM_NAME, new TextInputParameter(MAPR_SERVER_TICKETFILE_PARAM_NAME, MAPR_SERVER_TICKETFILE_PARAM_NAME, false, defaultMapRServerTicketFileLocation))
            .put(TICKETFILE_PARAM_NAME, new TextInputParameter(TICKETFILE_PARAM_NAME, TICKETFILE_PARAM_NAME, false, defaultMapRUserTicketFileLocation))
    		.build(), null).setShortUsage(securityGetMapRUserTicketUsage).setUsageInVisible(true);
    
    /**
     * Descriptor for getmaprclusterticket, run by getMapRClusterTicket. Besides the two file paths
     * it carries the cluster user name forwarded in the RPC request.
     */
    static final CLICommand securityGetMapRClusterTicketCommand = new CLICommand("getmaprclusterticket",
            "usage : " + securityGetMapRClusterTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(MAPR_CLUSTER_USER_NAME, new TextInputParameter(MAPR_CLUSTER_USER_NAME, MAPR_CLUSTER_USER_NAME, true, null))
            .put(MAPR_SERVER_TICKETFILE_PARAM_NAME, new TextInputParameter(MAPR_SERVER_TICKETFILE_PARAM_NAME, MAPR_SERVER_TICKETFILE_PARAM_NAME, false, defaultMapRServerTicketFileLocation))
            .put(TICKETFILE_PARAM_NAME, new TextInputParameter(TICKETFILE_PARAM_NAME, TICKETFILE_PARAM_NAME, false, defaultMapRClusterTicketFileLocation))
            .build(), null).setShortUsage(securityGetMapRClusterTicketUsage).setUsageInVisible(true);
    
    /**
     * Descriptor for genmfsutilticket, run by genMfsUtilTicket. Its ticket-file parameter takes
     * the same path constant as getmapruserticket, and the handler refuses to write to a path that
     * already exists.
     */
    static final CLICommand securityGenMfsUtilTicketCommand = new CLICommand("genmfsutilticket",
            "usage : " + securityGenMfsUtilTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(MAPR_SERVER_TICKETFILE_PARAM_NAME, new TextInputParameter(MAPR_SERVER_TICKETFILE_PARAM_NAME, MAPR_SERVER_TICKETFILE_PARAM_NAME, false, defaultMapRServerTicketFileLocation))
            .put(TICKETFILE_PARAM_NAME, new TextInputParameter(TICKETFILE_PARAM_NAME, TICKETFILE_PARAM_NAME, false, defaultMapRUserTicketFileLocation))
    		.build(), null).setShortUsage(securityGenMfsUtilTicketUsage).setUsageInVisible(true);
    
    /**
     * Descriptor for printkey. Its parameter map key is the inkeyfile flag, while its description
     * text reads "keyfile".
     */
    static final CLICommand securityPrintKeyCommand = new CLICommand("printkey",
    		"usage : " + securityPrintKeyUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(INKEYFILE_PARAM_NAME, new TextInputParameter(INKEYFILE_PARAM_NAME, "keyfile", true, null))
            .build(), null).setShortUsage(securityPrintKeyUsage);
    
    /**
     * Descriptor for printticket, dispatched to printTicket by name in executeRealCommand.
     */
    static final CLICommand securityPrintTicketCommand = new CLICommand("printticket",
    		"usage : " + securityPrintTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(TICKETFILE_PARAM_NAME, new TextInputParameter(TICKETFILE_PARAM_NAME, TICKETFILE_PARAM_NAME, true, null))
            .build(), null).setShortUsage(securityPrintTicketUsage);
    
    /**
     * Descriptor for generateticket, run by generateUserTicket. The handler passes the raw input
     * tokens on to MapRLogin.execute, so these declarations matter mainly for parsing and for the
     * print and out lookups.
     */
    static final CLICommand securityGenerateTicketCommand = new CLICommand("generateticket",
    		"usage : " + securityGenerateTicketUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(CLUSTER_PARAM_NAME, new TextInputParameter(CLUSTER_PARAM_NAME, CLUSTER_PARAM_NAME, false, null))
            .put(OUT_PARAM_NAME, new TextInputParameter(OUT_PARAM_NAME, OUT_PARAM_NAME, true, null))
            .put(USER_PARAM_NAME, new TextInputParameter(USER_PARAM_NAME, USER_PARAM_NAME, true, null))
            .put(PRINT_PARAM_NAME, new BooleanInputParameter(PRINT_PARAM_NAME, PRINT_PARAM_NAME, false, false))
            .put(TICKET_TYPE_PARAM_NAME, new TextInputParameter(TICKET_TYPE_PARAM_NAME, TICKET_TYPE_PARAM_NAME, true, null))
            .build(), null).setShortUsage(securityGenerateTicketUsage).setUsageInVisible(true);
    
    /**
     * Descriptor for encrypt, run by handleEncryptDecryptData(true). The data value must be Base64
     * text of the plaintext bytes.
     */
    static final CLICommand securityEncryptCommand = new CLICommand("encrypt",
    		"usage : " + securityEncryptUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(DATA_PARAM_NAME, new TextInputParameter(DATA_PARAM_NAME, "Base64-encoded plaintext", true, null))
            .put(KEYTYPE_PARAM_NAME, new TextInputParameter(KEYTYPE_PARAM_NAME, "Key type. Supported values are cldb or server", true, null))
            .build(), null).setShortUsage(securityEncryptUsage);
    
    /**
     * Descriptor for decrypt, run by handleEncryptDecryptData(false). The data value must be bare
     * Base64 ciphertext, without the prefix that encrypt adds.
     */
    static final CLICommand securityDecryptCommand = new CLICommand("decrypt",
    		"usage : " + securityDecryptUsage,
            SecurityCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(DATA_PARAM_NAME, new TextInputParameter(DATA_PARAM_NAME, "Base64-encoded ciphertext", true, null))
            .put(KEYTYPE_PARAM_NAME, new TextInputParameter(KEYTYPE_PARAM_NAME, "Key type. Supported values are cldb or server", true, null))
            .build(), null).setShortUsage(securityDecryptUsage);
    
	/**
	 * Root of the group, bound to CLIUsageOnlyCommand rather than this class. Its children are
	 * this file's subcommands plus groups defined in SecurityPolicyCommands, IamCommands and
	 * DataMaskSecurityCommands. Only children whose descriptors name SecurityCommands.class are
	 * routed to executeRealCommand here.
	 */
	public static CLICommand securityCommands = new CLICommand("security",
            "security", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {
            securityGenKeyCommand, securityGenTicketCommand,
            securityGenerateTicketCommand,
            securityGetMapRUserTicketCommand,
            securityGetMapRClusterTicketCommand,
            securityGenMfsUtilTicketCommand,
            securityEncryptCommand,    
            securityDecryptCommand,
            SecurityPolicyCommands.securityPolicyCommands, IamCommands.IamCommands,
            DataMaskSecurityCommands.dataMaskCommands }).setShortUsage("security [genkey|genticket|getmapruserticket|policy]");

    
	/**
	 * The base class stores the input and command. executeRealCommand later reads the command's
	 * name to pick a handler.
	 */
	public SecurityCommands(ProcessedInput input,CLICommand command)
    {
        super(input, command);
    }

    /**
     * Compares the command name case-insensitively against each subcommand and runs the matching
     * handler. Any exception a handler throws, including runtime ones such as a Base64 decoding
     * error, is rewrapped as CLIProcessingException with the original as its cause. Validation and
     * I/O failures that a handler records in its CommandOutput come back as a normal return value.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException
    {
        if (cliCommand.getCommandName().equalsIgnoreCase("genkey"))
        {
            try
            {
                return handleGenKey();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }

        if (cliCommand.getCommandName().equalsIgnoreCase("genticket"))
        {
            try
            {
                return generateTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("getmapruserticket"))
        {
            try
            {
                return getMapRUserTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("getmaprclusterticket"))
        {
            try
            {
                return getMapRClusterTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send Request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("genmfsutilticket"))
        {
            try
            {
                return genMfsUtilTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("printkey"))
        {
            try
            {
                return printKey();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("printticket"))
        {
            try
            {
                return printTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("generateticket"))
        {
            try
            {
                return generateUserTicket();
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("encrypt"))
        {
            try
            {
                return handleEncryptDecryptData(true);
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request exception", e);
            }
        }
        
        if (cliCommand.getCommandName().equalsIgnoreCase("decrypt"))
        {
            try
            {
                return handleEncryptDecryptData(false);
            } 
            catch (Exception e)
            {
                throw new CLIProcessingException("Send request exception", e);
            }
        }

        // Reached only when the command name matches none of the branches above.
        return null;
    }
    
	/**
	 * Generates a random key, encodes it for a key file, and then prints it or writes it to a new
	 * file. With -keyfile, the file is created before the key exists, so an existing path fails
	 * with code 17 and nothing is overwritten. With -dare, the encoded bytes are replaced by
	 * upper-case hex text before output.
	 */
	private CommandOutput handleGenKey() throws CLIProcessingException
	{
		CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        File keyFile = null;
        String filename = null;
        
        if (isParamPresent(OUTKEYFILE_PARAM_NAME))
        {
            filename = getParamTextValue(OUTKEYFILE_PARAM_NAME, 0);
            keyFile = new File(filename);
            // The exists check gives an early, clear error. createNewFile repeats the check
            // atomically, so a file that appears between the two calls is still reported with code
            // 17 instead of being truncated.
            if (keyFile.exists())
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                           "key file " + filename + " already exists"));
                return output;
            }
            try
            {
                // createNewFile returns false when the path already exists. It throws IOException
                // for other failures, such as a missing parent directory, which is reported below
                // with code 1.
                if (!keyFile.createNewFile()) 
                {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                               "keyfile " + filename + " already exists"));
                    return output;
                }
                
                // remove permissions to everyone
                keyFile.setExecutable(false, false);
                // The (false, false) calls clear each bit for everyone, the owner included, and
                // the later (true, true) calls give read and write back to the owner alone.
                // Running them the other way round would leave the owner without access. The
                // setters' boolean results are ignored.
                keyFile.setWritable(false, false);
                keyFile.setReadable(false, false);

                // set write and read permission for owner only
                keyFile.setWritable(true, true);
                keyFile.setReadable(true, true);
            } 
            catch (IOException e)
            {
            	LOG.error("Failed to create file " + filename, e);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "Failed to create file " + filename));
                return output;
            }
        }
     
        // Generate the key
        com.galvitor.security.MutableInt err = new MutableInt();
        // The key is a Security.Key protobuf. Its serialized bytes go to
        // EncodeDataForWritingToKeyFile, which signals failure by returning null and putting the
        // code in err.
        Security.Key key = com.galvitor.security.Security.GenerateRandomKey();
        byte[] encodedKey = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(key.toByteArray(), err);
        if (encodedKey == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                                                                       "failed to generate key"));
            return output;
        }
        
        // processing -dare option
        boolean dare = (isParamPresent(DAREMASTERKEY_PARAM_NAME)) ? getParamBooleanValue(DAREMASTERKEY_PARAM_NAME, 0) : false;
        // The dare value is read only when the flag is present; otherwise it defaults to false.
        // That same flag later decides whether a trailing newline is written.
        if (dare)
        {
            StringBuilder keyString = new StringBuilder();
            // Reads the encoded bytes as big-endian 32-bit ints and formats the first eight as
            // eight hex digits each, giving 64 characters from 32 bytes. For example, the bytes
            // 0x0A 0x1B 0x2C 0x3D become "0A1B2C3D". asIntBuffer ignores any trailing bytes that
            // do not fill a whole int.
            IntBuffer intBuf =
                    ByteBuffer.wrap(encodedKey)
                    .order(ByteOrder.BIG_ENDIAN)
                    .asIntBuffer();
            int[] array = new int[intBuf.remaining()];
            intBuf.get(array);
            keyString.append(String.format("%08X%08X%08X%08X%08X%08X%08X%08X", array[0],array[1],array[2],array[3],array[4],array[5],array[6],array[7]));
            
            // Convert to byte array
            try
            {
            	// From here on encodedKey holds the hex text, so both the printed node and the
            	// file write below use the hex form.
            	encodedKey = keyString.toString().getBytes("UTF-8");
            } 
            catch (Exception e)
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Failed to getBytes of keyString, " + e));
			}
            
        }
        
        // Without -keyfile the key comes back as a single output node. Each byte becomes the char
        // with the same code, so the node text equals the file content for byte values 0 to 127.
        if (!isParamPresent(OUTKEYFILE_PARAM_NAME))
        {
            StringBuffer encodedKeyBuf = new StringBuffer("");
            for (int i = 0; i < encodedKey.length; i++)
            	encodedKeyBuf.append((char) encodedKey[i]);
            
            out.addNode(new CommandOutput.OutputHierarchy.OutputNode(encodedKeyBuf.toString()));
            return output;
        }
        else
        {
            // The file was created and its permissions set above, so this stream opens an
            // existing, empty, owner-only file.
            FileOutputStream fout = null;
            try
            {
                fout = new FileOutputStream(keyFile);
                fout.write(encodedKey);
                // Add '\n' for non-dare option only
                if (!dare)
                {
                    // Plain keys end with a newline, while dare hex text has none. generateTicket
                    // drops one trailing newline or NUL before decoding, so that newline never
                    // reaches DecodeDataFromKeyFile.
                    fout.write(new String("\n").getBytes("UTF-8"));
                }
                fout.close();
            } 
            catch (FileNotFoundException e)
            {
                // FileOutputStream threw before any bytes were written, so there is no stream to
                // close on this path.
                LOG.error("Failed to open file " + filename, e);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "Failed to open file " + filename));
                return output;
            }
            catch (IOException e)
            {
                LOG.error("Failed to write to file " + filename, e);
                // The stream is open here, so it is closed before returning, and any error from
                // the close itself is discarded.
                closeQuietly(fout);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "Failed to write to file " + filename));
                return output;
            }
          }

        return output;
	}
	
	/**
	 * Delegates ticket creation to MapRLogin.execute, passing the raw command tokens with the
	 * first one removed. Cluster, user, type and out are therefore interpreted there, not here. An
	 * IOException is reported with code 1 and any other exception with code 10002. With -print,
	 * the file named by -out is then read back and returned under the "Ticket" node.
	 */
	private CommandOutput generateUserTicket() throws CLIProcessingException{
		CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        String[] args = getInput().getRawInput();
        // ArrayUtils.remove returns a new array without index 0. For example, the tokens {t0,
        // "-user", "u1"} become {"-user", "u1"}.
        args = (String[]) ArrayUtils.remove(args, 0);
        try {
			MapRLogin.execute(args);
		} catch (IOException e) {
			LOG.error("Failed to create ticket", e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                    "Failed to create ticket with error " + e.getMessage()));
            return output;
		} catch (Exception e) {
			LOG.error("Failed to create ticket", e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                    "Failed to create ticket with error " + e.getMessage()));
            return output;
		}
        
        // Without print, a successful run returns an output with neither nodes nor errors.
        boolean print = getParamBooleanValue(PRINT_PARAM_NAME, 0);
        if (print == false) {
        	return output;
        }
    	try {
			// The -out path is reread as the file the login step wrote. Files.readString decodes
			// UTF-8 and throws on malformed input, which is reported with code 10002.
			Path filePath = Path.of(getParamTextValue(OUT_PARAM_NAME, 0));
			String content = Files.readString(filePath);
			// trim removes the surrounding whitespace, including the newline that ends each ticket
			// line, before the content is shown.
			out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Ticket", content.trim()));
		}
    	 catch (Exception e) {
			LOG.error("Failed to read content of the ticket", e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                    "Failed to read content of the ticket with error " + e.getMessage()));
            return output;
		}
        return output;
		
	}
	
	/**
	 * Mints a ticket offline. It takes the CLDB key from the HSM or from a key file, builds a
	 * ticket for the given user name, uid and single gid with MAX_EXPIRY_TIME, encodes it, and
	 * writes it to a new owner-only file. Each check returns at its first failure, so the output
	 * holds at most one error. The ticket file is created only after encoding succeeds, so key or
	 * generation failures leave no file behind.
	 */
	private CommandOutput generateTicket() throws CLIProcessingException
	{
	    CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        
        boolean isHSM = (isParamPresent(HSM_PARAM_NAME)) ? getParamBooleanValue(HSM_PARAM_NAME, 0) : false;
        // Both flag combinations are rejected with code 22. If neither hsm nor inkeyfile is given,
        // the message says one is required; if -hsm true comes with -inkeyfile, the message says
        // they are mutually exclusive.
        if (!isHSM && !(isParamPresent(INKEYFILE_PARAM_NAME)))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "Either hsm or inkeyfile must be specified"));
            return output;
        }

        if (isHSM && isParamPresent(INKEYFILE_PARAM_NAME))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "hsm and inkeyfile are mutually exclusive"));
            return output;
        }

        Security.Key key;
        if (isHSM)
        {
            com.galvitor.security.MutableInt err = new MutableInt();

            // The feature check comes before the fetch. getCLDBKeyFromHSM reports failure through
            // err, so err is tested instead of the returned key.
            if (!com.galvitor.security.Security.isHSMFeatureEnabled())
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "HSM feature is not enabled"));
                return output;
            }
            
            key = com.galvitor.security.Security.getCLDBKeyFromHSM(err);
            if (err.GetValue() != 0)
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(), "Failed to obtain key from HSM"));
                return output;
            }
        }
        else
        {
            String keyFileName = getParamTextValue(INKEYFILE_PARAM_NAME, 0);
            // An empty path is rejected with code 22, and the field name and value are attached,
            // before any filesystem call.
            if ((keyFileName == null) || (keyFileName.isEmpty()))
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                           "Invalid keyfile path").setField("inkeyfile").setFieldValue(keyFileName));
                return output;
            }
            
            File keyFile = new File(keyFileName);
            // The existence and readability checks give distinct codes, 2 and 1, before opening.
            // Opening can still fail afterwards, and that case is handled by the catch blocks
            // below.
            if (!keyFile.exists())  
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(2,
                                                                           "keyfile " + keyFileName + " doesn't exist"));
                return output;
            }
            
            if (!keyFile.canRead())
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "keyfile " + keyFileName + " is not readable"));
                return output;
            }
            
            // A single read of at most 4096 bytes takes the key text. Then one trailing newline or
            // NUL is dropped, matching handleGenKey's "encoded bytes plus newline" layout. For
            // example, a 45-byte file ending in '\n' gives len 44.
            int len;
            byte[] fileData = new byte[4096];
            try (FileInputStream fin = new FileInputStream(keyFile))
            {
                len = fin.read(fileData);
                if ((fileData[len-1] == '\n') || (fileData[len-1] == 0))
                    len = len - 1;                
                fin.close();
            } 
            catch (FileNotFoundException e) 
            {
            	LOG.error("Failed to open file " + keyFileName, e);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "Failed to open file " + keyFileName));
                return output;
            }
            catch (IOException e)
            {
            	LOG.error("Failed to read file " + keyFileName, e);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                           "Failed to read file " + keyFileName));
                return output;
            }
            
            // Copies exactly len bytes, so the decoder sees neither the buffer's unused zero tail
            // nor the stripped terminator.
            byte[] encodedKey = new byte[len];
            System.arraycopy(fileData, 0, encodedKey, 0, len);
            
            com.galvitor.security.MutableInt err = new MutableInt();
            // A null result means the text could not be decoded, with the code in err. The decoded
            // bytes must then parse as Security.Key, the same message type handleGenKey serializes
            // before encoding.
            byte[] decodedKey = com.galvitor.security.Security.DecodeDataFromKeyFile(encodedKey, err);
            if (decodedKey == null)
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(), "Failed to parse keyfile"));
                return output;
            }
            
            try
            {
                key = Security.Key.parseFrom(decodedKey);
            }
            catch (InvalidProtocolBufferException e)
            {
            	LOG.error("Failed to parse keyfile " + keyFileName, e);
                // A protobuf parse failure is reported with code 74, separate from the decode
                // failure above.
                out.addError(new CommandOutput.OutputHierarchy.OutputError(74,
                                                                           "Failed to parse keyfile " + keyFileName));
                return output;
            }
        }
        
        String clusterName = getParamTextValue(CLUSTER_PARAM_NAME, 0);
        if ((clusterName == null) || clusterName.isEmpty())
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "Invalid cluster name").setField(CLUSTER_PARAM_NAME).setFieldValue(clusterName));
            return output;
        }
        
        // The uid and gid come from integer parameters. The gid is wrapped in a one-element array
        // because the generator takes a gid array: -maprgid 500 becomes {500}.
        int uid = getParamIntValue(UID_PARAM_NAME, 0);
        int[] gid = { getParamIntValue(GID_PARAM_NAME, 0) };
        // Every ticket minted by this command gets MAX_EXPIRY_TIME as its expiry.
        long expiryTime = com.galvitor.security.Security.MAX_EXPIRY_TIME;
        
        String maprUserName = getParamTextValue(USERNAME_PARAM_NAME, 0);
        if ((maprUserName == null) || maprUserName.isEmpty()) 
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "Invalid maprusername").setField(USERNAME_PARAM_NAME).setFieldValue(maprUserName));
            return output;
        }
        
        // The same err object is passed to ticket generation and then to encoding. Each call
        // signals failure by returning null, and its code is read from err right after.
        com.galvitor.security.MutableInt err = new MutableInt();
        Security.TicketAndKey ticketAndKey =
                com.galvitor.security.Security.GenerateTicketAndKeyUsingServerKey(Security.ServerKeyType.CldbKey, key, maprUserName, uid, gid, expiryTime, 0, false, 0, err);
        if (ticketAndKey == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                                                                       "Failed to generate ticketfile"));
            return output;
        }
        
        byte[] encodedticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);
        if (encodedticket == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                                                                       "failed to encode ticketfile"));
            return output;
        }
        
        // The ticket path is validated only after the ticket has been built and encoded. A bad
        // path therefore fails late but still creates no file.
        String ticketFileName = getParamTextValue(TICKETFILE_PARAM_NAME, 0);
        if ((ticketFileName == null) || ticketFileName.isEmpty())
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "Invalid ticketfile path").setField(TICKETFILE_PARAM_NAME).setFieldValue(ticketFileName));
            return output;
        }
        
        File ticketFile = new File(ticketFileName);
        // Same pattern as in handleGenKey: an early exists check, then createNewFile as the atomic
        // guard, and both give code 17 for an existing file.
        if (ticketFile.exists())
        {
        	out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                       "ticketfile " + ticketFileName + " already exists"));
        	return output;
        }

        try
        {
            if (!ticketFile.createNewFile()) 
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                           "ticketfile " + ticketFileName + " already exists"));
                return output;
            }

            // remove permissions to everyone
            ticketFile.setExecutable(false, false);
            ticketFile.setWritable(false, false);
            ticketFile.setReadable(false, false);

            // set write and read permission for owner only
            ticketFile.setWritable(true, true);
            ticketFile.setReadable(true, true);
        } 
        catch (IOException e)
        {
        	LOG.error("Failed to create file " + ticketFileName, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to create file " + ticketFileName));
            return output;
        }

        FileOutputStream fout = null;
        try
        {
            // Writes the ticket line: cluster name, space, encoded ticket, newline. For cluster
            // "c1" the file holds "c1 " followed by the encoded bytes and "\n". On success the
            // stream is closed explicitly; on a write error it is closed through closeQuietly.
            fout = new FileOutputStream(ticketFile);
            fout.write(clusterName.getBytes("UTF-8"));
            fout.write(new String(" ").getBytes("UTF-8"));
            fout.write(encodedticket);
            fout.write(new String("\n").getBytes("UTF-8"));
            fout.close();
        } 
        catch (FileNotFoundException e)
        {
        	LOG.error("Failed to open file " + ticketFileName, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to open file " + ticketFileName));
            return output;
        }
        catch (IOException e)
        {
        	LOG.error("Failed to write to file " + ticketFileName, e);
            closeQuietly(fout);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + ticketFileName));
            return output;
        }

        return output;
	}
	
	/**
	 * Keeps an existing user ticket when it is readable, no older than the server ticket, and
	 * loads with SetTicketAndKeyFile. Otherwise it loads the server ticket, sends
	 * GetMapRUserTicket to the CLDB of the current cluster with the caller's credentials, and
	 * writes the returned ticket to a temporary file beside the target. That file is then renamed
	 * onto the target path. RPC failures are thrown, while file problems are recorded as errors.
	 */
	private CommandOutput getMapRUserTicket() throws CLIProcessingException
    {
	    CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        
        String maprServerTicketFileName = getParamTextValue(MAPR_SERVER_TICKETFILE_PARAM_NAME, 0);
        if ((maprServerTicketFileName == null) || (maprServerTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid maprserverticketfile path").setField(MAPR_SERVER_TICKETFILE_PARAM_NAME).setFieldValue(maprServerTicketFileName));
            return output;
        }
        
        String maprUserTicketFileName = getParamTextValue(TICKETFILE_PARAM_NAME, 0);
        if ((maprUserTicketFileName == null) || (maprUserTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid mapruserticketfile path").setField(TICKETFILE_PARAM_NAME).setFieldValue(maprUserTicketFileName));
            return output;
        }
        
        // A timestamp stays 0 for a file that cannot be read. If the user ticket is missing (0)
        // and the server ticket's is 1000, then 0 < 1000 and the ticket is regenerated. With user
        // 2000 and server 1000, the existing ticket is tried. If neither file is readable, 0 < 0
        // is false, the user file is tried first, and it fails to load.
        long lastModifiedmaprUserTicket = 0;
        long lastModifiedmaprServerTicket = 0;
        int err = 0;

        File maprUserTicketFile = new File(maprUserTicketFileName);
        if (maprUserTicketFile.canRead())
            lastModifiedmaprUserTicket = maprUserTicketFile.lastModified();
        
        File maprServerTicketFile = new File(maprServerTicketFileName);
        if (maprServerTicketFile.canRead())
            lastModifiedmaprServerTicket = maprServerTicketFile.lastModified();
        
        // Only the message is logged here. The regeneration itself is the code after this if/else,
        // which also runs when the reuse attempt fails.
        if (lastModifiedmaprUserTicket < lastModifiedmaprServerTicket)
        {
        	LOG.info("mapruserticket does not exist or it is older then maprserverticket. Regenerating it");
        }
        else 
        {
            // SetTicketAndKeyFile returns 0 on success. A user ticket that exists but fails to
            // load falls through and is regenerated, just like an older one.
            err = com.galvitor.security.Security.SetTicketAndKeyFile(maprUserTicketFileName);
            if (err == 0)
            {   // mapruserticket present and its being used as ticketfile.
                // Dont recreate it.
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Not creating a new ticket file as valid ticketfile \"" +
                        maprUserTicketFileName + "\" already exists"));
                return output;
            }
        }
        
        // The current cluster name is both the RPC target and the first field of the ticket line
        // written below.
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        // The server ticket is loaded after the user-ticket attempt, so it is the last ticket file
        // set before the RPC is sent.
        err = com.galvitor.security.Security.SetTicketAndKeyFile(maprServerTicketFileName);
        if (err != 0)
        { 
            // Server ticket not valid
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err,
                    "Failed to load the maprserverticketfile " + maprServerTicketFileName));
            return output;
        }
        
        CLDBProto.GetMapRUserTicketReq.Builder req = CLDBProto.GetMapRUserTicketReq.newBuilder();
        byte []data = null;
        req.setCreds(getUserCredentials());
        CLDBProto.GetMapRUserTicketResp resp; 
        try 
        {            
            // A null reply is turned into an exception inside this try, so it is caught by the
            // generic handler below and rewrapped with the cluster name. Every RPC failure leaves
            // this method as CLIProcessingException rather than an output error.
            data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.GetMapRUserTicket.getNumber(), req.build(), CLDBProto.GetMapRUserTicketResp.class, Security.ServerKeyType.CldbKey);
            if (data == null) 
            {
                throw new CLIProcessingException("Exception while processing RPC");
            }
            resp = CLDBProto.GetMapRUserTicketResp.parseFrom(data);
        }
        catch (MaprSecurityException e)
        {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch (Exception e)
        {
            throw new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e);
        }
        
        // A non-zero status from the CLDB becomes the error code, and no file is touched.
        if (0 != resp.getStatus())
        {
        	LOG.error("Rpc to CLDB failed with status " + resp.getStatus());
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                    "Failed to send RPC to CLDB for cluster" + clusterName));
            return output;
        }

        File tmpUserTicketFile = null;
        File userTicketFile = new File(maprUserTicketFileName);
        try
        {
            // The temporary file goes into the target's directory, or "." for a bare file name.
            // renameTo then moves it within one directory, and the target path is touched only
            // after the whole content has been written.
            String parentDir = userTicketFile.getParent();
            if (parentDir == null)
                parentDir = ".";
            // With the ".maprticket" prefix and a null suffix, createTempFile adds a unique middle
            // part and a ".tmp" suffix. deleteOnExit removes the file when the JVM exits if it was
            // never renamed.
            tmpUserTicketFile = File.createTempFile(".maprticket", null, new File(parentDir));
            tmpUserTicketFile.deleteOnExit();
            
            // remove permissions to everyone
            tmpUserTicketFile.setExecutable(false, false);
            tmpUserTicketFile.setWritable(false, false);
            tmpUserTicketFile.setReadable(false, false);

            // set write and read permission for owner only
            tmpUserTicketFile.setWritable(true, true);
            tmpUserTicketFile.setReadable(true, true);
        } 
        catch (IOException e)
        {
        	LOG.error("Failed to create file " + tmpUserTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
            "Failed to create file " + tmpUserTicketFile));
            return output;
        }

        com.galvitor.security.MutableInt mutablerr = new MutableInt();
        // Encoding happens after the temporary file exists. On failure that empty file is left for
        // deleteOnExit to remove.
        byte []encodedticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(resp.getMaprUserTicketAndKey().toByteArray(), mutablerr);
        if (encodedticket == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(mutablerr.GetValue(),
                    "failed to encode ticket"));
            return output;
        }
        
        // try-with-resources closes the stream on every path, so these catch blocks need no
        // closeQuietly.
        try (FileOutputStream fout = new FileOutputStream(tmpUserTicketFile))
        {
            fout.write(clusterName.getBytes("UTF-8"));
            fout.write(new String(" ").getBytes("UTF-8"));
            fout.write(encodedticket);
            fout.write(new String("\n").getBytes("UTF-8"));
            fout.close();
        } 
        catch (FileNotFoundException e)
        {
        	LOG.error("Failed to open file " + tmpUserTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to open file " + tmpUserTicketFile));
            return output;
        }
        catch (IOException e)
        {
        	LOG.error("Failed to write to file " + tmpUserTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + tmpUserTicketFile));
            return output;
        }
        
        // File.renameTo is platform-dependent, including whether it replaces an existing target. A
        // false return is reported as a write failure on the final path.
        if(!tmpUserTicketFile.renameTo(userTicketFile))
        {
        	LOG.error("Failed to rename to file " + userTicketFile);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + userTicketFile));
            return output;
        }
        out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Successfully wrote the mapruserticket to " + maprUserTicketFileName)); 
        return output;
     }
	
	/**
	 * Works like getMapRUserTicket but has no reuse check: every call loads the server ticket and
	 * asks the CLDB for a fresh ticket. The request carries the caller's credentials and the
	 * requested cluster user name, and the reply's cluster ticket is written through a temporary
	 * file and a rename. A CLDB status of 2 becomes code 22 and status 1 becomes code 1, both
	 * tagged with the user-name field. Any other non-zero status is passed through as the error
	 * code.
	 */
	private CommandOutput getMapRClusterTicket() throws CLIProcessingException
	{
	    CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        
        String maprClusterUserName = getParamTextValue(MAPR_CLUSTER_USER_NAME, 0);
        if ((maprClusterUserName == null) || (maprClusterUserName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid cluster user name").setField(MAPR_CLUSTER_USER_NAME).setFieldValue(maprClusterUserName));
            return output;
        }
        
        String maprServerTicketFileName = getParamTextValue(MAPR_SERVER_TICKETFILE_PARAM_NAME, 0);
        if ((maprServerTicketFileName == null) || (maprServerTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid maprserverticketfile path").setField(MAPR_SERVER_TICKETFILE_PARAM_NAME).setFieldValue(maprServerTicketFileName));
            return output;
        }
        
        String maprClusterTicketFileName = getParamTextValue(TICKETFILE_PARAM_NAME, 0);
        if ((maprClusterTicketFileName == null) || (maprClusterTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid maprclusterticketfile path").setField(TICKETFILE_PARAM_NAME).setFieldValue(maprClusterTicketFileName));
            return output;
        }
        
        int err = 0;
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        // The server ticket must load before the RPC. A failure returns its error code without
        // contacting the CLDB.
        err = com.galvitor.security.Security.SetTicketAndKeyFile(maprServerTicketFileName);
        if (err != 0)
        { 
            // Server ticket not valid
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err,
                    "Failed to load the maprserverticketfile " + maprServerTicketFileName));
            return output;
        }
        
        CLDBProto.GetClusterTicketReq.Builder req = CLDBProto.GetClusterTicketReq.newBuilder();
        byte []data = null;
        req.setCreds(getUserCredentials());
        req.setClusterUserName(maprClusterUserName);
        CLDBProto.GetClusterTicketResp resp;
        
        try 
        {            
            data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.GetClusterTicketProc.getNumber(), req.build(), CLDBProto.GetClusterTicketResp.class, Security.ServerKeyType.CldbKey);
            if (data == null) 
            {
                throw new CLIProcessingException("Exception while processing RPC");
            }
            resp = CLDBProto.GetClusterTicketResp.parseFrom(data);
        } 
        catch (MaprSecurityException e)
        {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch (Exception e)
        {
            throw new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e);
        }
        
        if (0 != resp.getStatus()) 
        {
        	LOG.error("Rpc to CLDB failed with status " + resp.getStatus());
        	// For example, a status of 2 produces "Invalid cluster user name" with code 22 and the
        	// clusterusername field, instead of the raw status.
        	if(resp.getStatus() == 2 ) {
        		out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                		"Invalid cluster user name").setField(MAPR_CLUSTER_USER_NAME).setFieldValue(maprClusterUserName));
        		return output;
        	}
        	if(resp.getStatus() == 1) {
        		out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                		"No permissions to generate cluster ticket").setField(MAPR_CLUSTER_USER_NAME).setFieldValue(maprClusterUserName));
        		return output;
        	}
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Failed to send RPC to CLDB for cluster: " +
                        clusterName));
            return output;
        }
        
        File tmpClusterTicketFile = null;
        File clusterTicketFile = new File(maprClusterTicketFileName);
        try
        {
            // Same temporary-file and rename scheme as getMapRUserTicket: a same-directory
            // temporary file, owner-only bits, and deleteOnExit for a file that is never renamed.
            String parentDir = clusterTicketFile.getParent();
            if (parentDir == null)
                parentDir = ".";
            tmpClusterTicketFile = File.createTempFile(".maprticket", null, new File(parentDir));
            tmpClusterTicketFile.deleteOnExit();
            
            // remove permissions to everyone
            tmpClusterTicketFile.setExecutable(false, false);
            tmpClusterTicketFile.setWritable(false, false);
            tmpClusterTicketFile.setReadable(false, false);

            // set write and read permission for owner only
            tmpClusterTicketFile.setWritable(true, true);
            tmpClusterTicketFile.setReadable(true, true);
        } 
        catch (IOException e)
        {
        	LOG.error("Failed to create file " + tmpClusterTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                    "Failed to create file " + tmpClusterTicketFile));
            return output;
        }

        com.galvitor.security.MutableInt mutablerr = new MutableInt();
        byte []encodedticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(resp.getClusterTicketAndKey().toByteArray(), mutablerr);
        if (encodedticket == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(mutablerr.GetValue(),
                    "failed to encode ticket"));
            return output;
        }
        
        try (FileOutputStream fout = new FileOutputStream(tmpClusterTicketFile))
        {
            fout.write(clusterName.getBytes("UTF-8"));
            fout.write(new String(" ").getBytes("UTF-8"));
            fout.write(encodedticket);
            fout.write(new String("\n").getBytes("UTF-8"));
            fout.close();
        } 
        catch (FileNotFoundException e)
        {
        	LOG.error("Failed to open file " + tmpClusterTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to open file " + tmpClusterTicketFile));
            return output;
        }
        catch (IOException e)
        {
        	LOG.error("Failed to write to file " + tmpClusterTicketFile, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + tmpClusterTicketFile));
            return output;
        }
        
        // Until this rename succeeds, the target path still holds its previous content, if it had
        // any.
        if(!tmpClusterTicketFile.renameTo(clusterTicketFile))
        {
        	LOG.error("Failed to rename to file " + clusterTicketFile);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + clusterTicketFile));
            return output;
        }
        out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Successfully wrote the mapruserticket to " + maprClusterTicketFileName));
		return output; 
    }
	
	/**
	 * Loads the server ticket and fetches the ticket and key of the current cluster under CldbKey.
	 * It then mints a new ticket under MfsUtilKey, using the fetched ticket's user key and copying
	 * its user name, uid and all its gids. The result is written to a new owner-only file in the
	 * same format as generateTicket. An existing file is an error, not replaced.
	 */
	private CommandOutput genMfsUtilTicket() throws CLIProcessingException
	{
		CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        
        String maprServerTicketFileName = getParamTextValue(MAPR_SERVER_TICKETFILE_PARAM_NAME, 0);
        if ((maprServerTicketFileName == null) || (maprServerTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid maprserverticketfile path").setField(MAPR_SERVER_TICKETFILE_PARAM_NAME).setFieldValue(maprServerTicketFileName));
            return output;
        }
        
        String maprUserTicketFileName = getParamTextValue(TICKETFILE_PARAM_NAME, 0);
        if ((maprUserTicketFileName == null) || (maprUserTicketFileName.isEmpty()))
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid mapruserticketfile path").setField(TICKETFILE_PARAM_NAME).setFieldValue(maprUserTicketFileName));
            return output;
        }
        
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

        // The server ticket is loaded before GetTicketAndKeyForCluster. A non-zero result stops
        // the command before any ticket is looked up.
        int error = com.galvitor.security.Security.SetTicketAndKeyFile(maprServerTicketFileName);
        if (error != 0)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(error,
                    "Failed to load the maprserverticketfile " + maprServerTicketFileName));
            return output;
        }
        
        Security.TicketAndKey mfsUtilsTicket = null;
        com.galvitor.security.MutableInt err = new MutableInt();
        // A null result means no ticket and key were found for the cluster name; the code is in
        // err.
        mfsUtilsTicket = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey, clusterName, err);
        if (mfsUtilsTicket == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(), "Failed to generate mfs utils ticket and key"));
            return output;
        }
        
        // The credentials are copied so the new ticket names the same identity. The gid list
        // becomes an int array: [100, 200] gives {100, 200}, and an empty list gives an empty
        // array.
        String username = mfsUtilsTicket.getUserCreds().getUserName();
        int uid = mfsUtilsTicket.getUserCreds().getUid();
        List<Integer> gidsList = mfsUtilsTicket.getUserCreds().getGidsList();
        int numGids = gidsList.size();
        int []gids = new int[numGids];
        for (int index = 0; index < numGids; index++)
        {
            gids[index] = gidsList.get(index);
        }
        Security.TicketAndKey ticketAndKey = null;
        long expiryTime = com.galvitor.security.Security.MAX_EXPIRY_TIME;
        
        // The arguments have the same shape as in generateTicket. Only the key type (MfsUtilKey)
        // and the key (the fetched ticket's user key) differ, and expiry is MAX_EXPIRY_TIME again.
        ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKeyUsingServerKey(Security.ServerKeyType.MfsUtilKey,
                                                                                     mfsUtilsTicket.getUserKey(), username, uid, gids, expiryTime, 0, false, 0, err);
        if (ticketAndKey == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(), "Failed to generate ticketfile"));
            return output;
        }
        
        byte[] encodedticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);
        if (encodedticket == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                                                                       "failed to encode ticketfile"));
            return output;
        }
        
        String ticketFileName = getParamTextValue(TICKETFILE_PARAM_NAME, 0);
        if ((ticketFileName == null) || ticketFileName.isEmpty())
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                       "Invalid ticketfile path").setField(TICKETFILE_PARAM_NAME).setFieldValue(ticketFileName));
            return output;
        }
        
        File ticketFile = new File(ticketFileName);
        // Same create pattern as generateTicket: an early exists check, then createNewFile as the
        // atomic guard, and owner-only bits set before writing.
        if (ticketFile.exists())
        {
        	out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                       "ticketfile " + ticketFileName + " already exists"));
        	return output;
        }

        try
        {
            if (!ticketFile.createNewFile())
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(17,
                                                                           "ticketfile " + ticketFileName + " already exists"));
                return output;
            }

            // remove permissions to everyone
            ticketFile.setExecutable(false, false);
            ticketFile.setWritable(false, false);
            ticketFile.setReadable(false, false);

            // set write and read permission for owner only
            ticketFile.setWritable(true, true);
            ticketFile.setReadable(true, true);
        } 
        catch (IOException e)
        {
        	LOG.error("Failed to create file " + ticketFileName, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to create file " + ticketFileName));
            return output;
        }

        FileOutputStream fout = null;
        try
        {
            fout = new FileOutputStream(ticketFile);
            fout.write(clusterName.getBytes("UTF-8"));
            fout.write(new String(" ").getBytes("UTF-8"));
            fout.write(encodedticket);
            fout.write(new String("\n").getBytes("UTF-8"));
            fout.close();
        } 
        catch (FileNotFoundException e)
        {
        	LOG.error("Failed to open file " + ticketFileName, e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to open file " + ticketFileName));
            return output;
        }
        catch (IOException e)
        {
        	LOG.error("Failed to write to file " + ticketFileName, e);
            closeQuietly(fout);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(1,
                                                                       "Failed to write to file " + ticketFileName));
            return output;
        }

        return output;
	}
	
	/**
	 * Resolves the key type, points the CLDB key slot at conf/cldb.key under the install root, and
	 * loads that key. For "cldb" the key is used as is; for "server" a server key is derived from
	 * it with GetServerKey. The -data value is Base64-decoded, encrypted or decrypted, checked
	 * through err, and Base64-encoded again. Only encryption output gets the "ENC:<keytype>:"
	 * prefix.
	 */
	private CommandOutput handleEncryptDecryptData(boolean isEncrypt) throws CLIProcessingException
	{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        File outFile = null;
        String filename = null;
        com.galvitor.security.MutableInt err = new MutableInt();

        // First check the keytype argument
        String keyTypeStr = getParamTextValue(KEYTYPE_PARAM_NAME, 0);
        // keytype is matched case-insensitively. Any other value fails with code 22 before any key
        // file is touched.
        Security.ServerKeyType keyType;
        if (keyTypeStr.equalsIgnoreCase("cldb")){
            keyType = Security.ServerKeyType.CldbKey;
        } else if (keyTypeStr.equalsIgnoreCase("server")){
            keyType = Security.ServerKeyType.ServerKey;
        } else {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "invalid encryption key type"));
            return output;
        }
        
        // Now use the MAPR_HOME environment variable to initialize keyfile
        String maprHomeDir = System.getenv("MAPR_HOME");
        String installDir = DEFAULT_INSTALL_LOCATION;
        if ((null != maprHomeDir) && !maprHomeDir.isEmpty())
            installDir = maprHomeDir;
        String cldbKeyLocation = installDir + CLDB_KEY_LOCATION;

        // Set the path to the CLDB Key
        int errorCode = com.galvitor.security.Security.SetKeyFile(Security.ServerKeyType.CldbKey, cldbKeyLocation);
        if (errorCode != 0){
            out.addError(new CommandOutput.OutputHierarchy.OutputError(errorCode,
                    "failed to set CLDB key file to " + cldbKeyLocation));
            return output;
        }

        // Get the CLDB Key
        Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
        if (cldbKey == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                    "failed to get CLDB key"));
            return output;
        }

        // Get the key used for encryption
        Security.Key encryptionKey;
        // Reference comparison works here because ServerKeyType is an enum.
        if (keyType == Security.ServerKeyType.CldbKey){
            // Use the CLDB key
            encryptionKey = cldbKey;
        } else {
            // Use the generic Server key based on the CLDB key
            encryptionKey = com.galvitor.security.Security.GetServerKey(cldbKey, 0);
            if (encryptionKey == null)
            {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                        "Cannot get server key"));
                return output;
            }
        }
        // Get the data to be encrypted (the input data is expected
        // to be Base64 encoded)
        String inputDataStr = getParamTextValue(DATA_PARAM_NAME, 0);
        // getDecoder is the basic Base64 decoder. It throws IllegalArgumentException for
        // characters outside the alphabet, such as the colons in the "ENC:cldb:" prefix, so
        // decrypt needs bare Base64. That exception reaches executeRealCommand and is rewrapped.
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] decodedInputBytes = decoder.decode(inputDataStr);
        byte[] outputByteBuffer = com.galvitor.security.Security.Encrypt(encryptionKey, decodedInputBytes, err);
        // The isEncrypt flag decides which result is kept in outputByteBuffer.
        if(isEncrypt) {
        	outputByteBuffer = com.galvitor.security.Security.Encrypt(encryptionKey, decodedInputBytes, err);
        } else {
        	outputByteBuffer = com.galvitor.security.Security.Decrypt(encryptionKey, decodedInputBytes, err);
        }

        // Handle errors
        if (err.GetValue() != 0)
        {
            // Failure is judged by err's value, not by a null buffer. The same err object has
            // collected any earlier codes from GetKey.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(err.GetValue(),
                    "failed to encrypt data"));
            return output;
        }
        
        
        // Do Base64 encoding
        Base64.Encoder encoder = Base64.getEncoder();
        // The standard encoder with padding turns 3 bytes into 4 characters and 4 bytes into 8
        // characters ending in "==".
        String encodedOutputTextBuffer = encoder.encodeToString(outputByteBuffer);
        
        //Add 'ENC:<keyType>:' to the front of the encoded output
        if(isEncrypt) {
        	// keyTypeStr is used exactly as typed. "-keytype Server" gives a result beginning
        	// "ENC:Server:", while "-keytype cldb" gives "ENC:cldb:".
        	encodedOutputTextBuffer = "ENC" + ":" + keyTypeStr + ":" + encodedOutputTextBuffer;
        }
        
        out.addNode(new CommandOutput.OutputHierarchy.OutputNode(encodedOutputTextBuffer));
        return output;
	}
	
	/**
	 * Closes a stream that may be null and discards any close error, so the write error that led
	 * here is the one reported.
	 */
	private static void closeQuietly(FileOutputStream fout)
	{
		if (fout == null)
			return;
		try
		{
			fout.close();
		}
		catch (IOException e)
		{
		}
	}
	
	private CommandOutput printTicket(){
		return null;
	}
	
	private CommandOutput printKey(){
		return null;
	}
	
}
