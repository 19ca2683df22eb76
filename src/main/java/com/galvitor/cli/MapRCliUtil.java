/*
 * Static helpers for a command-line layer. They convert between text and protocol messages (fids,
 * IP addresses, quota sizes, erasure-coding schemes), send RPCs to the CLDB, resolve local host
 * names, and build a MapRFileSystem for parent-directory checks. They also find JobTracker and
 * ResourceManager clients through service master data. The blocking lookups share one fixed thread
 * pool and return null when they pass a millisecond timeout. The YarnClient is cached across calls
 * under a lock. The node's host name is read once, at class load, from a file under the install
 * directory.
 */
package com.galvitor.cli;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.util.LDAPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.HAUtil;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.log4j.Logger;

public class MapRCliUtil {

    /**
     * Shared by getJobClient, getYarnClient and both asyncInvoke overloads. Each call submits one
     * callable, so at most ten lookups run together and later ones wait in the queue. invokeAny's
     * timeout covers that waiting time too.
     */
    private static ExecutorService es = Executors.newFixedThreadPool(10);

    /**
     * Timeout in milliseconds (6000, so six seconds) for getJobClient, getYarnClient and the
     * two-argument asyncInvoke.
     */
    public final static int JTTimeout = 6000;
    /**
     * Key read by fetchEmail: the value "ldap" (any case) selects an LDAP lookup of the address.
     */
    public static final String ParamEntityQuerySource = "mapr.entityquerysource";
    /**
     * Key read by fetchEmail when the query source is not LDAP: the domain is appended after "@"
     * to the user name.
     */
    public static final String ParamDomainName = "mapr.domainname";
    public static final int  CLDB_DEFAULT_PORT = 7222;
    public static final String CLUSTER_NAME_PARAM = "cluster";

    /**
     * Filled during static initialization by getHostname() and used by isLocalAddr; it is null
     * when the hostname file is missing or blank. It is assigned before LOG, so getHostname() must
     * not log.
     */
    private static String systemhostname = MapRCliUtil.getHostname();

    final private static Logger LOG  = Logger.getLogger(MapRCliUtil.class);

    /**
     * Cached client from getYarnClient. It is written only inside blocks synchronized on
     * yarnClientLock, and it is reset to null whenever no running ResourceManager master is
     * reported.
     */
    private static YarnClient yarnClient = null;
    private static final Object yarnClientLock = new Object();

    /**
     * Cluster-qualified paths have the form "/mapr/<cluster>/...". The parent-directory helpers
     * build them, and extractClusterNameFromFullyQualifiedPath parses them.
     */
    public static final String MAPR_PATH_PREFIX = "/mapr/";

    /*
     * Gets the email for the specified user
     * prop: Properties for mapr.conf
     * user: user for the email that is being fetched
     * isGroup: user is a group instead of a user
     */
    public static String fetchEmail(Properties prop, String user, boolean isGroup) {
        String email = null;
        String querysource = prop.getProperty(ParamEntityQuerySource);
        if((querysource != null) && (querysource.equalsIgnoreCase("ldap"))) {
            try {
                email = LDAPUtil.getEmailAddress(prop, user, isGroup);
            }catch(IOException e) {
                return null;
            }
            if((email == null) || email.isEmpty()) {
                return null;
            }
        } else {
            String domainname = prop.getProperty(ParamDomainName);
            if((domainname != null) && (!domainname.isEmpty())) {
                email = user + "@" + domainname;
            } else {
                return null;
            }
        }
        return email;
    }

    /**
     * Sends a CLDBConfigRequest with load=true and the given credentials, to the named cluster or,
     * when cluster is null or empty, to the default one. The result is -1 for no reply or any
     * non-security exception, which is logged. A nonzero CLDB status is returned unchanged and
     * copies nothing. The result is 0 after every returned key/value pair is copied into
     * CLDBProperties, overwriting keys that are already there. Only MaprSecurityException escapes,
     * wrapped in CLIProcessingException.
     */
    public static int fetchCLDBParams(String cluster, Properties CLDBProperties, Security.CredentialsMsg creds)
            throws CLIProcessingException {
        byte[] replyData;
        try {
            CLDBProto.CLDBConfigRequest req = CLDBProto.CLDBConfigRequest.newBuilder().setLoad(true).setCreds(creds).build();
            if(cluster != null && !cluster.isEmpty()) {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.CLDBConfigProc.getNumber(), req, CLDBProto.CLDBConfigResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.CLDBConfigProc.getNumber(), req, CLDBProto.CLDBConfigResponse.class);
            }
            if (replyData == null) {
                return -1;
            } else {
                CLDBProto.CLDBConfigResponse resp = CLDBProto.CLDBConfigResponse.parseFrom(replyData);
                int status = resp.getStatus();
                if(status != 0) {
                    return status;
                }
                for(CLDBProto.CLDBConfigParams.CLDBConfigParam param : resp.getParams().getParamsList()) {
                    CLDBProperties.setProperty(param.getKeys(), param.getValues());
                }
                return 0;
            }
        }
        catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Parses "cid.cinum.uniq", the form getFidAsString produces: "2049.32.7" gives cid 2049, cinum
     * 32 and uniq 7. Any count of parts other than three gives null. A part that is not an int
     * throws NumberFormatException.
     */
    public static Common.FidMsg stringToFid(String s) {
        String[] temp = s.split("\\.");
        if(temp.length != 3) {
            return null;
        }
        int cid = Integer.parseInt(temp[0]);
        int cinum = Integer.parseInt(temp[1]);
        int uniq = Integer.parseInt(temp[2]);
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(cinum).setUniq(uniq).build();
    }

    /**
     * Converts quota text to megabytes, ignoring case. M/MB or no suffix multiplies by 1, G/GB by
     * 1024, T/TB by 1024*1024, and P/PB by 1024*1024*1024. The two-letter suffixes are still
     * reached because "10MB" does not end with "M". Example: "1.5g" becomes "1.5" with mf 1024,
     * giving 1536. "2TB" gives 2097152. Signs, spaces, or a lone "." leave val at -1.
     */
    public static long quotaStringToMB(String quota) {
        long val = -1;
        int mf = 1;
        quota = quota.toUpperCase();
        if(quota.endsWith("M")) {
            quota = quota.substring(0, quota.length() - 1);
        } else if(quota.endsWith("MB")) {
            quota = quota.substring(0, quota.length() - 2);
        } else if(quota.endsWith("G")) {
            quota = quota.substring(0, quota.length() - 1);
            mf = 1024;
        } else if(quota.endsWith("GB")) {
            quota = quota.substring(0, quota.length() - 2);
            mf = 1024;
        } else if(quota.endsWith("T")) {
            quota = quota.substring(0, quota.length() - 1);
            mf = 1024 * 1024;
        } else if(quota.endsWith("TB")) {
            quota = quota.substring(0, quota.length() - 2);
            mf = 1024 * 1024;
        } else if(quota.endsWith("P")) {
            quota = quota.substring(0, quota.length() - 1);
            mf = 1024 * 1024 * 1024;
        } else if(quota.endsWith("PB")) {
            quota = quota.substring(0, quota.length() - 2);
            mf = 1024 * 1024 * 1024;
        }
        // Whole numbers use long arithmetic. Decimals such as ".5" or "3." go through double, and
        // the cast truncates any fractional megabyte.
        if(quota.matches("[0-9]+")) {
            val = mf * Long.valueOf(quota);
        } else if((quota.matches("[0-9]*\\.[0-9]*")) && (!quota.equals("."))) {
            val = (long) (mf * Double.valueOf(quota));
        }
        return val;
    }

    /**
     * An IPv4 address is packed into the integer host field, and any other valid address goes into
     * the hostIpAddr message. buildIpAddrFromIPAddress reads the two fields back in the same
     * priority. An invalid string is logged and gives null.
     */
    public static Common.IPAddress buildIPAddressFromString(String ipstr) {
        CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr(ipstr);
        Common.IPAddress.Builder ipAddressBuilder = Common.IPAddress.newBuilder();
        if (ipAddr.isValid()) {
            if (ipAddr.hasIpv4()) {
                ipAddressBuilder.setHost(ipAddr.toInt());
            } else {
                ipAddressBuilder.setHostIpAddr(ipAddr.toIpAddrMsg());
            }
            return ipAddressBuilder.build();
        }
        LOG.error(ipAddr.toString() + " does not have valid IP version");
        return null;
    }

    public static CLDBRpcCommonUtils.IpAddr buildIpAddrFromIPAddress(Common.IPAddress ipAddress) {
        CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
        // The integer host field is checked first, so a message that sets both fields is read as
        // its host value.
        if (ipAddress.hasHost()) {
            ipAddr.copyFrom(ipAddress.getHost());
        } else if (ipAddress.hasHostIpAddr()) {
            ipAddr.copyFrom(ipAddress.getHostIpAddr());
        } else {
            LOG.error("Could not convert IPAddress to IpAddr");
            return null;
        }
        return ipAddr;
    }

    /**
     * Collects every address the resolver returns for the name. An unknown host is logged and
     * gives an empty list, never null.
     */
    public static List<CLDBRpcCommonUtils.IpAddr> getHostIps(String hostname) {
        List<CLDBRpcCommonUtils.IpAddr> ips = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
        try {
            for(InetAddress addr : InetAddress.getAllByName(hostname)) {
                ips.add(new CLDBRpcCommonUtils.IpAddr(addr));
            }
        } catch(UnknownHostException ex) {
            LOG.error("Failed get ip from hostname " + hostname + " " + ex.getMessage());
        }
        return ips;
    }

    public static boolean validateEmail(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        for(String testEmail : email.split(" ") ) {
            Matcher m = p.matcher(testEmail);
            if(!m.matches())
                return false;
        }
        return true;
    }

    /**
     * Uses only the first listed address. An empty list raises IndexOutOfBoundsException, which
     * the catch turns into null, as it does with any other exception.
     */
    public static String getHostname(CLDBProto.FileServerInfo fs) {
        try {
            Common.IPAddress ip = fs.getAddressList().get(0);
            if(ip == null) {
                return null;
            } else {
                return ip.getHostname();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the trimmed first line of "<install dir>/hostname". It returns null if the file
     * cannot be opened or read, or if that line is empty or only whitespace. The reader is closed
     * in finally on every path.
     */
    public static String getHostname() {
        String hostnameFile = MapRCliUtil.getMapRInstallDir() + "/hostname";
        FileReader fr = null;
        try {
            fr = new FileReader(hostnameFile);
            if (fr == null) {
                return null;
            }
            BufferedReader b = new BufferedReader(fr);
            String strLine = b.readLine();
            if (strLine == null || strLine.isEmpty()) {
                return null;
            }
            strLine=strLine.trim();
            if (strLine.isEmpty()) {
                return null;
            }
            return strLine;
        } catch (Exception e) {
            return null;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // returns true if host is bound to this local address
    // -- either an ip address, or name.
    public static boolean isLocalAddr(String host) {
        // Checks go from cheap to costly: the literal loopback address, the name from the hostname
        // file, the JVM's local host name, and then a pairwise comparison of every resolved
        // address of host against every address of the local name. A lookup failure gives false. A
        // null host throws, because the first comparison is outside the try.
        if (host.equalsIgnoreCase("127.0.0.1"))
        {
            return true;
        }
        if (systemhostname != null) {
            if (host.equalsIgnoreCase(systemhostname))
            {
                return true;
            }
        }
        String localhostname;
        try {
            localhostname = InetAddress.getLocalHost().getHostName();
            if (host.equalsIgnoreCase(localhostname))
            {
                return true;
            }

            // exhaustive search, see if addrs match
            InetAddress[] localaddrs = InetAddress.getAllByName(localhostname);
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                for (InetAddress localaddr : localaddrs) {
                    if (addr.equals(localaddr)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lookup order is the mapr.home.dir system property, then the MAPR_HOME environment variable,
     * then a fixed default. Only null falls through, so an empty setting is returned as is.
     */
    public static String getMapRInstallDir() {
        String maprInstallDir = System.getProperty("mapr.home.dir");
        if (maprInstallDir == null) {
            maprInstallDir = System.getenv("MAPR_HOME");
            if (maprInstallDir == null) {
                maprInstallDir = "/opt/mapr";
            }
        }
        return maprInstallDir;
    }

    public static MapRFileSystem getMapRFileSystem()
            throws CLIProcessingException {
        return getMapRFileSystem(null);
    }

    public static MapRFileSystem getMapRFileSystem(String uname)
            throws CLIProcessingException {
        Configuration c = new Configuration();
        c.set("fs.defaultFS", "maprfs:///");
        c.set("fs.mapr.disable.namecache", "true");
        try {
            MapRFileSystem fs = new MapRFileSystem(uname);
            URI uri = new URI(c.get("fs.defaultFS"));
            fs.initialize(uri, c);
            fs.forceLocalResolution(uri);
            return fs;
        } catch (Exception  e) {
            throw new CLIProcessingException("Failed to initialize MapRFileSystem " + e);
        }
    }

    public static boolean parentDirExists(MapRFileSystem fs, String clusterName, String path)
            throws CLIProcessingException {
        /* special case: path is the root directory */
        if (path.equalsIgnoreCase("/")) return true;

        /* if not an absolute path, or the parent returned is null, just return false */
        if (!path.startsWith("/")) return false;

        /* File.getParent is thoughtful and smart about the last '/' */
        String parent = new File(path).getParent();
        if (parent == null) return false;

        // Example: path "/a/b/c" with cluster "c1" checks "/mapr/c1/a/b". Path "/a" has parent
        // "/", so it checks "/mapr/c1/". Any exception from the existence check is treated as
        // false.
        boolean exists = false;
        try {
            if (clusterName != null) {
                parent = MapRCliUtil.MAPR_PATH_PREFIX + clusterName + parent;
            }
            exists = fs.exists(new Path(parent));
        } catch(Exception e) {
            // ignore any errors and just treat parent doesn't exist
        }
        return exists;
    }

    /**
     * Resolves the container id of the path's parent directory, prefixed with "/mapr/<cluster>"
     * when a cluster name is given. A relative path or a path with no parent (such as "/") is
     * logged and gives 0. Exceptions from getCidFromPath are not caught here.
     */
    public static int getParentCid(MapRFileSystem fs, String clusterName, String path)
        throws  CLIProcessingException {

        /* test if path is an absolute path */
        if (!path.startsWith("/")) {
            LOG.error("getParentCid path has to be absolute path. Specified: " + path);
            return 0;
        }

        /* get dirname of path, the File class is thoughtful and smart about the ending / */
        String parent = new File(path).getParent();
        if (parent == null) {
            LOG.error("getParentCid parent could not be found. Path: " + path);
            return 0;
        }

        /* make sure clusterName is properly processed if used for multi-cluster */
        if (clusterName != null) {
            parent = MapRCliUtil.MAPR_PATH_PREFIX + clusterName + parent;
        }

        /* let mapr filesystem do its magic */
        return fs.getCidFromPath(new Path(parent));
    }

    /**
     * mkdirs creates every missing ancestor of the parent, not just the last level. The result is
     * mkdirs' own return value, and it is false for a relative path, for "/" (which has no
     * parent), or when an exception is swallowed.
     */
    public static boolean createParentDir(MapRFileSystem fs, String clusterName, String path)
            throws CLIProcessingException {

        /* if not absolute path, just return, we don't care */
        if (!path.startsWith("/")) return false;

        /* File.getParent is thoughtful and smart about the last trailing '/' */
        String parent = new File(path).getParent();
        if (parent == null) return false;

        boolean ret = false;
        try {
            if (clusterName != null) {
                parent = MapRCliUtil.MAPR_PATH_PREFIX + clusterName + parent;
            }
            ret = fs.mkdirs(new Path(parent));
        } catch(Exception e){
        }
        return ret;
    }

    /**
     * Always addresses the CLDB program, and procId selects the operation. Only null picks the
     * default cluster: unlike fetchCLDBParams, an empty cluster string goes to the named-cluster
     * overload. The raw reply bytes are returned for the caller to parse, and exceptions
     * propagate.
     */
    public static byte[] sendRpc (MessageLite request, int procId, String cluster,
                                  Class<? extends MessageLite> responseClass) throws Exception {

        byte[] reply = null;
        CLDBRpcCommonUtils instance = CLDBRpcCommonUtils.getInstance();
        if(cluster != null) {
            reply = instance.sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                    procId, request, responseClass);
        } else {
            reply = instance.sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    procId, request, responseClass);
        }
        return reply;
    }

    public static JobClient getJobClient(final String zkConnectString) {

        if(zkConnectString == null || zkConnectString.trim().isEmpty())
            return null;

        // Runs on the shared pool. It reads the jobtracker's master data for the given connect
        // string and builds an address only when the master is marked running and has both a host
        // and a port. A port out of range makes InetSocketAddress throw IllegalArgumentException,
        // which is logged and leaves addr null.
        Callable<JobClient> jtStatisCallable =
                new Callable<JobClient>() {
                    @Override
                    public JobClient call() throws Exception {
            InetSocketAddress addr = null;
            Common.ServiceData hostInfo = NodesCommonUtils.getServiceMasterData(zkConnectString,
                    ServicesEnum.jobtracker.name());
            if (hostInfo != null &&
                    hostInfo.hasIsRunning() &&
                    hostInfo.getIsRunning() &&
                    hostInfo.hasHost() &&
                    hostInfo.hasPort()) {
                try {
                    addr = new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort());
                } catch (java.lang.IllegalArgumentException ex) {
                    LOG.error("JT Info is not valid: " + hostInfo.getHost() +
                            hostInfo.getPort());
                }
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("getJobClient jt found");
            }
            if (addr == null)
                return null;

            Configuration conf = new Configuration();
            // Caps connection retries at two, which bounds how long building the JobClient can
            // take within the timeout.
            conf.setInt("ipc.client.connect.max.retries", 2);
            JobClient jc = new JobClient(addr, conf);
            jc.setConf(conf);
            return jc;
                    }
                };
        List<Callable<JobClient>> callableList = new ArrayList<Callable<JobClient>>();
        callableList.add(jtStatisCallable);

        // With one task, invokeAny returns its result or throws ExecutionException with the task's
        // failure as the cause. On timeout the task is cancelled. Every failure gives null except
        // an OutOfMemoryError inside the task, which ends the process with status 1.
        try {
            return es.invokeAny(callableList, JTTimeout, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            LOG.error("InterruptedException during JT Status thread execution");
            return null;
        } catch(ExecutionException e) {
            LOG.error("ExecutionException during JT Status thread execution", e);
            if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError) {
                LOG.fatal("OutOfMemory Error. Application needs to be restarted", e);
                System.exit(1);
            }
            return null;
        } catch (TimeoutException e) {
            LOG.error("TimeoutException during JT Status thread execution", e);
            return null;
        }
    }


    //This can be used as a overloaded method.
    //in case any other parameter needs to be passed to the callable.
    public static <T> T asyncInvoke(Callable<T> callable, String execContext)  {
        return asyncInvoke(callable, MapRCliUtil.JTTimeout, execContext);
    }

    /**
     * Runs any callable on the shared pool and waits at most timeout milliseconds. Interruption, a
     * thrown exception, or a timeout all give null, so a callable that returns null on success
     * looks the same as a failure. execContext appears only in log messages, and an
     * OutOfMemoryError exits the process.
     */
    public static <T> T asyncInvoke(Callable<T> callable, int timeout, String execContext) {

        List<Callable<T>> callableList = new ArrayList<Callable<T>>();
        callableList.add(callable);
        try {
            return es.invokeAny(callableList, timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.error("InterruptedException caught invoking Callable for " + execContext);
            return null;
        } catch (ExecutionException e) {
            if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError) {
                LOG.fatal("OutOfMemory Error. Application needs to be restarted", e);
                System.exit(1);
            }
            LOG.error("Caught Execution Exception during " + execContext, e);
            return null;
        } catch (TimeoutException e) {
            LOG.error("TimeoutException caught during " + execContext, e);
            return null;
        }
    }

    public static YarnClient getYarnClient(final String zkConnectString) {
        if (zkConnectString == null || zkConnectString.trim().isEmpty())
            return null;

        // The ResourceManager check needs only a running master; host and port are not required.
        // Under the lock, a missing master clears the cache and returns null, while an existing
        // cached client is returned unchanged.
        Callable<YarnClient> rmStatIsCallable =
                new Callable<YarnClient>() {
                    @Override
                    public YarnClient call() throws Exception {
                        boolean rmHasMaster = false;
                        Common.ServiceData hostInfo = NodesCommonUtils.getServiceMasterData(zkConnectString, "resourcemanager");
                        if (hostInfo != null &&
                                hostInfo.hasIsRunning() &&
                                hostInfo.getIsRunning()) {
                            rmHasMaster = true;
                        }
                        if(LOG.isDebugEnabled() && rmHasMaster) {
                            LOG.debug("getYarnClient RM found");
                        }
                        synchronized (yarnClientLock) {
                            if(!rmHasMaster) {
                                if(LOG.isDebugEnabled()) {
                                    LOG.debug("No RM Master found. Returning yarnClient as null");
                                }
                                yarnClient = null;
                                return null;
                            }
                            if(yarnClient != null) {
                                if(LOG.isDebugEnabled()) {
                                    LOG.debug("Returning CACHED yarnClient");
                                }

                                return yarnClient;
                            }
                        }
                        // The new client is built outside the lock, so a slow start does not block
                        // other callers. init must come before start, and the started client then
                        // replaces the cache.
                        YarnConfiguration conf = new YarnConfiguration();
                        YarnClient yc = YarnClient.createYarnClient();
                        if (yc == null)
                            return null;
                        yc.init(conf);
                        yc.start();
                        synchronized (yarnClientLock) {
                            if(LOG.isDebugEnabled()) {
                                LOG.debug("Returning NEW yarnClient");
                            }
                            yarnClient = yc;
                        }

                        return yc;
                    }
                };
        List<Callable<YarnClient>> callableList = new ArrayList<Callable<YarnClient>>();
        callableList.add(rmStatIsCallable);

        try {
            return es.invokeAny(callableList, JTTimeout, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            LOG.error("InterruptedException during RM Status thread execution");
            return null;
        } catch(ExecutionException e) {
            LOG.error("ExecutionException during RM Status thread execution", e);
            if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError) {
                LOG.fatal("OutOfMemory Error. Application needs to be restarted", e);
                System.exit(1);
            }
            return null;
        } catch(TimeoutException e) {
            LOG.error("TimeoutException during RM Status thread execution", e);
            return null;
        }

    }

    /**
     * Picks the HTTPS keys and defaults when security is enabled for the current cluster,
     * otherwise the HTTP ones. With embedded automatic failover it returns the master's host plus
     * the port found in its extended info (the last matching entry wins), or the bare host if
     * there is none. With plain HA it reads the base key with ".<master id>" appended. Otherwise
     * it reads the base key or the default.
     */
    public static String getRealRMWebAddress(String zkConnectString, Common.ServiceData masterServiceData) {
        if (zkConnectString == null || zkConnectString.trim().isEmpty())
            return null;

        YarnConfiguration conf = new YarnConfiguration();

        boolean isSecureCluster =
                JNISecurity.IsSecurityEnabled(CLDBRpcCommonUtils.getInstance().getCurrentClusterName());
        String baseYarnConf = isSecureCluster ? YarnConfiguration.RM_WEBAPP_HTTPS_ADDRESS :
                YarnConfiguration.RM_WEBAPP_ADDRESS;
        String defaultAddress = isSecureCluster
                ? YarnConfiguration.DEFAULT_RM_WEBAPP_HTTPS_ADDRESS
                : YarnConfiguration.DEFAULT_RM_WEBAPP_ADDRESS;

        if (HAUtil.isAutomaticFailoverEnabledAndEmbedded(conf)) {
            String portKeyName = isSecureCluster ? "WEBAPP_HTTPS_PORT" : "WEBAPP_PORT";
            String port = null;
            for (Common.ExtendedInfo extInfo : masterServiceData.getExtinfoList()) {
                if (portKeyName.equals(extInfo.getKey())) {
                    port = extInfo.getValue();
                }
            }
            if (port != null) {
                return masterServiceData.getHost() + ":" + port;
            }
            return masterServiceData.getHost();
        } else if (HAUtil.isHAEnabled(conf)) {
            String rmMasterId = NodesCommonUtils.getCurrentRMMasterID(zkConnectString);
            // If no current master id is found, control falls through to the final return null.
            if (rmMasterId != null) return conf.get(baseYarnConf + "." + rmMasterId, defaultAddress);
        } else {
            return conf.get(baseYarnConf, defaultAddress);
        }
        return null;
    }

    // Fetch cluster name from fully qualified path in form /mapr/cluster/....
    public static final int MAPR_PATH_PREFIX_LENGTH = MAPR_PATH_PREFIX.length();
    /**
     * "/mapr/c1/vol/x" leaves "c1/vol/x", the first slash is at index 2, and the result is "c1".
     * "/mapr/c1" has no slash and "/mapr/c1/" has its only slash at the end, so both give null, as
     * does any path without the prefix.
     */
    public static String extractClusterNameFromFullyQualifiedPath(String fullyQualifiedPath) {
        if (fullyQualifiedPath.startsWith(MAPR_PATH_PREFIX)) {
            String remainingPath = fullyQualifiedPath.substring(MAPR_PATH_PREFIX_LENGTH);
            int index = remainingPath.indexOf("/");
            if (index != -1 && index != remainingPath.length() - 1)
                return remainingPath.substring(0, index);
        }
        return null;
    }

    /**
     * Joins cid, cinum and uniq with dots, in the form stringToFid parses back.
     */
    public static String getFidAsString(Common.FidMsg fid) {
        StringBuilder builder = new StringBuilder();
        builder.append(fid.getCid());
        builder.append(".");
        builder.append(fid.getCinum());
        builder.append(".");
        builder.append(fid.getUniq());
        return builder.toString();
    }

    /**
     * Accepts "data+globalParity" or "data+globalParity+localParity" after removing all
     * whitespace, and ignores any further segments. On success it returns {data,
     * globalParity+localParity, localParity}, so the second element is total parity. Each
     * rejection adds an error with code 22 to out and returns null. A segment that is not an
     * integer throws NumberFormatException instead.
     */
    public static int[] parseEcScheme(String ecScheme, CommandOutput.OutputHierarchy out) {
        if (!ecScheme.contains("+")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "ecScheme is not in DataFragments+ParityFragments format"));
            return null;
        }
        /* Remove whitespaces */
        String[] v = ecScheme.replaceAll("\\s+", "").split("\\+");
        // "6+" splits to a single element because split drops trailing empty strings, so it is
        // rejected here.
        if (v.length < 2) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "ecScheme is not in DataFragments+ParityFragments format"));
            return null;
        }
        /* Data fragments */
        int nd = Integer.valueOf(v[0]);
        /* Global Parity fragments */
        int ngp = Integer.valueOf(v[1]);
        int nlp = 0;
        if (v.length > 2) {
            /* there is a Local Parity fragments segment */
            nlp = Integer.valueOf(v[2]);
        }
        int np = ngp + nlp;

        // Examples: "6+3" gives {6,3,0}; "8+2+2" gives np 4 and 8%2==0, so {8,4,2}; "6+2+4" passes
        // the size test (6>=6) but fails because 6%4!=0; "4+3+2" has np 5 > 4 and is rejected
        // below.
        if (nd >= np) {
            if (nd > 0 && ngp > 0 && nlp >= 0) {
                if (nlp == 1) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp + "+" + nlp +
                            ", Number of Local ParityFragments can not be 1"));
                    return null;
                }
                if (nd == 1) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp +
                            ", Number of DataFragments can not be 1"));
                    return null;
                }
                if ((nlp > 1) && (nd % nlp != 0)) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp + "+" + nlp +
                            ", Number of DataFragments have to be divisible by Local ParityFragments"));
                    return null;
                }
                return new int[]{nd, np, nlp};
            }
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp + "+" + nlp +
                    ", Number of DataFragments and ParityFragments can not accept negative values"));
            return null;
        }

        // The error text shows the local parity segment only when one was given as nonzero.
        if (nlp != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp + "+" + nlp +
                    ", Number of DataFragments have to be more than or equal to number of Total ParityFragments"));
        } else {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ecScheme " + nd + "+" + ngp +
                    ", Number of DataFragments have to be more than or equal to number of Total ParityFragments"));
        }
        return null;
    }

    /* based on the EC scheme and tiered purged size, get the disk usage */
    public static long getECUsageFromOffloadedSize(long tierPurged, int dataFragments, int globalParity, int localParity) {
        // Scales by total fragments over data fragments, multiplying first so the integer division
        // truncates once: 600 with 6+3+0 gives 600*9/6 = 900. parseEcScheme's second element
        // already includes local parity. dataFragments must be nonzero, or an ArithmeticException
        // is thrown.
        return tierPurged * (dataFragments + globalParity + localParity)/dataFragments;
    }

    public static String getZkConnect()
            throws CLIProcessingException {
        try {
            // Fetches the connect string for the current cluster. Any Throwable, including Errors,
            // is wrapped in a MaprSecurityException that keeps the original as its cause, and then
            // in a CLIProcessingException.
            return CLDBRpcCommonUtils.getInstance().getZkConnect();
        }
        /* convert any security exception to CLIProcessingException as a practice */
        catch(Throwable e) {
            MaprSecurityException secEx = new  MaprSecurityException(e.getMessage());
            secEx.initCause(e);
            throw new CLIProcessingException(secEx);
        }
    }

    public static String getZkConnect(String clusterName)
            throws CLIProcessingException {
        try {
            // Same conversion as the no-argument overload, but for the named cluster.
            return CLDBRpcCommonUtils.getInstance().getZkConnect(clusterName);
        }
        /* convert any security exception to CLIProcessingException as a practice */
        catch(Throwable e) {
            MaprSecurityException secEx = new  MaprSecurityException(e.getMessage());
            secEx.initCause(e);
            throw new CLIProcessingException(secEx);
        }
    }

}
