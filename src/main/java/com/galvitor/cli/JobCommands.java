/*
 * Defines the "job" CLI command tree, which has "kill" and "linklogs" subcommands, and carries out
 * the kill subcommand; linklogs is bound to SetupJobLogLinks instead. executeRealCommand first
 * checks the optional cluster name. With the mr2 flag it turns the job id into a YARN application
 * id and kills the application through a YarnClient. Otherwise it finds the running jobtracker
 * through ZooKeeper, builds a JobClient on the shared thread pool with a timeout, looks up the
 * RunningJob and kills it. All remote calls run as the CLI user, impersonated where needed. The
 * jobClient field links getRunningJob to closeJobClient, which must run after the kill.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.log4j.Logger;

public class JobCommands extends CLIBaseClass implements CLIInterface {

	private static final Logger LOG = Logger.getLogger(JobCommands.class);
	/**
	 * A fixed pool of ten threads shared by every instance; only getJobClient(String) uses it, to
	 * put a time limit on the jobtracker lookup.
	 */
	private static ExecutorService es  = Executors.newFixedThreadPool(10);

	/**
	 * Set by getRunningJob so that closeJobClient can release the connection after the kill; null
	 * when no client is open.
	 */
	private JobClient jobClient;

	public JobCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}
	static final String JOBID_PARAM = "jobid";
	private static final String TAID_PARAM = "taskattemptid";
	private static final String JOB_PRIORITY_PARAM = "priority";
	static final String JOB_LOGVIEWROOT_PARAM = "todir";
	static final String JOB_CONF_PARAM = "jobconf";
	static final String MR2_PARAM = "mr2";

	/**
	 * The optional "cluster" parameter, merged into each subcommand's parameter map.
	 */
	private static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
	.put("cluster", 
			new TextInputParameter("cluster", "cluster name", false, null)).build();

	/**
	 * kill requires jobid; the presence of the mr2 flag selects the YARN path in
	 * executeRealCommand.
	 */
	static final CLICommand killJobCmd = new CLICommand("kill", "kill a running mapreduce job",
			JobCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
			.putAll(baseParams)
			.put(JOBID_PARAM, new TextInputParameter(JOBID_PARAM, "job id", true, null))
			.put(MR2_PARAM, new NoValueInputParameter(MR2_PARAM, "Indicates job is running on Yarn/MR2.", true, true))
			.build(),
			null
			);

	static final CLICommand setupLogLinksJobCmd = new CLICommand("linklogs", "Creates symbolic links to all task log locations of jobs matching <jobPattern>",
			SetupJobLogLinks.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
			.putAll(baseParams)
			.put(JOBID_PARAM, new TextInputParameter(JOBID_PARAM, "job id", true, null))
			.put(JOB_LOGVIEWROOT_PARAM, new TextInputParameter(JOB_LOGVIEWROOT_PARAM, "job log view root directory", true, null))
			.put(JOB_CONF_PARAM, new TextInputParameter(JOB_CONF_PARAM, "path to job configuration (job.xml)", false, null))
			.build(),
			null
			);

	/**
	 * Parent command that only prints usage; its registered children are killJobCmd and
	 * setupLogLinksJobCmd.
	 */
	public static final CLICommand jobCmds = new CLICommand("job", "", CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{killJobCmd, setupLogLinksJobCmd})
	.setShortUsage("job [kill|changepriority|linklogs|status]");

	/**
	 * Turns every failure into an error on out and returns null, so callers only need to check for
	 * null; the message of a RemoteException from the lookup is shortened by
	 * getCauseFromExceptionMessage.
	 */
	private JobClient getJobClient(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
		String zkConnectString;
		if ((zkConnectString = getZkConnectString()) == null) {
			out.addError(new OutputError(10003, "Failed to get a valid Zookeeper Connect string"));
			return null;
		}
		try {
			final JobClient jc = getJobClient(zkConnectString);
			if (jc == null) {
				out.addError(new OutputError(10003, "Failed to connect to jobtracker"));
				return null;
			}

			if (jc.getConf() == null) {
				out.addError(new OutputError(10003, "Failed to get Jobclient configuration"));
				return null;
			}

			return jc;

		} catch (RemoteException re) {
			out.addError(new OutputError(10003, getCauseFromExceptionMessage(re)));
			return null;
		}
	}

	/**
	 * Precedence: an explicit zkconnect parameter, then the connect string of the named cluster,
	 * then the default cluster's.
	 */
	private String getZkConnectString() throws CLIProcessingException {
		// If Zk Connect string specified then that is used
		// Else if cluster name specified then is used to get the Zk Connect string
		// If both not specifed then default is used, the MapRCLiUtil.getZkConnect method retrieves default cluster Zk ConnectString
		String zkConnectString;
		if (isParamPresent("zkconnect")) {
			zkConnectString = getParamTextValue("zkconnect", 0);
		} else if (isParamPresent("cluster")) {
			String cluster = getParamTextValue("cluster", 0);
			zkConnectString = MapRCliUtil.getZkConnect(cluster);
		} else {
			zkConnectString = MapRCliUtil.getZkConnect();
		}
		return zkConnectString;
	}

	/**
	 * Builds the client, stores it in jobClient, then looks the job up as the proxy user. An
	 * unknown job adds an error and returns null.
	 */
	private RunningJob getRunningJob(final OutputHierarchy out, final String jobid) throws CLIProcessingException {
		final JobClient jc = getJobClient(out);
		if (jc == null) {
			return null;
		}
		// Stored before the lookup so that the kill branch's closeJobClient also releases the
		// client when the lookup fails.
		jobClient = jc;
		RunningJob rj = null;

		try {
			rj = getProxyUser().doAs(new PrivilegedExceptionAction<RunningJob>() {

				@Override
				public RunningJob run() throws Exception {
					return jc.getJob(JobID.forName(jobid));
				}
			});
		} catch (Exception e) {
			out.addError(new OutputError(10003, "Failed to get Job information for " + jobid + 
					", Error: " + getCauseFromExceptionMessage(e)));
			return null;
		}

		if (rj == null) {
			out.addError(new OutputError(10003, "Failed to get Job information for " + jobid +
					", Error: job not found"));
		}

		return rj;
	}

	/**
	 * A close failure is only logged, and the field is cleared either way, so a second call does
	 * nothing.
	 */
	private void closeJobClient() {
		if (jobClient != null) {
			try {
				jobClient.close();
			} catch (IOException e) {
				LOG.error("Failed to close JobClient", e);
			}
			jobClient = null;
		}
	}


	/**
	 * Handles only the "kill" command name; any other name returns an empty output.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		final OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);

		// The cluster name is checked before any ZooKeeper lookup, so an invalid name fails fast.
		if (isParamPresent("cluster")) {
			String cluster = getParamTextValue("cluster", 0);
			if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
				out.addError(new OutputError(133, "Invalid cluster: " + cluster));
				return output;
			}
		}

		String cmd = cliCommand.getCommandName();
		if (cmd.equalsIgnoreCase("kill")) {
			final String jobid = getParamTextValue(JOBID_PARAM, 0);
			if (jobid == null || jobid.trim().isEmpty()) {
				out.addError(new OutputError(22, "Invalid Job Id"));
				return output;
			}
			if (isParamPresent(MR2_PARAM)) {
				final String appIdStr;
				// For example, "job_1400000000000_0001" becomes "application_1400000000000_0001";
				// only the first "job" is replaced. A malformed id makes toApplicationId throw,
				// and the catch below records the error.
				if (jobid.startsWith("application")) {
					appIdStr = jobid;
				} else {
					appIdStr = jobid.replaceFirst("job", "application");
				}
				try {
					final ApplicationId appid = ConverterUtils.toApplicationId(appIdStr);

					// The connect string is resolved inside doAs, and a missing one is recorded as
					// an error rather than thrown.
					getProxyUser().doAs(new PrivilegedExceptionAction<Void>() {
						@Override
						public Void run() throws Exception {
							String zkConnectString = getZkConnectString();
							if (zkConnectString != null) {
								YarnClient yc = MapRCliUtil.getYarnClient(zkConnectString);
								yc.killApplication(appid);
							} else {
								out.addError(new OutputError(10003, "Failed to get a valid Zookeeper Connect string"));
							}
							return null;
						}});
				} catch (Exception e) {
					out.addError(new OutputError(10003, "Failed to kill Application with app id: " 
							+ appIdStr + ", Error: " + e.getMessage()));
				}
			} else {
				// MR1 path: getRunningJob has already reported any failure, so a null rj just
				// skips the kill.
				final RunningJob rj = getRunningJob(out, jobid);
				if (rj != null) {
					try {
						getProxyUser().doAs(new PrivilegedExceptionAction<Void>() {

							@Override
							public Void run() throws Exception {
								rj.killJob();
								return null;
							}
						});
					} catch (Exception e) {
						out.addError(new OutputError(10003, "Failed to get kill job: " + jobid + ", Error: " 
								+ getCauseFromExceptionMessage(e)));
					}
				}
				// Runs whether the kill succeeded or not, releasing the client that getRunningJob
				// stored.
				closeJobClient();
			}
		}
		return output;
	}

	/**
	 * Returns null for a blank connect string, when no running jobtracker is found, on timeout or
	 * on interrupt; a RemoteException raised inside the task is rethrown to the caller.
	 */
	public JobClient getJobClient(final String zkConnectString) throws RemoteException {
		if (zkConnectString == null || zkConnectString.trim().isEmpty()) {
			return null;
		}
		Callable<JobClient> jtStatisCallable = new Callable<JobClient>() {

			@Override
			public JobClient call() throws Exception {
				InetSocketAddress addr = null;
				// An address is built only when the jobtracker service reports itself running and
				// has both a host and a port.
				Common.ServiceData hostInfo = NodesCommonUtils.getServiceMasterData(zkConnectString, ServicesEnum.jobtracker.name()); 
				if (hostInfo != null && hostInfo.hasIsRunning() && hostInfo.getIsRunning()) {
					if (hostInfo.hasHost() && hostInfo.hasPort()) {
						try {
							addr = new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort());
						} catch (IllegalArgumentException ex) {
							// InetSocketAddress rejects ports outside 0 to 65535; addr then stays
							// null and the task returns null.
							LOG.error("JT Info is not valid: " + hostInfo.getHost() + hostInfo.getPort());
						}
					}
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("getJobClient jt found");
				}
				if (addr == null) {
					return null;
				}

				final InetSocketAddress jtAddr = addr;
				final Configuration conf = new Configuration();
				// keep IPC connect retries low so the lookup fits into the overall timeout
				conf.setInt("ipc.client.connect.max.retries", 2);
				
				//set user credentials.
				JobClient jc = getProxyUser().doAs(new PrivilegedExceptionAction<JobClient>() {
					@Override
					public JobClient run() throws Exception {

						JobClient jc = new JobClient(jtAddr, conf);
						jc.setConf(conf);
						return jc;
					}
				});
				
				return jc;
			}
		};

		List<Callable<JobClient>> callableList = new ArrayList<Callable<JobClient>>();
		callableList.add(jtStatisCallable);
		try {
			// With a single task, invokeAny waits up to 6000 ms for it; on timeout the task is
			// cancelled and the method falls through to return null.
			return es.invokeAny(callableList, 6000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LOG.error("InterruptedException during JT Status thread execution");
		} catch (ExecutionException e) {
			// An OutOfMemoryError in the worker ends the whole JVM with status 1.
			if (e.getCause() != null &&
					e.getCause() instanceof OutOfMemoryError) {
				LOG.fatal("OutOfMemory Error. Application needs to be restarted", e);
				System.exit(1);
			}
			LOG.error("ExecutionException during JT Status thread execution", e);
			// Unwrapped so that getJobClient(out) can report the remote message; any other cause
			// falls through to null.
			if (e.getCause() instanceof RemoteException) {
				throw (RemoteException) e.getCause();
			}
		} catch (TimeoutException e) {
			LOG.error("TimeoutException during JT Status thread execution", e);
		}

		return null;
	}
	
	/**
	 * If the login user already matches the CLI user id, that user is used directly; otherwise a
	 * proxy user is created that impersonates the CLI user through the login user.
	 */
	private UserGroupInformation getProxyUser() throws IOException, CLIProcessingException {

		UserGroupInformation currUser = UserGroupInformation.getLoginUser();

		if (currUser.getUserName().equals(getUserLoginId())) {

			return currUser;
		}

		return UserGroupInformation.createProxyUser(getUserLoginId(), currUser);
	}

	/**
	 * Keeps the first line, then the text between the first and second colons. For example,
	 * "java.io.IOException: job not found\n\tat ..." gives " job not found", leading space
	 * included. A null message gives "", and a message ending in a colon also gives "". The full
	 * message is logged.
	 */
	private String getCauseFromExceptionMessage(Exception e) {
		
		String error = e.getMessage();
		if (error == null) {
			return "";
		}
		if (error.contains("\n")) {
			error = error.split("\n")[0];
		}
		if (error.contains(":")) {
			error = error.split(":", -1)[1];
		}
		
		LOG.error(e.getMessage());

		return error;
	}
}
