/*
 * Implements the "cluster gateway" CLI subcommands, which read, change and inspect the gateway
 * settings each destination cluster uses. The framework calls executeRealCommand, which picks one
 * handler by subcommand name. The get, set, delete and list handlers build a CLDB protobuf request
 * carrying the user's credentials. They send it either to the cluster named by -cluster, after
 * checking that name against the cluster configuration, or to the current cluster, and turn the
 * numeric reply status into output nodes or errors. The resolve handler reads gateway addresses
 * through the file system under a var path, and the local handler finds running gateway service
 * nodes and asks each one over RPC for its host names. Every handler writes into the single
 * OutputHierarchy that executeRealCommand returns.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.common.NodesCommonUtils;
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
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.ClusterConf;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.jni.GatewaySource;
import com.galvitor.fs.jni.IPPort;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.ServiceData;
import com.galvitor.fs.proto.Dbreplicator;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DbGatewayCommands extends CLIBaseClass implements CLIInterface {
  /**
   * Port assumed for a gateway node that reports no port or port 0 in getLocalGatewayInfo; names
   * on this port are printed there without a ":port" suffix.
   */
  private static final int DEFAULT_GATEWAY_PORT = 7660;
  private static final Logger LOG = Logger.getLogger(DbGatewayCommands.class);
  private static final String IPADDRESS_PATTERN =
	  "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	  "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	  "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	  "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
  /**
   * Joins several addresses inside one whitespace-separated gateway entry, as in
   * "h1:7660;h2:7660". The same separator is used when formatting resolve and local output.
   */
  public static final String MULTI_ADDR_SEPARATOR = ";";
  /**
   * Lets an address be written as "name,ip"; isGatewayConfigValid keeps only one side of the comma
   * when it checks the address.
   */
  public static final String HOSTNAME_IP_SEPARATOR = ",";
  /**
   * Splits an address from its port. The local output appends it only for ports other than
   * DEFAULT_GATEWAY_PORT.
   */
  public static final String IP_PORT_SEPARATOR = ":";
  public static final int MAX_PORT_NUMBER = 65535;

  public static final String DST_CLUSTER_PARAM_NAME = "dstcluster";
  public static final String CLUSTER_PARAM_NAME = "cluster";
  public static final String GATEWAYS_PARAM_NAME = "gateways";

  public static final String FORMAT_PARAM_NAME = "format";

  /**
   * Subcommand definitions: -dstcluster, where present, is required and names the cluster whose
   * gateway entry is read or changed. The optional -cluster chooses which cluster's CLDB receives
   * the request, or which var path resolve reads.
   */
  static private final CLICommand getCommand = new CLICommand("get", "usage: cluster gateway get -dstcluster <clustername>",
                                                DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().put(DST_CLUSTER_PARAM_NAME,
		new TextInputParameter(DST_CLUSTER_PARAM_NAME, "cluster name", true, null))
		.put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		                .setShortUsage("cluster gateway get -dstcluster <clustername>");

  static private final CLICommand listCommand = new CLICommand("list", "usage: cluster gateway list",
                                                DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder()
		.put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		                .setShortUsage("cluster gateway list");

  static private final CLICommand setCommand = new CLICommand("set",
                                      "usage: cluster gateway set -dstcluster <clustername> -gateways <gatewayList>",
                     DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().put(DST_CLUSTER_PARAM_NAME,
		new TextInputParameter(DST_CLUSTER_PARAM_NAME, "cluster name", true, null))
		.put(GATEWAYS_PARAM_NAME,
		new TextInputParameter(GATEWAYS_PARAM_NAME, "space-separated list of hostnames", true, null))
		     .put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		            .setShortUsage("cluster gateway set -dstcluster <clustername> -gateways <gatewayList>");


  /**
   * The -format value defaults to "text"; localGateway accepts only "text" and "dns" and rejects
   * anything else with error 22.
   */
  static private final CLICommand localCommand = new CLICommand("local",
                                          "usage: cluster gateway local -format <dns/text>",
                                                 DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().put(FORMAT_PARAM_NAME,
		new TextInputParameter(FORMAT_PARAM_NAME, "dns/text", false, "text"))
                      .put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		                                       .setShortUsage("cluster gateway local -format <dns/text>");


  static private final CLICommand deleteCommand = new CLICommand("delete",
                                       "usage: cluster gateway delete -dstcluster <clustername>", 
                                                  DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().put(DST_CLUSTER_PARAM_NAME,
		new TextInputParameter(DST_CLUSTER_PARAM_NAME, "cluster name", true, null))
		     .put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		                 .setShortUsage("cluster gateway delete -dstcluster <clustername>");

  static private final CLICommand resolveCommand = new CLICommand("resolve",
                                           "usage: cluster gateway resolve -dstcluster <clustername>",
                                                   DbGatewayCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().put(DST_CLUSTER_PARAM_NAME,
		new TextInputParameter(DST_CLUSTER_PARAM_NAME, "cluster name", true, null))
		                                         .put(CLUSTER_PARAM_NAME,
		new TextInputParameter(CLUSTER_PARAM_NAME, "cluster on which command to be run", false, null)).build(), null)
		                      .setShortUsage("cluster gateway resolve -dstcluster <clustername>");




  /**
   * Parent node registered with the CLI. It only prints usage, and its six children all route back
   * to this class, where executeRealCommand tells them apart by name.
   */
  public static final CLICommand gatewayCommands = new CLICommand("gateway", "gateway [get|set|delete|list|local]",
                                  CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
		new CLICommand[] { getCommand, setCommand, deleteCommand, listCommand, resolveCommand, localCommand }).setShortUsage("cluster gateway [get|set|delete|list|resolve|local]");



  public DbGatewayCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }


  /**
   * The output object is attached before validation, so a failed validation still returns a valid,
   * possibly empty, result. Names are matched case-insensitively, and a name matching no
   * subcommand returns the output with nothing added.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    if (!super.validateInput()) {
      return output;
    }

    String cname = cliCommand.getCommandName();
    if (cname.equalsIgnoreCase(getCommand.getCommandName())) {
      getGateway(out);
    } else if (cname.equalsIgnoreCase(setCommand.getCommandName())) {
      setGateway(out);
    } else if (cname.equalsIgnoreCase(deleteCommand.getCommandName())) {
      deleteGateway(out);
    } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
      listGateway(out);
    } else if (cname.equalsIgnoreCase(resolveCommand.getCommandName())) {
      resolveGateway(out);
    } else if (cname.equalsIgnoreCase(localCommand.getCommandName())) {
      localGateway(out);
    }
    return output;
  }


  /**
   * Fetches one destination cluster's gateway config. A null reply becomes error 10009, status 0
   * adds a node with "cluster" and "gatewayConfig", status 2 becomes error 2 "not defined", and
   * any other status becomes error 10003 quoting the status.
   */
  private void getGateway(CommandOutput.OutputHierarchy out)
                                       throws CLIProcessingException {
    String clusterName =
        getParamTextValue(DST_CLUSTER_PARAM_NAME, 0);

    CLDBProto.DBReplGatewayConfigGetRequest.Builder gwBuilder =
        CLDBProto.DBReplGatewayConfigGetRequest.newBuilder();
    gwBuilder.setClusterName(clusterName);
    gwBuilder.setCreds(getUserCredentials());

    byte[] data = null;

    try {
      // With -cluster, the request goes to that cluster's CLDB; without it, the two-argument-less
      // overload targets the current cluster.
      if (isParamPresent(CLUSTER_PARAM_NAME)) {
        String targetClusterName=getParamTextValue(CLUSTER_PARAM_NAME, 0);

        // Make sure the target cluster is known before sending the request to it
        MapRCliUtil.getMapRFileSystem();
        ClusterConf clusterConf = MapRFileSystem.getClusterConf();

        // Rejects an unknown -cluster name before any RPC is made; the IOException is caught below
        // and reported as error 10003 with this message.
        if (clusterConf.getClusterEntryByName(targetClusterName) == null) {
          throw new IOException("Cluster " + targetClusterName + " does not exist");
        }

        data = CLDBRpcCommonUtils.getInstance().sendRequest(targetClusterName,
                                                      MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.DBReplGatewayConfigGetProc.getNumber(),
             gwBuilder.build(),
             CLDBProto.DBReplGatewayConfigGetResponse.class
            );

      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                      MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.DBReplGatewayConfigGetProc.getNumber(),
             gwBuilder.build(),
             CLDBProto.DBReplGatewayConfigGetResponse.class
            );
      }
      
      // A null reply means no response was obtained from the CLDB, so there is nothing to parse.
      if (data == null) {
        out.addError(new OutputError(
                10009,
                "Couldn't connect to the CLDB service"));
        return;
      }

      CLDBProto.DBReplGatewayConfigGetResponse resp;
      resp = CLDBProto.DBReplGatewayConfigGetResponse.parseFrom(data);

      // parse response
      if (resp.getStatus() == 2) {
        out.addError(new OutputError(2,
                "gateway not defined for cluster " + clusterName));
        return;
      } else if (resp.getStatus() == 0) {
        OutputNode gwNode = new OutputNode();
        gwNode.addChild(new OutputNode("cluster", clusterName));
        gwNode.addChild(new OutputNode("gatewayConfig",
                                       resp.getGatewayConfig()));
        out.addNode(gwNode);
      } else {
        out.addError(new OutputError(10003,
                "Getting gateway config failed with error " +
                         resp.getStatus()));
        return;
      }
    } catch (InvalidProtocolBufferException e) {
      // Only a reply that cannot be parsed escapes as an exception to the caller; a throw from
      // this catch clause is not caught by the sibling clauses below.
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (CLIProcessingException e) {
      out.addError(new OutputError(10003, e.getMessage()));
      return;
    } catch(IOException e) {
      out.addError(new OutputError(10003, e.getMessage()));
      return;
    } catch (Exception e) {
      // Anything else is reported as error 10003 and also logged, so the command still returns
      // normally.
      out.addError(new OutputError(10003, e.getMessage()));
      LOG.error("Exception during gateway get " + e);
      return;
    }
  }

  /**
   * Lists gateway configs page by page. Each reply may carry a cookie, which becomes the start
   * cluster name of the next request, and the loop repeats while one is returned. Nodes from every
   * page accumulate in out. The empty-list check runs on each page, so a page with zero configs
   * adds error 2 and stops the loop while keeping nodes already added.
   */
  private void listGateway(CommandOutput.OutputHierarchy out)
                                                     throws CLIProcessingException {
    String startClusterName = null;
    boolean hasMore = false;
    CLDBProto.DBReplGatewayConfigListRequest.Builder gwBuilder;
    do {
      // A fresh builder for each page means the start name is set only from the second request on;
      // the first request carries no start name.
      gwBuilder = CLDBProto.DBReplGatewayConfigListRequest.newBuilder();
      gwBuilder.setCreds(getUserCredentials());
      if (startClusterName != null) {
        gwBuilder.setStartClusterName(startClusterName);
      }
      byte[] data = null;

      try {
          // The -cluster check and cluster lookup are repeated for every page, so each page goes
          // to the same CLDB as the first.
          if (isParamPresent(CLUSTER_PARAM_NAME)) {
            String targetClusterName=getParamTextValue(CLUSTER_PARAM_NAME, 0);

            // Make sure the target cluster is known before sending the request to it
            MapRCliUtil.getMapRFileSystem();
            ClusterConf clusterConf = MapRFileSystem.getClusterConf();

            if (clusterConf.getClusterEntryByName(targetClusterName) == null) {
              throw new IOException("Cluster " + targetClusterName + " does not exist");
            }

            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                          targetClusterName,
                                                          MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProg.DBReplGatewayConfigListProc.getNumber(),
                 gwBuilder.build(),
                 CLDBProto.DBReplGatewayConfigListResponse.class
                );

          } else {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                          MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProg.DBReplGatewayConfigListProc.getNumber(),
                 gwBuilder.build(),
                 CLDBProto.DBReplGatewayConfigListResponse.class
                );
          }
        
          if (data == null) {
            out.addError(new OutputError(
                    10009,
                    "Couldn't connect to the CLDB service"));
            return;
          }

        CLDBProto.DBReplGatewayConfigListResponse resp;
        resp = CLDBProto.DBReplGatewayConfigListResponse.parseFrom(data);
  
        if (resp.getStatus() == 0) {
          if (resp.getGatewayConfigsCount() == 0) {
            out.addError(new OutputError(2, "No gateways configured"));
            return;
          }
          // One output node per config, each holding the cluster name and its gateway config
          // string.
          for (int i = 0; i <resp.getGatewayConfigsCount(); i++) {
            OutputNode gwNode = new OutputNode();
            gwNode.addChild(new OutputNode("cluster",
                            resp.getGatewayConfigs(i).getClusterName()));
            gwNode.addChild(new OutputNode("gatewayConfig",
                            resp.getGatewayConfigs(i).getGatewayConfig()));
            out.addNode(gwNode);
          }
          // No cookie ends pagination after this page; otherwise the cookie value is stored so the
          // next iteration resumes from it.
          if (!resp.hasCookie() || resp.getCookie() == null) {
            hasMore = false;
          } else {
            startClusterName = resp.getCookie();
            hasMore = true;
          }
        } else {
          // A non-zero status on any page stops the listing with error 10003, keeping nodes from
          // earlier pages.
          out.addError(new OutputError(10003,
                  "Listing gateway configs failed with error " +
                  resp.getStatus()));
          return;
        }
      } catch (InvalidProtocolBufferException e) {
        throw new CLIProcessingException("InvalidProtocolBufferException " + e);
      } catch (CLIProcessingException e) {
        out.addError(new OutputError(10003, e.getMessage()));
        return;
      } catch (IOException e) {
        out.addError(new OutputError(10003, e.getMessage()));
        return;
      } catch (Exception e) {
        out.addError(new OutputError(10003, e.getMessage()));
        LOG.error("Exception during gateway list " + e);
        return;
      }
    } while(hasMore);
  }

 // Resolves the gateway addresses for the destination cluster, looked up
 // through the var path of the target cluster (or the local one).
 private void resolveGateway(CommandOutput.OutputHierarchy out)
                                   throws CLIProcessingException {
    // Declared final because the anonymous FileclientRun subclass below reads it.
    final String dstCluster = getParamTextValue(DST_CLUSTER_PARAM_NAME,0);
 
   try { 
    // Nothing is called on this object after construction, so the body of runAsProxyUser is run
    // from within FileclientRun, which receives the user's login id. Its IOException and
    // CLIProcessingException surface in the catch blocks at the end of this method.
    new FileclientRun(getUserLoginId()) {
      public void runAsProxyUser() throws IOException, CLIProcessingException {
        GatewaySource sourceObj  = new GatewaySource();
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        String varFilePath = null;

        // A -cluster naming a different cluster than the current one reads that cluster's var
        // directory, for example current "c1" with -cluster c2 gives "/mapr/c2/var". A missing
        // -cluster, or one naming the current cluster, reads "/var".
        if(isParamPresent(CLUSTER_PARAM_NAME)
            && !CLDBRpcCommonUtils.getInstance().getCurrentClusterName()
		.equals(getParamTextValue(CLUSTER_PARAM_NAME, 0))) {
            varFilePath = new String("/mapr/" + getParamTextValue(CLUSTER_PARAM_NAME, 0) + "/var");
          } else {
            varFilePath = new String("/var");
          }
        // Besides returning the address groups, this call fills sourceObj.source, which is printed
        // below as the "Source" value.
        IPPort[] ipPorts = mfs.getGatewayIps(varFilePath, dstCluster, true, sourceObj);
        StringBuffer sb = new StringBuffer();
        // Output shape: groups are separated by a space and the addresses inside a group by ";",
        // giving "a;b c" for one group with two IPs followed by one with one IP. Each delimiter
        // starts empty so nothing precedes the first item.
        String delimiter1 = "";

        for (IPPort ipPort : ipPorts) {
          int port = ipPort.port;
          String delimiter2 = "";

          sb.append(delimiter1);
          List<IpAddr> ipAddrList = new ArrayList<IpAddr>();
          // Every raw IP in the group is paired with the group's single port.
          for (byte[] ip : ipPort.ips) {
            IpAddr ipAddr = new IpAddr(ip);
            ipAddrList.add(ipAddr);
          }

          for (IpAddr host : ipAddrList) {
            SocketAddr sockAddr = new SocketAddr(host, port);
            sb.append(delimiter2);
            sb.append(sockAddr.toString());
            delimiter2 = MULTI_ADDR_SEPARATOR;
          }
          delimiter1 = " ";
        }
          
        OutputNode gwSourceNode = new OutputNode();
        gwSourceNode.addChild(new OutputNode("GatewayHosts", sb.toString()));
        gwSourceNode.addChild(new OutputNode("Source",
					mfs.GatewaySourceToString(sourceObj.source)));
        out.addNode(gwSourceNode);
      }
    };
   } catch (CLIProcessingException e) {
     out.addError(new OutputError(10003, e.getMessage()));
   } catch(IOException e) {
     out.addError(new OutputError(10003, e.getMessage()));
   } catch (Exception e) {
     out.addError(new OutputError(10003, e.getMessage()));
     LOG.error("Exception during gateway resolve " + e);
   }
 }

   /**
    * Checks gateway text before it is sent. It splits on runs of whitespace, then on ";", and
    * examines each address. With a ":" it requires a non-empty host and a port that parses as an
    * integer from 0 to 65535. Addresses containing a letter are taken as hostnames and skip the IP
    * check; the rest must match IPADDRESS_PATTERN. Problems are described in error, except an
    * empty address, which returns false with no message. Leading whitespace yields an empty first
    * token and so returns false.
    */
   private boolean isGatewayConfigValid(String config, StringBuilder error) {
     String[] tokens = config.split("[\\s]+");
     //Split on space/multiple spaces
     Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
 
     for (int i = 0; i < tokens.length; i++) {
       //Each token can have multiple entries like host:port;host:port
       //within a gateways entry
       String[] gArray = tokens[i].split(MULTI_ADDR_SEPARATOR);
       for(String token: gArray) {
         token = token.trim();
         // Catches empty addresses such as "h1;;h2" or a trailing ";"; no message is added to
         // error in this case.
         if(token.isEmpty()) {
 	  return false;
         }
         String addr = null;
         if(!token.contains(IP_PORT_SEPARATOR)) {
 	  addr = token;
         } else {
           String arr[] = token.split(IP_PORT_SEPARATOR);
           // "host:" splits into a single element, so the length check catches it; ":80" gives an
           // empty host and is caught by the next condition.
           if(arr.length < 2 || arr[0].isEmpty() || arr[1].isEmpty()) {
             error.append("Empty host/port");
             return false;
           }
           addr = arr[0];
           int index = addr.indexOf(HOSTNAME_IP_SEPARATOR.charAt(0));
           if(index != -1) {
 	    if(index < (addr.length() - 1)) {
               addr = addr.substring(index + 1);
 	    } else {
               addr = addr.substring(0, index);
 	    }
           }
           int port;
           try {
             // A non-numeric port such as "80x" is reported with its original text; an in-range
             // number continues to the host checks.
             port = Integer.parseInt(arr[1]);
           } catch (NumberFormatException e) {
             error.append("Invalid port: " + arr[1]);
             return false;
           }
           if(port < 0 || port > MAX_PORT_NUMBER) {
 	    error.append("Invalid port: " + port);
            return false;
 	  }
         }
 
         //If string has at least 1 alphabet, we'll assume its a non-ip
         if (addr.matches(".*[a-zA-Z]+.*")) { 
 	  continue;
         }
 
         //Check ip-pattern for the host
         Matcher matcher = pattern.matcher(addr);
         if (!matcher.matches()) {
           error.append("Invalid ipaddress " + addr);
           return false;
         }
       }
     }
     return true;
   }
 
   /**
    * Validates the gateway text, rejects duplicate whitespace-separated entries, then sends the
    * whole original text as the new config. Duplicates are exact string matches, so "h1" and
    * "h1:7660" count as different entries. Status 0 succeeds with no output node, status 1 becomes
    * a permission error with code 1, and any other status becomes error 10003.
    */
   private void setGateway(CommandOutput.OutputHierarchy out)
                                     throws CLIProcessingException {
     String clusterName = getParamTextValue(DST_CLUSTER_PARAM_NAME,0);
     String confTxt = getParamTextValue(GATEWAYS_PARAM_NAME,0);
     StringBuilder error = new StringBuilder("");
     // Validation runs first, so malformed text is rejected before the duplicate check and before
     // any RPC.
     if (!isGatewayConfigValid(confTxt,error)) {
       out.addError(new OutputError(
                10003, "Incorrect gateway config provided: " + error));
       return;
     }
 
     List<String> hostEntries = new ArrayList<String>();
     for (String hostEntry : confTxt.split("[\\s]+")) {
       if(hostEntries.contains(hostEntry)) {
         out.addError(new OutputError(10003, "Duplicate host entry " +
                      hostEntry + " found!"));
         return;
       }
       hostEntries.add(hostEntry);
     }
     CLDBProto.DBReplGatewayConfigSetRequest.Builder gwBuilder =
                            CLDBProto.DBReplGatewayConfigSetRequest.newBuilder();
     gwBuilder.setClusterName(clusterName);
     gwBuilder.setGatewayConfig(confTxt);
     gwBuilder.setCreds(getUserCredentials());
 
     byte[] data = null;
 
     try {
       // Routing, the unknown-cluster check and the null-reply handling follow the same steps as
       // getGateway.
       if (isParamPresent(CLUSTER_PARAM_NAME)) {
         String targetClusterName = getParamTextValue(CLUSTER_PARAM_NAME, 0);

         // Make sure the target cluster is known before sending the request to it
         MapRCliUtil.getMapRFileSystem();
         ClusterConf clusterConf = MapRFileSystem.getClusterConf();

         if (clusterConf.getClusterEntryByName(targetClusterName) == null) {
           throw new IOException("Cluster " + targetClusterName + " does not exist");
         }

         data = CLDBRpcCommonUtils.getInstance().sendRequest(targetClusterName,
                                                     MapRProgramId.CldbProgramId.getNumber(),
             CLDBProg.DBReplGatewayConfigSetProc.getNumber(),
            gwBuilder.build(),
            CLDBProto.DBReplGatewayConfigSetResponse.class
           );

       } else {
         data  = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                      MapRProgramId.CldbProgramId.getNumber(),
             CLDBProg.DBReplGatewayConfigSetProc.getNumber(),
            gwBuilder.build(),
            CLDBProto.DBReplGatewayConfigSetResponse.class
           );
       }
       if (data == null) {
          out.addError(new OutputError(
                  10009,
                  "Couldn't connect to the CLDB service"));
          return;
       }
 
       CLDBProto.DBReplGatewayConfigSetResponse resp;
       resp = CLDBProto.DBReplGatewayConfigSetResponse.parseFrom(data);
 
       // parse response
       if (resp.getStatus() == 1) {
         out.addError(new OutputError(1,
           Errno.toString(Errno.EPERM) + " : User not authorized on the cluster")); 
         return;
       } else if (resp.getStatus() == 0) { 
         return;
       } else {
         out.addError(new OutputError(10003,
                  "Setting gateway config failed with error " + resp.getStatus()));
         return;
       }
     } catch (InvalidProtocolBufferException e) {
         throw new CLIProcessingException("InvalidProtocolBufferException " + e);
     } catch (CLIProcessingException e) {
       out.addError(new OutputError(10003, e.getMessage()));
       return;
     } catch(IOException e) {
       out.addError(new OutputError(10003, e.getMessage()));
       return;
     } catch (Exception e) {
       out.addError(new OutputError(10003, e.getMessage()));
       LOG.error("Exception during gateway get " + e);
       return;
     }
   }

  /**
   * Removes one destination cluster's gateway config. Status 0 succeeds silently, 1 becomes a
   * permission error, 2 means no config existed, and any other status becomes error 10003.
   * Transport and parse failures are handled as in getGateway.
   */
  private void deleteGateway(CommandOutput.OutputHierarchy out)
                                     throws CLIProcessingException {
    String clusterName = getParamTextValue(DST_CLUSTER_PARAM_NAME,0);
    CLDBProto.DBReplGatewayConfigDeleteRequest.Builder gwBuilder =
        CLDBProto.DBReplGatewayConfigDeleteRequest.newBuilder();
    gwBuilder.setClusterName(clusterName);
    gwBuilder.setCreds(getUserCredentials());

    byte[] data = null;

    try {

      if (isParamPresent(CLUSTER_PARAM_NAME)) {
          String targetClusterName=getParamTextValue(CLUSTER_PARAM_NAME, 0);

          // Make sure the target cluster is known before sending the request to it
          MapRCliUtil.getMapRFileSystem();
          ClusterConf clusterConf = MapRFileSystem.getClusterConf();

          if (clusterConf.getClusterEntryByName(targetClusterName) == null) {
            throw new IOException("Cluster " + targetClusterName + " does not exist");
          }

          data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                      targetClusterName,
                                                      MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.DBReplGatewayConfigDeleteProc.getNumber(),
               gwBuilder.build(),
               CLDBProto.DBReplGatewayConfigDeleteResponse.class
              );
      } else {
          data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                                      MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.DBReplGatewayConfigDeleteProc.getNumber(),
               gwBuilder.build(),
               CLDBProto.DBReplGatewayConfigDeleteResponse.class
              );
      }

      if (data == null) {
        out.addError(new OutputError(
                10009,
                "Couldn't connect to the CLDB service"));
        return;
      }

      CLDBProto.DBReplGatewayConfigDeleteResponse resp;
      resp = CLDBProto.DBReplGatewayConfigDeleteResponse.parseFrom(data);
 
      // parse response
      if (resp.getStatus() == 1) {
        out.addError(new OutputError(1,
          Errno.toString(Errno.EPERM) + " : User not authorized on the cluster")); 
        return;
      } else if (resp.getStatus() == 2) {
        out.addError(new OutputError(2,
                "gateway not defined for cluster " + clusterName));
        return;
      } else if (resp.getStatus() == 0) {
        return;
      } else {
        out.addError(new OutputError(10003,
                       "Deleting gateway config failed with error " + resp.getStatus()));
        return;
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (CLIProcessingException e) {
      out.addError(new OutputError(10003, e.getMessage()));
      return;
    } catch(IOException e) {
      out.addError(new OutputError(10003, e.getMessage()));
      return;
    } catch (Exception e) {
      out.addError(new OutputError(10003, e.getMessage()));
      LOG.error("Exception during gateway delete " + e);
      return;
    }
  }


  /**
   * Every CLIProcessingException raised here or in getLocalGatewayInfo, including a bad -format
   * value, an unknown cluster and security failures, is reported as error 22 instead of being
   * thrown.
   */
  private void localGateway(CommandOutput.OutputHierarchy out)
                                    throws CLIProcessingException {
    String clusterName = null;
    String format = getParamTextValue(FORMAT_PARAM_NAME, 0);
    try {
      if (!format.equals("text") && !format.equals("dns")) {
        throw new CLIProcessingException("Invalid format, supported: text/dns");
      }
      // Without -cluster, the current cluster's name is used both to look up its connect string
      // and to bind the RPCs.
      if (isParamPresent(CLUSTER_PARAM_NAME)) {
        clusterName = getParamTextValue(CLUSTER_PARAM_NAME, 0);
      } else {
        clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      }
      getLocalGatewayInfo(clusterName, format, out);
    } catch (CLIProcessingException e) {
      out.addError(new OutputError(22, e.getMessage()));
    }
  }


  /**
   * Builds the host-name list of the cluster's running gateways. It gets a connect string for the
   * cluster, reads the "gateway" service data per node, and for each running node with a host
   * binds an RPC to that node and asks for its host names. Names from one node are joined by ";",
   * and nodes are separated by a space. Any per-node failure adds an error and returns at once, so
   * no gatewayinfo node is added. Otherwise a single node is added, holding plain text or a DNS
   * TXT record.
   */
  private void getLocalGatewayInfo(String clusterName, String format,
                                   OutputHierarchy out)
                                   throws CLIProcessingException {
    String zkConnectString = MapRCliUtil.getZkConnect(clusterName);
    // A null connect string means the cluster name is not known, reported as an invalid cluster.
    if (zkConnectString == null) {
      throw new CLIProcessingException("Invalid cluster provided: "
                                   + clusterName);
    }
    Map<String, ServiceData> gatewayServiceData =
        NodesCommonUtils.getServiceNodeData(zkConnectString, "gateway",
                                            clusterName);
    if (gatewayServiceData == null) {
      throw new CLIProcessingException("Gateway service not found on cluster: "
                                   + clusterName);
    }
    // The entry keyed "master" is dropped before iterating, so it never contributes names to the
    // result.
    gatewayServiceData.remove("master");
    StringBuffer sb = new StringBuffer();
    String delimiter = "";
    for (ServiceData nodeServiceData : gatewayServiceData.values()) {
      // Nodes not marked running, or without a host, add no names but still pass through the
      // delimiter update at the end of the loop.
      if (nodeServiceData.hasIsRunning() && nodeServiceData.getIsRunning()) {
        String host = null;
        int port = 0;
        if (nodeServiceData.hasHost()) {
          host = nodeServiceData.getHost();
        }
        if (nodeServiceData.hasPort()) {
          port = Integer.valueOf(nodeServiceData.getPort());
        }
        if (host != null) {
          // A missing port stays 0 and a reported 0 also falls back here, so both use
          // DEFAULT_GATEWAY_PORT.
          if (port == 0) {
            port = DEFAULT_GATEWAY_PORT;
          }
          // The host string must resolve to an IPAddress and then convert to an IpAddr, because
          // the RPC binding below takes the raw address bytes.
          IPAddress hostIP = MapRCliUtil.buildIPAddressFromString(host);
          if(hostIP == null) {
            LOG.error("Cannot find valid hostname to IPAddress mapping" +
                      " in file/dns for host " + host);
            out.addError(new OutputError(22,
                  "Cannot get valid IP address out of hostname: " + host));
            return;
          }
          IpAddr ipAddr = MapRCliUtil.buildIpAddrFromIPAddress(hostIP);
          if(ipAddr == null) {
            LOG.error("Could not convert IPAddress to IpAddr Class, for hostname:"
                      + host);
            out.addError(new OutputError(22, "Could not convert IPAddress" +
                " to IpAddr Class, for hostname:" + host));
            return;
          }

          // The binding ties the node's address and port to this cluster name and the server key
          // type, and is used for the one GetHostNames call below.
          long gwbinding = Rpc.createBindingFor(
                                    ipAddr.toByteArray(),
                                    port,
                                    clusterName,
                                    Security.ServerKeyType.ServerKey.getNumber());
          Dbreplicator.GetHostNamesRequest req =
              Dbreplicator.GetHostNamesRequest
                                                .newBuilder()
                                                .setCreds(getUserCredentials())
                                                .build();
          try {
            byte[] replyData = Rpc.sendRequest(
                    gwbinding,
                    MapRProgramId.DBReplicatorServerProgramId.getNumber(),
                    Dbreplicator.DBReplicatorProg.GetHostNamesProc.getNumber(),
                    req);

            // A null reply is reported as error 10009 and ends the whole method, discarding names
            // already collected from other nodes.
            if (replyData == null) {
              LOG.error("Got null reply from RPC");
              out.addError(new OutputError(10009,
                                      "gethostnames rpc failed"));
              return;
            }
            Dbreplicator.GetHostNamesResponse resp = Dbreplicator
                              .GetHostNamesResponse.parseFrom(replyData);
            OutputNode hostNamesNode = new OutputNode();
            // A non-zero status is reported with that status as the error code and its Errno text.
            if (resp.getStatus() != 0) {
              out.addError(new OutputError(resp.getStatus(), "GetHostNames failed, "
                                           + "Error : " + Errno.toString(resp.getStatus())));
              return;
            }
            for (String name : resp.getNamesList()) {
              sb.append(delimiter);
              sb.append(name);
              // Only a non-default port is shown, e.g. port 7661 gives "gw1:7661", while port 7660
              // gives just "gw1".
              if (port != DEFAULT_GATEWAY_PORT) {
                sb.append(IP_PORT_SEPARATOR + port);
              }
              delimiter = MULTI_ADDR_SEPARATOR;
            }
          } catch(MaprSecurityException e) {
              // Security failures are wrapped and rethrown, so localGateway reports them as error
              // 22; every other exception is logged and reported as 10009.
              throw new CLIProcessingException("MaprSecurityException Exception", e);
          } catch (Exception e) {
            LOG.error("Exception processing getHostNames command", e);
            out.addError(new OutputError(10009,
                                      "db rpc failed"));
            return;
          }
        }
      }
      // Runs after every node, including skipped ones. Once any name has been appended, the next
      // name appended starts with a space.
      delimiter = sb.length() > 0 ? " " : "";
    }

    StringBuffer outsb = null;
    // For example, cluster "c1" with names "gw1;gw2" gives a blank line, "; TXT Record addresses",
    // then gateway.c1 IN TXT "gw1;gw2". The text format outputs the bare name list.
    if (format.equals("dns")) {
      outsb = new StringBuffer("\n; TXT Record addresses\n");
      outsb.append("gateway." + clusterName + " IN TXT \"");
      outsb.append(sb);
      outsb.append("\"");
      out.addNode(new OutputNode("gatewaydnsinfo", outsb.toString()));
    } else {
      out.addNode(new OutputNode("gatewayinfo", sb.toString()));
    }
  }
}
