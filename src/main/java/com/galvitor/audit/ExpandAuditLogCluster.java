/*
 * Expands JSON audit records for one volume across a cluster's per-node audit directories, adding
 * a resolved path next to each fid field, in two passes over the same output tree. initialize must
 * run first: it connects the file system, sizes the fid caches, builds the create and delete
 * record handlers and a fixed thread pool, and settles the volume id and name through external
 * commands. Phase1Expand runs one pool task per node audit directory and per instance
 * subdirectory; each writes matching records to .json, or to .pending.json when a fid stayed
 * unresolved, and feeds create and delete records to the handlers. Phase2Expand then resolves the
 * collected creates and rewrites every .pending.json file. Worker tasks share fidPathMap,
 * failedAttrFid and userMap, which are concurrent maps, plus counters updated under the lock on
 * this; ShutDown stops the pool last.
 */
package com.galvitor.audit;

import com.galvitor.fs.MapRFileSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Holds the file system handle, volume identity, option flags, caches and counters that every
 * worker task reads and writes; the expected call order is initialize, Phase1Expand, Phase2Expand,
 * ShutDown.
 */
public class ExpandAuditLogCluster {
	private static final String MAPRFS_URI = "maprfs:///";
	private MapRFileSystem fs;
	/**
	 * Zero means the caller selected the volume by name; initialize then fills this from the
	 * looked-up id.
	 */
	private int volId;
	/**
	 * volIdStr is the decimal id used both as a cheap substring filter on raw lines and for the
	 * exact compare against each record's volumeId field.
	 */
	private String volIdStr, volName, cluster;
	private boolean vollistCheck, expandToolLogs, deleted, verbose, printDiagnostics;
	private String inputDir, outputDir;
	private ExecutorService expandAuditLogClusterPool;

	/**
	 * Set by Phase1Expand to <outputDir>/<volId>/ and listed again by Phase2Expand, so phase 2
	 * depends on phase 1 having run in the same instance.
	 */
	private Path outputPath;
	/**
	 * Cache of fid to path for fids resolved by getMountPathFid, bounded by the size computed in
	 * initialize and also handed to DeleteRecordHandling.
	 */
	private ConcurrentFIFOHashMap<String, String> fidPathMap = null; // thread safe
	/**
	 * Fids whose mount-path lookup already failed, with the marker value "1"; checked before
	 * calling getMountPathFid again for the same fid.
	 */
	private ConcurrentHashMap<String, String> failedAttrFid = null; // thread safe
	// record uid to user name mapping
	private ConcurrentHashMap<Integer, String> userMap = new ConcurrentHashMap<Integer, String>();

	private static final Logger LOG = Logger.getLogger(ExpandAuditLogCluster.class);
	/**
	 * A file qualifies only if its name starts with FSAudit or DBAudit, or with ExpandAudit when
	 * expandToolLogs is set, and ends with .json.
	 */
	final static String FSAUDITPREFIX = "FSAudit";
	final static String DBAUDITPREFIX = "DBAudit";
	final static String EXPANDAUDITLOGPREFIX = "ExpandAudit";

	final static String JSONSUFFIX = ".json";
	/**
	 * JSON keys read by the create and delete handling; volumeId also decides whether a record
	 * belongs to the selected volume.
	 */
	final static String VOLUMEID = "volumeId", CHILDFID = "childFid", TABLEFID = "tableFid", PARENTFID = "parentFid",
			CHILDNAME = "childName", SRCNAME = "srcName";

	/**
	 * createRecordHandling collects parent/child/name triples from create records in phase 1 and
	 * resolves them all at the start of phase 2; deleteRecordHandling is consulted on both passes.
	 */
	CreateRecordHandling createRecordHandling;
	DeleteRecordHandling deleteRecordHandling;

	/**
	 * Per-line outcome: FIDEXPANDED and FIDEXPANDFAILED both mean a line was written, the latter
	 * that at least one fid stayed unresolved; READONLY means the record matched but nothing was
	 * written.
	 */
	private enum LogParseResult {
		JSONPARSEFAILED, VOLIDMISMATCH, FIDEXPANDED, FIDEXPANDFAILED, READONLY
	}

	/**
	 * NONE means no output file is kept (open failure, read-only pass or no matching record);
	 * PENDING leads to a .pending.json name, COMPLETED to .json.
	 */
	private enum FileParseResult {
		NONE, PENDING, COMPLETED
	}

	/**
	 * Per-task line count and character total; merged into the shared counters once at the end of
	 * each node task, so the lock is taken once per task.
	 */
	private class Metrics {
		Metrics() {
			nCount = 0;
			nSize = 0;
		}

		long nCount;
		long nSize;
	}

	/**
	 * Progress record for one phase 1 task, written by the worker thread and read by the polling
	 * loop in Phase1Expand when it logs pending or completed tasks.
	 */
	private class TaskInfo {
		TaskInfo(String auditPath) {
			this.auditPath = auditPath;
			this.future = null;
			this.threadName = null;
			this.lines = 0;
			this.infileToOutfile = Collections.synchronizedMap(new HashMap<String, String>());
		}

		/**
		 * Builds the progress line logged by Phase1Expand, listing the thread, path, lines read so
		 * far and the input and temporary output names seen.
		 */
		String getDesc() {
			return "Thread: [" + threadName + "] AuditPath " + "\"" + auditPath + "\", LinesProcessed " + lines
					+ ", InFile " + "\"" + infileToOutfile.keySet() + "\", OutFile " + "\"" + infileToOutfile.values()
					+ "\"";
		}

		Future future;
		String auditPath;
		String threadName;
		long lines;
		/**
		 * Every non-empty listed file is first recorded under its full name with a null value; a
		 * file that goes on to be processed is added again under its name without .json, mapped to
		 * its .inPhase1 temporary name.
		 */
		Map<String, String> infileToOutfile;
	}

	/**
	 * Totals across all tasks, added to under synchronized(this); Phase1Expand prints them when
	 * verbose and then resets them to zero.
	 */
	long numRecords = 0;
	long processingTime = 0;
	long convertedSize = 0;
	long parsingTime = 0;

	/**
	 * Ends the whole JVM with status 1, so no caller continues past it; used for bad arguments and
	 * unusable directories.
	 */
	void LogErrorAndExit(String message) {
		LOG.error(message);
		System.out.println(message);
		System.exit(1);
	}

	void LogErrorAndContinue(String message, Exception e) {
		LOG.error(message, e);
		System.out.println(message);
	}

	void LogErrorAndContinue(String message) {
		LOG.error(message);
		System.out.println(message);
	}

	/**
	 * Prints only when the diagnostics option was set in initialize.
	 */
	void PrintDiagnostics(String message) {
		if (!printDiagnostics) {
			return;
		}
		LOG.warn("Diagnostics: " + message);
		System.err.println("Diagnostics: " + message);
	}

	void LogInfo(String message) {
		LOG.info(message);
		System.out.println(message);
	}

	/**
	 * Must be called before either phase. Opens the file system at the chosen URI, stores the
	 * options, sizes the caches, creates the handlers and the fixed pool, then settles the volume:
	 * by id it looks up the name, otherwise by name it looks up the id, exiting on unresolvable
	 * input.
	 */
	public void initialize(String outputDir, String inputDir, int volId, String volName, boolean vollistCheck,
			String cluster, int threadCount, boolean deleted, boolean verbose, boolean expandToolLogs,
			boolean diagnostics) throws Exception {
		Configuration conf = new Configuration();

		String uri = MAPRFS_URI;
		if (cluster.length() > 0) {
			uri += "mapr/" + cluster;
		}
		conf.set("fs.default.name", uri);
		this.fs = new MapRFileSystem();
		fs.initialize(URI.create(uri), conf, true);
		this.volId = volId;
		this.volName = volName;
		this.outputDir = outputDir;
		this.inputDir = inputDir;
		this.vollistCheck = vollistCheck;
		this.deleted = deleted;
		this.verbose = verbose;
		this.printDiagnostics = diagnostics;
		this.cluster = cluster;
		this.expandToolLogs = expandToolLogs;

		LogInfo("ExpandAuditLogs with args:");
		if (volId != 0) {
			LogInfo("volId = " + volId);
		}
		if (volName != null) {
			LogInfo("volumeName = " + volName);
		}
		LogInfo("Output Directory for expanded audit logs = " + outputDir);
		LogInfo("Input Directory for audit logs = " + inputDir);
		String hostName = null;
		try {
			// The host name is only logged; a lookup failure is ignored and reported as
			// unavailable.
			InetAddress myIP = InetAddress.getLocalHost();
			if (myIP != null) {
				hostName = myIP.getHostName();
			}
		} catch (UnknownHostException e) {
			// Ignore the exception if failed
		}
		if (hostName != null) {
			LogInfo("HostName = " + hostName);
		} else {
			LogInfo("Unable to retrieve HostName");
		}
		LogInfo("Please look in mapr logs location for errlog");
		if (verbose)
			LOG.info("Number of threads = " + threadCount);

		/* FID cache size: one entry per 4KB of free memory */
		/* Minimum of 64K */
		int fidPathMapSize = 64 * 1024;
		Runtime runtime = Runtime.getRuntime();
		// One cache entry per 4 KiB of free heap, never below 65536: with 1 GiB free, 1073741824
		// >> 12 gives 262144 entries; below 256 MiB free the 65536 floor applies.
		if ((int) (runtime.freeMemory() >> 12) > fidPathMapSize)
			fidPathMapSize = (int) (runtime.freeMemory() >> 12);
		if (verbose)
			LOG.info("Setting fidcache size = " + fidPathMapSize);
		fidPathMap = new ConcurrentFIFOHashMap<String, String>(fidPathMapSize);
		// Failed fids get ten times the initial capacity of the path cache.
		failedAttrFid = new ConcurrentHashMap<String, String>(fidPathMapSize * 10);

		createRecordHandling = new CreateRecordHandling(fs);
		deleteRecordHandling = new DeleteRecordHandling(fidPathMap, fs);
		// One fixed pool serves both phases; each node directory and each instance subdirectory
		// becomes one task.
		expandAuditLogClusterPool = Executors.newFixedThreadPool(threadCount);

		StringBuilder sb = new StringBuilder();
		// Lookup by id: the command prints the volume name, or nothing when no volume has that id.
		if (volId != 0) {
			sb.append("maprcli volume list");
			if (cluster.length() > 0) {
				sb.append(" -cluster " + cluster);
			}
			sb.append(" -filter volumeid==" + this.volId);
			sb.append(" -columns volumename -noheader");

			// ExecuteCommand yields the first output line trimmed, or an empty string when the
			// command fails, so empty here means the volume was not found.
			String cldbVolName = ExecuteCommand(sb.toString());
			// A live volume with this id contradicts the deleted-volume option, so the run stops;
			// otherwise the looked-up name replaces any user-supplied one.
			if (cldbVolName.length() > 0) {
				if (deleted) {
					LogErrorAndExit(
							"-d option specified, but volumeid = " + volId + " exists with volumename = " + cldbVolName);
				}
				LogInfo("Using CLDB Extracted VolumeName = " + cldbVolName);
				this.volName = cldbVolName;
			} else if (volName.length() > 0 && deleted) {
				LogInfo("Using user specified volumeName = " + volName + "for VolumeId = " + volId);
			} else {
				// Only a missing volume with no name and no deleted flag stops the run; the
				// remaining cases continue with the user-supplied name, and an empty name means
				// records get no VolumeName field.
				if (volName.length() == 0 && !deleted) {
					LogErrorAndExit("Unable to Extract VolumeName for specified VolumeId = " + volId
							+ ". If deleted volume, please re-run the tool with -d option");
				}
			}
			this.volIdStr = String.valueOf(volId);
		} else { // Using volumename
			// Lookup by name: the command prints the volume id.
			sb.append("maprcli volume info");
			if (cluster.length() > 0) {
				sb.append(" -cluster " + cluster);
			}
			sb.append(" -name " + this.volName);
			sb.append(" -columns volumeid -noheader");

			String volIdStr = ExecuteCommand(sb.toString());
			try {
				// Any non-numeric output, including the empty string from a failed command, ends
				// the run through LogErrorAndExit.
				this.volId = Integer.parseInt(volIdStr);
			} catch (java.lang.NumberFormatException e) {
				String userMsg = "Unable to convert specified VolumeName = " + volName
						+ " to VolumeId. Probably volume is deleted or cldb not accessible. VolumeName from CLDB = "
						+ volIdStr + "\n";
				LogErrorAndExit(userMsg);
			}
			this.volIdStr = volIdStr;
			LogInfo("Using CLDB Extracted VolumeId = " + this.volIdStr);
		}
	}

	/* Shutdown the executor pools */
	void ShutDown() {
		// Lets already submitted tasks finish but accepts no new ones, so it belongs after
		// Phase2Expand.
		expandAuditLogClusterPool.shutdown();
	}

	/**
	 * Sleeps the full duration by wall clock, swallowing interrupts and sleeping the remainder
	 * again; interrupted 10 s into a 30 s wait, it sleeps the remaining 20 s.
	 */
	private void sleepUninterrupted(long sleepMillis){
		long start = System.currentTimeMillis();
		long now = start;
		while((now-start<sleepMillis)){
			long timeout = sleepMillis - (now-start);
			try{
				Thread.sleep(timeout);
			}catch(InterruptedException e){
				// ignore
			}
			now = System.currentTimeMillis();
		}
	}

	/* Phase1 algorithm */
	/*
	 * Create the output directory named by the volume id, list the input
	 * directory contents and for each non-empty audit log scan each record
	 * for the matching volume id, convert all fids to paths and write the
	 * records to the output file. Files with unresolved fids are left as
	 * pending for phase2.
	 */

	public void Phase1Expand() throws Exception {
		long beginTime = System.currentTimeMillis();
		Path outputDirPath = new Path(outputDir);
		// The output root must already exist; only the per-volume subdirectory is created here.
		if (!fs.exists(outputDirPath) || !fs.isDirectory(outputDirPath)) {
			LogErrorAndExit("Output Directory = " + outputDir + " is invalid");
		}
		// All output for one volume goes under its numeric id, e.g. outputDir "/out" and volume 42
		// give "/out/42/".
		outputPath = new Path(outputDir + "/" + volId + "/");
		if (!fs.exists(outputPath)) {
			if (!fs.mkdirs(outputPath)) {
				LogErrorAndExit("create output directory = " + outputPath.toString() + " failed");
			}
		}

		// Each child of the input directory is taken as one node, whose logs sit in its audit/
		// subdirectory; nodes without one are only logged.
		Path clusterNodesDir = new Path(inputDir);
		if (!fs.exists(clusterNodesDir) || !fs.isDirectory(clusterNodesDir)) {
			LogErrorAndExit("Invalid Input cluster audit log location = " + inputDir);
		}
		FileStatus[] fileStatus = fs.listStatus(clusterNodesDir);
		Path[] paths = FileUtil.stat2Paths(fileStatus);
		Collection<TaskInfo> taskInfos = new LinkedList<TaskInfo>();
		for (Path path : paths) {
			String pathStr = path.toString();
			String nodeName = pathStr.substring(pathStr.lastIndexOf('/') + 1, pathStr.length());
			Path auditPath = new Path(path + "/audit/");
			if (fs.exists(auditPath)) {

				LogInfo("Processing audit logs from Node = " + nodeName + "\n" + "audit logs path = " + auditPath);

				// One task covers the node's audit directory itself; each subdirectory of it gets
				// its own task named "<node>/<subdir>", so its output lands in a matching nested
				// output directory.
				TaskInfo taskinfo = new TaskInfo(auditPath.toString());
				Callable<Void> workItem = new ExpandAuditLogNodePhase1ExecutorService(this, nodeName, auditPath,
						taskinfo);
				taskinfo.future = expandAuditLogClusterPool.submit(workItem);
				taskInfos.add(taskinfo);

				FileStatus[] instances = fs.listStatus(auditPath);
				for (FileStatus s : instances) {
					if (s.isDirectory()) {
						Path[] instancePathArr = FileUtil.stat2Paths(new FileStatus[] { s });
						Path instancePath = instancePathArr[0];
						LogInfo("Processing audit logs from Node = " + nodeName + "\n" + "audit logs path = "
								+ instancePath);
						String instanceNodeName = nodeName + "/" + instancePath.getName();
						taskinfo = new TaskInfo(instancePath.toString());
						Callable<Void> instanceWorkItem = new ExpandAuditLogNodePhase1ExecutorService(this,
								instanceNodeName, instancePath, taskinfo);
						taskinfo.future = expandAuditLogClusterPool.submit(instanceWorkItem);
						taskInfos.add(taskinfo);
					}
				}

			} else {
				LOG.info("Missing audit log directory for node = " + nodeName);
			}
		}

		// Maps each task's audit path to the last time a pending warning was logged for it, so a
		// long-running task is reported at most once per 15 minutes.
		Map<String, Long> pendingTask = new HashMap<String, Long>();
		while (taskInfos.size() > 0) {
			Iterator<TaskInfo> iter = taskInfos.iterator();
			while (iter.hasNext()) {
				TaskInfo taskinfo = iter.next();
				try {
					// A 1 ms get acts as a poll; a task that threw surfaces here as an
					// ExecutionException that ends Phase1Expand.
					taskinfo.future.get(1, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					long now = System.currentTimeMillis();
					// A task with no entry yet reads 0, so its first timeout always logs a
					// warning.
					long last = pendingTask.getOrDefault(taskinfo.auditPath, 0L);
					long fifteenMinDuration = 15 * 60 * 1000;
					if (now - last >= fifteenMinDuration) {
						LOG.warn("ExpandAuditLogNodePhase1 pending " + taskinfo.getDesc());
						pendingTask.put(taskinfo.auditPath, now);
					}
					continue;
				}

				// Reaching here means get returned, so the task is finished and is dropped from
				// the polling list.
				if (taskinfo.future.isDone()) {
					LOG.info("ExpandAuditLogNodePhase1 complete " + taskinfo.getDesc());
					iter.remove();
					if (pendingTask.containsKey(taskinfo.auditPath)) {
						pendingTask.remove(taskinfo.auditPath);
					}
				}
			}
			// Between polling rounds the loop waits 30 s, so a finished task may be noticed up to
			// 30 s late.
			if (taskInfos.size() > 0) {
				PrintDiagnostics("Phase1Expand: " + taskInfos.size()
						+ " threads still processing ExpandAuditLogNodePhase1");
				long timeoutMillis = 30 * 1000;
				sleepUninterrupted(timeoutMillis);
			}
		}

		long endTime = System.currentTimeMillis();
		if (verbose) {
			if (endTime > beginTime) {
				processingTime = (endTime - beginTime);
			}
			LogInfo("Phase1 Summary:\nProcessing time (secs) = " + (processingTime / 1000) + "\nConverted size = "
					+ convertedSize + "\nNumRecords = " + numRecords);
			LogInfo("Phase1 JsonParsing time (secs) = " + (parsingTime / 1000));
		}
		// Counters are reset so that phase 2's totals start from zero.
		processingTime = 0;
		convertedSize = 0;
		numRecords = 0;
		parsingTime = 0;
	}

	void ExpandAuditLogNodePhase1(Path auditPath, String nodeName, TaskInfo taskinfo) throws Exception {

		// Recorded so progress lines from the polling loop can name the worker thread.
		taskinfo.threadName = Thread.currentThread().getName();
		// Output for this node goes to <outputPath>/<nodeName>/, nested one level deeper for
		// instance subdirectories.
		String outputDir = outputPath.toString() + "/" + nodeName + "/";
		new Path(outputDir);
		FileStatus[] fileStatus = fs.listStatus(auditPath);
		// Track, per prefix, the greatest input path string among processed files and its final
		// output path; that file is treated as the current day's, still-growing log.
		String curDayFSLogFile = "", curDayDBLogFile = "", curDayExpandAuditLogFile = "";
		Path curDayFSLogFileOutPath = null, curDayDBLogFileOutPath = null, curDayExpandAuditLogFileOutPath = null;

		PrintDiagnostics(
				"ExpandAuditLogNodePhase1 started. num files " + fileStatus.length + " auditPath " + auditPath);

		Metrics metrics = new Metrics();
		long beginTime = System.currentTimeMillis();

		for (int i = 0; i < fileStatus.length; i++) {
			// Zero-length inputs are skipped before any name checks.
			if (fileStatus[i].getLen() == 0) {
				continue;
			}
			boolean readOnly = false;
			Path ipath = fileStatus[i].getPath();
			String pathStr = ipath.toString();
			String fileName = pathStr.substring(pathStr.lastIndexOf('/') + 1, pathStr.length());
			taskinfo.infileToOutfile.put(fileName, null);
			if ((!fileName.startsWith(FSAUDITPREFIX) && !fileName.startsWith(DBAUDITPREFIX)
					&& !(this.expandToolLogs && fileName.startsWith(EXPANDAUDITLOGPREFIX))) || !fileName.endsWith(JSONSUFFIX)) {
				continue;
			}
			// The base name drops only the last .json, e.g. "FSAuditA.json" gives "FSAuditA".
			fileName = fileName.substring(0, fileName.lastIndexOf(JSONSUFFIX));

			// The volume list sits beside the input as "Vollist_" plus the base name, without
			// .json; with the check on, a file is skipped only when checkVolListFile returns
			// false.
			String vollistPathStr = pathStr.substring(0, pathStr.lastIndexOf('/') + 1) + "Vollist_" + fileName;
			if (vollistCheck && (checkVolListFile(vollistPathStr, volId) == false)) {
				continue;
			}

			// Final output names: <base>.json when every fid resolved, <base>.pending.json when
			// some need phase 2.
			Path opath = new Path(outputDir + "/" + fileName + JSONSUFFIX);

			Path opathp = new Path(outputDir + "/" + fileName + ".pending" + JSONSUFFIX);
			// An existing .json or .pending.json output means this input was already expanded by
			// an earlier run, so it is not rewritten: it is skipped, or for a deleted volume only
			// read for its create records.
			if (fs.exists(opath) || fs.exists(opathp)) {
				if (!deleted) {
					if (verbose) {
						LOG.info("Skipping Expanding AuditLog = " + pathStr);
					}
					continue;
				} else {
					// For a deleted volume an already expanded file is re-read only to collect its
					// create records, which phase 2 may need to resolve fids; nothing is written.
					readOnly = true;
				}
			}
			// Current-day outputs from an earlier run carry .part names, so the .json and
			// .pending.json checks above do not skip them; the stale .part file is removed and the
			// input expanded again.
			Path opathpart = new Path(outputDir + "/" + fileName + ".part" + JSONSUFFIX);
			Path opathpartp = new Path(outputDir + "/" + fileName + ".part.pending" + JSONSUFFIX);

			if (fs.exists(opathpart)) {
				fs.delete(opathpart, false);
			}
			if (fs.exists(opathpartp)) {
				fs.delete(opathpartp, false);
			}
			// Output is written to a .json.inPhase1 temporary name and renamed only after the
			// whole file is read, so an interrupted run leaves no final-named file and a later run
			// does not skip the input.
			Path otpath = new Path(opath.toString() + ".inPhase1");
			LOG.info("Processing Audit Log File = " + pathStr);
			String otpathStr = otpath.toString();
			String otFileName = otpathStr.substring(otpathStr.lastIndexOf('/') + 1, otpathStr.length());
			taskinfo.infileToOutfile.put(fileName, otFileName);
			PrintDiagnostics("Starting ExpandAuditLogFilePhase1 for AuditFile = " + pathStr + ", Outfile " + otpath);
			// A read-only pass always returns NONE, so it neither renames anything nor becomes a
			// current-day candidate.
			FileParseResult res = ExpandAuditLogFilePhase1(ipath, otpath, readOnly, metrics, taskinfo);
			if (res != FileParseResult.NONE) {
				if (res == FileParseResult.PENDING) {
					// opath is reassigned so the current-day tracking below points at the name
					// actually written.
					fs.rename(otpath, opathp);
					opath = opathp;
				} else {
					fs.rename(otpath, opath);
				}
				// Starting from the empty string, the first processed file always wins; after that
				// a greater path string replaces it, so the lexicographically last file per prefix
				// is kept.
				if (fileName.startsWith(FSAUDITPREFIX) && curDayFSLogFile.compareTo(ipath.toString()) < 0) {
					curDayFSLogFile = ipath.toString();
					curDayFSLogFileOutPath = opath;
				}
				if (fileName.startsWith(DBAUDITPREFIX) && curDayDBLogFile.compareTo(ipath.toString()) < 0) {
					curDayDBLogFile = ipath.toString();
					curDayDBLogFileOutPath = opath;
				}
				if (fileName.startsWith(EXPANDAUDITLOGPREFIX) && curDayExpandAuditLogFile.compareTo(ipath.toString()) < 0) {
					curDayExpandAuditLogFile = ipath.toString();
					curDayExpandAuditLogFileOutPath = opath;
				}
			}
		}

		PrintDiagnostics("ExpandAuditLogNodePhase1: completed processing fileStatus for audit path " + auditPath);

		/*
		 * At this time of the day, FSAudit and DBAudit log files would be
		 * partial. So, rename them with a suffix .part to indicate as
		 * such Do not rename all the files, if FS and DB log file times
		 * mismatches
		 */
		String strippedCurDayFSLogFile = "";
		String strippedCurDayDBLogFile = "";
		String strippedCurDayExpandAuditLogFile = "";

		// Keeps only the text after the last prefix occurrence, e.g. ".../FSAuditB.json" gives
		// "B.json", so FS and DB candidates can be compared directly.
		if (curDayFSLogFile.length() > 0) {
			strippedCurDayFSLogFile = curDayFSLogFile.substring(curDayFSLogFile.lastIndexOf(FSAUDITPREFIX)
					+ FSAUDITPREFIX.length(), curDayFSLogFile.length());
		}
		if (curDayDBLogFile.length() > 0) {
			strippedCurDayDBLogFile = curDayDBLogFile.substring(curDayDBLogFile.lastIndexOf(DBAUDITPREFIX)
					+ DBAUDITPREFIX.length(), curDayDBLogFile.length());
		}
		if (curDayExpandAuditLogFile.length() > 0) {
			strippedCurDayExpandAuditLogFile = curDayExpandAuditLogFile.substring(curDayExpandAuditLogFile.lastIndexOf(EXPANDAUDITLOGPREFIX)
					+ EXPANDAUDITLOGPREFIX.length(), curDayExpandAuditLogFile.length());
		}

		// Greater FS suffix: the DB file is not renamed; greater DB suffix: the FS and ExpandAudit
		// files are not; equal suffixes rename all. With FS "B.json" and DB "A.json" only FS and
		// ExpandAudit get .part names.
		boolean renameFSFile = true, renameDBFile = true, renameExpandAuditFile = true;
		if (strippedCurDayFSLogFile.compareTo(strippedCurDayDBLogFile) > 0) {
			renameDBFile = false;
		} else if (strippedCurDayFSLogFile.compareTo(strippedCurDayDBLogFile) < 0) {
			renameExpandAuditFile = false;
			renameFSFile = false;
		}

		// A prefix with no processed file has nothing to rename.
		if (strippedCurDayFSLogFile.length() == 0) {
			renameFSFile = false;
		}
		if (strippedCurDayDBLogFile.length() == 0) {
			renameDBFile = false;
		}
		if (strippedCurDayExpandAuditLogFile.length() == 0) {
			renameExpandAuditFile = false;
		}

		// The .part name marks the output as partial so the next run deletes and re-expands it.
		if (renameFSFile) {
			RenameCurDayFile(curDayFSLogFileOutPath);
		}
		if (renameDBFile) {
			RenameCurDayFile(curDayDBLogFileOutPath);
		}
		if (renameExpandAuditFile) {
			RenameCurDayFile(curDayExpandAuditLogFileOutPath);
		}

		long endTime = System.currentTimeMillis();

		if (verbose) {
			if (endTime > beginTime) {
				LOG.info("Phase1 Summary for NodeName = " + nodeName + "\nProcessingTime (in ms) = "
						+ (endTime - beginTime) + "\nNumber of audit logs read = " + metrics.nCount
						+ "\nSize of audit logs processed = " + metrics.nSize);
			}
		}

		// Same lock as the parsingTime update in ExpandAuditLogPhase1, so totals from parallel
		// tasks are not lost.
		synchronized (this) {
			convertedSize += metrics.nSize;
			numRecords += metrics.nCount;
		}
	}

	/**
	 * X.json becomes X.part.json and X.pending.json becomes X.part.pending.json; a path that no
	 * longer exists is left alone.
	 */
	void RenameCurDayFile(Path opath) throws Exception {
		if (fs.exists(opath) == false) {
			return;
		}
		Path newopath;
		if (opath.toString().endsWith(".pending" + JSONSUFFIX)) {
			int last = opath.toString().lastIndexOf(".pending" + JSONSUFFIX);
			newopath = new Path(opath.toString().substring(0, last) + ".part.pending" + JSONSUFFIX);
		} else {
			int last = opath.toString().lastIndexOf(JSONSUFFIX);
			newopath = new Path(opath.toString().substring(0, last) + ".part" + JSONSUFFIX);
		}
		fs.rename(opath, newopath);
	}

	/**
	 * Returns false only when the list file exists, is a regular file, has at least one line,
	 * every line read parses as an integer and none equals volId; lines "5" and "7" reject volume
	 * 9 but accept 7. Missing files, empty files, unreadable files and a non-numeric line all
	 * return true, so the input is processed.
	 */
	boolean checkVolListFile(String pathStr, int volId) {
		Path volListPath = new Path(pathStr);
		try {
			if (fs.exists(volListPath) == true && fs.isFile(volListPath)) {
				FSDataInputStream in = fs.open(volListPath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				boolean res = false;
				int fileVolId = 0;
				long lineNumber = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					try {
						fileVolId = Integer.parseInt(line);
					} catch (java.lang.NumberFormatException e) {
						LOG.error("Found Invalid VolId = " + volId + " in vollist file = " + volListPath
								+ " at line number = " + lineNumber);
						res = true;
						break;
					}
					if (volId == fileVolId) {
						res = true;
						break;
					}
				}
				reader.close();
				in.close();
				if (lineNumber == 0) {
					LOG.error("Found Invalid vollist file = " + volListPath + " with zero size");
					return true;
				}
				return res;
			}
		} catch (IOException e) {
			LOG.error("IOException", e);
		}
		return true;
	}

	/**
	 * Streams one input through ExpandAuditLogPhase1 line by line. Outside a read-only pass it
	 * writes to opath and deletes it again if no line was written; the caller renames the result
	 * according to the returned value.
	 */
	FileParseResult ExpandAuditLogFilePhase1(Path ipath, Path opath, boolean readOnly, Metrics metrics,
			TaskInfo taskinfo) throws Exception {

		FSDataInputStream in = null;
		FSDataOutputStream out = null;

		try {
			in = fs.open(ipath);
		} catch (IOException e) {
			LOG.error("Audit Log File Open Exception", e);
			return FileParseResult.NONE;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 4 * 1024 * 1024);
		BufferedWriter writer = null;
		// In read-only passes the writer stays null; ExpandAuditLogPhase1 writes only on
		// non-read-only matching records, so it is never used then.
		if (!readOnly) {
			out = fs.create(opath);
			writer = new BufferedWriter(new OutputStreamWriter(out), 2 * 1024 * 1024);
		}
		String line;
		boolean logsWritten = false;
		boolean pending = false;
		long linenum = 0;
		JSONParser jsonParser = new JSONParser(-1);
		while ((line = reader.readLine()) != null) {
			// Every line counts toward metrics, whether or not it matches the volume.
			metrics.nCount++;
			metrics.nSize += line.length();
			linenum++;
			// Lines over 1 MiB are only logged; they are still processed.
			if (line.length() > 1024 * 1024) {
				LOG.error("Phase1: Read very long record from file " + ipath.toString() + ", line-num " + linenum
						+ ", length " + line.length() + ", Record [" + line + "]");
			}
			taskinfo.lines = linenum;
			LogParseResult res;
			res = ExpandAuditLogPhase1(writer, jsonParser, line, readOnly, ipath.toString(), linenum);
			if (res == LogParseResult.FIDEXPANDED) {
				logsWritten = true;
			} else if (res == LogParseResult.FIDEXPANDFAILED) {
				logsWritten = true;
				pending = true;
			} else if (res == LogParseResult.JSONPARSEFAILED) {
				LOG.error("Failure Json Decode: Log file = " + ipath.toString() + "\nLog = " + line);
			}
		}
		reader.close();
		in.close();
		if (!readOnly) {
			writer.close();
			out.close();
			// A file with no matching records leaves no output, and NONE keeps it out of the
			// current-day tracking.
			if (logsWritten == false) {
				fs.delete(opath, false);
				return FileParseResult.NONE;
			} else {
				if (pending == true) {
					return FileParseResult.PENDING;
				} else {
					return FileParseResult.COMPLETED;
				}
			}
		}
		return FileParseResult.NONE;
	}

	/**
	 * Handles one line: returns VOLIDMISMATCH for empty or other-volume lines and JSONPARSEFAILED
	 * for bad JSON. For a match it feeds create and delete records to the handlers, then writes
	 * the record with a Path field added for each resolvable fid, the volume name, the user name
	 * and permission text.
	 */
	LogParseResult ExpandAuditLogPhase1(BufferedWriter writer, JSONParser parser, String line, boolean readOnly,
			String ipathStr, long linenum) throws Exception {
		// Substring prefilter skips parsing for most foreign lines; volume 12 also passes any line
		// containing "12" anywhere, so the exact field check follows after parsing.
		if (line.length() != 0 && line.contains(volIdStr)) {

			long beginTime = System.currentTimeMillis();
			LinkedHashMap ijsonObj;

			try {
				// DEFAULT_ORDERED keeps the input key order, so output records list fields in the
				// same order; a non-object top level, such as an array, fails the cast.
				ijsonObj = (LinkedHashMap) parser.parse(line, JSONValue.defaultReader.DEFAULT_ORDERED);
			} catch (ParseException e) {
				LogErrorAndContinue("JsonParse Exception in Log File = " + ipathStr + ":" + linenum + " Line = " + line
						+ "\nposition = " + e.getPosition(), e);
				return LogParseResult.JSONPARSEFAILED;
			} catch (ClassCastException e) {
				LogErrorAndContinue("Unexpected Exception during json parse\nLog file = " + ipathStr + ":" + linenum
						+ "\nmessage = " + e.toString());
				return LogParseResult.JSONPARSEFAILED;
			}
			long endTime = System.currentTimeMillis();
			if (endTime > beginTime) {
				// parsingTime is shared by all worker threads, hence the lock.
				synchronized (this) {
					parsingTime = parsingTime + endTime - beginTime;
				}
			}

			// toString makes a numeric 12 compare equal to volIdStr "12".
			if (ijsonObj.containsKey(VOLUMEID) && volIdStr.equals(ijsonObj.get(VOLUMEID).toString())) {
				String operation = null;
				if (ijsonObj.get("operation") != null) {
					operation = ijsonObj.get("operation").toString();
				}

				// Create records are collected even in read-only passes, before the early return
				// below.
				if (operation != null
						&& (operation.equals("CREATE") || operation.equals("CREATESYM") || operation.equals("MKDIR")
								|| operation.equals("DB_TABLECREATE"))) {
					HandleCreateRecord(ijsonObj, ipathStr);
				}
				if (readOnly) {
					return LogParseResult.READONLY;
				}
				// Delete records are fed to the handler only in writing passes.
				if (operation != null && (operation.equals("DELETE") || operation.equals("RMDIR"))) {
					HandleDeleteRecord(ijsonObj, ipathStr);
				}

				boolean expFailed = false;
				LinkedHashMap ojsonObj = new LinkedHashMap();
				Iterator iter = ijsonObj.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					// Every key ending in Fid is resolved in order: path cache, delete handler,
					// then getMountPathFid unless the fid already failed. A success adds a key
					// with every "Fid" replaced by "Path", e.g. "parentFid" gives "parentPath",
					// placed before the fid key.
					if (key.endsWith("Fid")) {
						String expandedFid = null;
						if (fidPathMap.get(value) != null) {
							expandedFid = fidPathMap.get(value).toString();
						} else if (deleteRecordHandling.get(value) != null) {
							expandedFid = deleteRecordHandling.get(value).toString();
						} else {
							try {
								expandedFid = null;
								if (failedAttrFid.get(value) == null) {
									expandedFid = fs.getMountPathFid(value);
								}
							} catch (IOException e) {
								/*
								 * Do not fail for invalid fid in input
								 */
								LogErrorAndContinue("getMountPath failed for invalid fid = " + value
										+ " in log file = " + ipathStr + "\naudit log = " + line);
								expandedFid = null;
							}
							/*
							 * Remember either the resolved path or the failed
							 * fid so that we dont overwork
							 */
							if (expandedFid != null) {
								// Only paths from getMountPathFid are cached here; paths from the
								// delete handler are looked up again on each record.
								fidPathMap.put(value, expandedFid);
							} else {
								failedAttrFid.putIfAbsent(value, "1");
							}
						}
						if (expandedFid != null) {
							ojsonObj.put(key.replace("Fid", "Path"), expandedFid);
							ojsonObj.put(key, value);
						} else {
							// The fid is kept without a path and the line is marked failed, which
							// makes the file pending; phase 2 adds the path later.
							ojsonObj.put(key, value);
							expFailed = true;
						}
					} else if (volName.length() != 0 && key.equals(VOLUMEID)) {
						ojsonObj.put("VolumeName", volName);
						ojsonObj.put(VOLUMEID, entry.getValue());
					} else if (key.equals("uid")) {
						String userName = "";
						try {
							int uidInt = Integer.parseInt(value);
							if (userMap.get(uidInt) != null) {
								userName = userMap.get(uidInt).toString();
							} else { // If no value, execute the shell cmd to
										// extract uid and put it in map
								userName = ExecuteCommand("getent passwd " + value);
								/*
								 * userName output is as follows
								 * root:x:0:0:root:/root:/bin/bash
								 */
								if (userName.indexOf(':') != -1) {
									userName = userName.substring(0, userName.indexOf(':'));
								}
								if (userName.length() > 0) {
									userMap.putIfAbsent(uidInt, userName);
								}
							}
						} catch (java.lang.NumberFormatException e) {
							LOG.error("Found Invalid userId = " + value);
						}
						if (userName.length() > 0) {
							ojsonObj.put("user", userName);
							ojsonObj.put("uid", entry.getValue());
						} else {
							ojsonObj.put("uid", entry.getValue());
						}
					} else if (key.equals("accessReq") || key.equals("accessResp")) {
						// The value is read as octal and each bit maps to a word: "41" is 33, bits
						// 0x1 and 0x20, giving "read,execute"; the trailing comma is trimmed and
						// the original value is written back as a string.
						StringBuilder expandedPerm = new StringBuilder();
						try {
							int nfsPerm = Integer.parseInt(value, 8);
							if ((nfsPerm & 0x1) == 0x1) {
								expandedPerm.append("read,");
							}
							if ((nfsPerm & 0x2) == 0x2) {
								expandedPerm.append("lookup,");
							}
							if ((nfsPerm & 0x4) == 0x4) {
								expandedPerm.append("modify,");
							}
							if ((nfsPerm & 0x8) == 0x8) {
								expandedPerm.append("extend,");
							}
							if ((nfsPerm & 0x10) == 0x10) {
								expandedPerm.append("delete,");
							}
							if ((nfsPerm & 0x20) == 0x20) {
								expandedPerm.append("execute,");
							}
							if (expandedPerm.length() > 0) {
								expandedPerm.setLength(expandedPerm.length() - 1);
							}
						} catch (java.lang.NumberFormatException e) {
							LOG.error("Found Invalid accessReq or accessResp = " + value);
						}
						if (expandedPerm.length() > 0) {
							ojsonObj.put(key + "InText", expandedPerm.toString());
						}
						ojsonObj.put(key, value);
					} else {
						ojsonObj.put(key, entry.getValue());
					}
				}
				// Serialises the rebuilt map, keeping the insertion order built above.
				String expandedLog = JSONValue.toJSONString(ojsonObj);
				// toJSONString seems to be escaping / as \/ unnecessarily.
				// Fix this post processing
				expandedLog = expandedLog.replace("\\/", "/");
				writer.write(expandedLog + "\n");
				if (expFailed) {
					return LogParseResult.FIDEXPANDFAILED;
				}
				return LogParseResult.FIDEXPANDED;
			}
			// Parsed, but the volumeId field is missing or names another volume.
			return LogParseResult.VOLIDMISMATCH;
		}
		return LogParseResult.VOLIDMISMATCH;
	}

	/**
	 * Takes tableFid over childFid and srcName over childName, and passes the triple on only when
	 * all three are present and both fids pass isFidString; otherwise the record is logged or
	 * ignored.
	 */
	void HandleCreateRecord(LinkedHashMap ijsonObj, String ipathStr) throws Exception {
		String cFid = null, pFid = null, cName = null;
		if (ijsonObj.get(CHILDFID) != null) {
			cFid = ijsonObj.get(CHILDFID).toString();
		}
		if (ijsonObj.get(TABLEFID) != null) {
			cFid = ijsonObj.get(TABLEFID).toString();
		}
		if (ijsonObj.get(PARENTFID) != null) {
			pFid = ijsonObj.get(PARENTFID).toString();
		}
		if (ijsonObj.get(CHILDNAME) != null) {
			cName = ijsonObj.get(CHILDNAME).toString();
		}
		if (ijsonObj.get(SRCNAME) != null) {
			cName = ijsonObj.get(SRCNAME).toString();
		}
		if (cFid != null && pFid != null && cName != null) {
			if (!MapRFileSystem.isFidString(cFid)) {
				LOG.error("Invalid Child Fid = " + cFid + " in log file = " + ipathStr);
				return;
			}
			if (MapRFileSystem.isFidString(pFid) == false) {
				LOG.error("Invalid parent Fid = " + pFid + " in log file = " + ipathStr);
				return;
			}
			createRecordHandling.ProcessCreateRecord(pFid, cFid, cName);
		}
	}

	/**
	 * Uses only childFid, parentFid and childName, without the table and source-name variants used
	 * for creates; incomplete records are ignored.
	 */
	void HandleDeleteRecord(LinkedHashMap ijsonObj, String ipathStr) throws Exception {
		String cFid = null, pFid = null, cName = null;
		if (ijsonObj.get(CHILDFID) != null) {
			cFid = ijsonObj.get(CHILDFID).toString();
		}
		if (ijsonObj.get(PARENTFID) != null) {
			pFid = ijsonObj.get(PARENTFID).toString();
		}
		if (ijsonObj.get(CHILDNAME) != null) {
			cName = ijsonObj.get(CHILDNAME).toString();
		}
		if (cFid != null && pFid != null && cName != null) {
			deleteRecordHandling.ProcessDeleteRecord(pFid, cFid, cName, ipathStr);
		}
	}

	/*
	 * PHASE2 algorithm After we gone through all the audit logs, we will have all
	 * file create/mkdir records in the create record handling. Resolve all
	 * those fids first. For all the pending files in Phase1, read through the
	 * saved audit log file and write the complete record with paths resolved
	 * from the delete or create record handling.
	 */
	public void Phase2Expand() throws Exception {
		long beginTime = System.currentTimeMillis();

		// All create records are resolved before any worker starts, so GetFullPathForFid in
		// ExpandAuditLogPhase2 sees the complete set.
		createRecordHandling.ResolveAllFids();
		FileStatus[] fileStatus = fs.listStatus(outputPath);
		Path[] paths = FileUtil.stat2Paths(fileStatus);
		Collection<Future> futures = new LinkedList<Future>();
		// Output subdirectories mirror the node and instance layout of phase 1; each gets one
		// task, and plain files at this level are only logged.
		for (Path path : paths) {
			// Each thread takes one node input

			if (!fs.isDirectory(path)) {
				LOG.error("Unexpected non directory path at = " + path.toString());
				continue;
			}
			Callable<Void> workItem = new ExpandAuditLogNodePhase2ExecutorService(this, path);
			futures.add(expandAuditLogClusterPool.submit(workItem));

			FileStatus[] instances = fs.listStatus(path);
			for (FileStatus s : instances) {
				if (s.isDirectory()) {
					Path[] instancePathArr = FileUtil.stat2Paths(new FileStatus[] { s });
					Path instancePath = instancePathArr[0];
					// Each instance has its own directory in the output path
					Callable<Void> instanceWorkItem = new ExpandAuditLogNodePhase2ExecutorService(this, instancePath);
					futures.add(expandAuditLogClusterPool.submit(instanceWorkItem));
				}
			}

		}

		// Waits for all tasks; a task's exception is rethrown here wrapped in an
		// ExecutionException.
		for (Future future : futures) {
			future.get();
		}

		long endTime = System.currentTimeMillis();
		if (verbose) {
			if (endTime > beginTime) {
				processingTime = endTime - beginTime;
			}
			LOG.info("Phase2 Summary:\n" + "Procesing time (secs) = " + (processingTime / 1000) + "\n"
					+ "Converted size = " + convertedSize + "\n" + "NumRecords = " + numRecords);
		}
	}

	// iterate over all the pending files
	void ExpandAuditLogNodePhase2(Path nodePath) throws Exception {
		FileStatus[] fileStatus = fs.listStatus(nodePath);
		FileUtil.stat2Paths(fileStatus);

		for (int i = 0; i < fileStatus.length; i++) {
			Path ipath = fileStatus[i].getPath();
			if (!fs.isFile(ipath) || fileStatus[i].getLen() == 0) {
				continue;
			}
			if (!ipath.toString().endsWith(".pending" + JSONSUFFIX)) {
				continue;
			}
			LOG.info("ExpandAuditLogNodePhase2: Processing pending file = " + ipath.toString());
			int last = ipath.toString().lastIndexOf(".pending" + JSONSUFFIX);
			Path opath = new Path(ipath.toString().substring(0, last) + JSONSUFFIX);
			Path otpath = new Path(ipath.toString().substring(0, last) + ".inPhase2");
			boolean res = ExpandAuditLogFilePhase2(ipath, otpath);
			fs.delete(ipath, false);
			if (res) {
				fs.rename(otpath, ipath);
				LogInfo("Pending fids after phase2 in file = " + ipath.toString());
			} else {
				fs.rename(otpath, opath);
			}
		}
	}

	/**
	 * Returns true when at least one written line still has an unresolved fid.
	 */
	boolean ExpandAuditLogFilePhase2(Path ipath, Path opath) throws Exception {

		FSDataInputStream in = fs.open(ipath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		FSDataOutputStream out = fs.create(opath);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		String line;
		LOG.info("Phase2: Started processing file " + ipath.toString());
		boolean pending = false;
		long linenum = 0;
		JSONParser jsonParser = new JSONParser(-1);
		while ((line = reader.readLine()) != null) {
			linenum++;
			if (line.length() > 1024 * 1024) {
				LOG.error("Phase2: Read very long record from file " + ipath.toString() + ", line-num " + linenum
						+ ", length " + line.length() + ", Record [" + line + "]");
			}
			if (ExpandAuditLogPhase2(writer, jsonParser, line)) {
				pending = true;
			}
		}
		reader.close();
		in.close();
		writer.close();
		out.close();
		LOG.info("Phase2: Finished processing file " + ipath.toString());
		return pending;
	}

	/**
	 * Rewrites one line from a pending file and returns true if any fid in it stayed unresolved. A
	 * line that fails to parse is logged and not written to the output, and counts as resolved.
	 */
	boolean ExpandAuditLogPhase2(BufferedWriter writer, JSONParser parser, String line) throws Exception {
		boolean pending = false;
		long beginTime = System.currentTimeMillis();
		LinkedHashMap ijsonObj = null;
		try {
			ijsonObj = (LinkedHashMap) parser.parse(line, JSONValue.defaultReader.DEFAULT_ORDERED);
		} catch (ParseException e) {
			LOG.error("Phase2: ParseException line = " + line + ", len " + line.length() + ", position = "
					+ e.getPosition(), e);
			return pending;
		} catch (ClassCastException e) {
			LOG.error("Phase2: ClassCastException line = " + line + ", len " + line.length(), e);
			return pending;
		}
		long endTime = System.currentTimeMillis();
		if (endTime > beginTime) {
			parsingTime = parsingTime + (endTime - beginTime);
		}
		LinkedHashMap ojsonObj = new LinkedHashMap();
		Iterator iter = ijsonObj.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			if (key.endsWith("Fid")) {
				// Fids whose Path key already holds a real path are copied unchanged; only missing
				// or "UnResolved Path" entries are retried.
				if (ijsonObj.containsKey(key.toString().replace("Fid", "Path")) == true
						&& !"UnResolved Path".equals(String.valueOf(ijsonObj.get(key.toString().replace("Fid", "Path"))))) {
					ojsonObj.put(entry.getKey(), entry.getValue());
					continue;
				}
				// Both handlers are asked and the longer answer wins, e.g. "/a/b" against "/a/b/c"
				// gives "/a/b/c"; with only one answer that one is used.
				String fidExpD = deleteRecordHandling.get(value);
				String fidExpC = createRecordHandling.GetFullPathForFid(value);
				String fidExp = null;
				if (fidExpD == null) {
					fidExp = fidExpC;
				} else if (fidExpC == null) {
					fidExp = fidExpD;
				} else if (fidExpD.length() > fidExpC.length()) {
					fidExp = fidExpD;
				} else {
					fidExp = fidExpC;
				}
				if (fidExp != null) {
					// For a record marked in an earlier pass, the Path key was already copied with
					// the placeholder, and this put overwrites its value while keeping its
					// position.
					ojsonObj.put(key.toString().replace("Fid", "Path"), fidExp);
					ojsonObj.put(key, value);
				} else {
					// The placeholder keeps the line pending, so the file stays .pending.json and
					// a later phase 2 run retries it.
					fidExp = "UnResolved Path";
					pending = true;
					ojsonObj.put(key.toString().replace("Fid", "Path"), fidExp);
					ojsonObj.put(key, value);
					LOG.info("Path resolution failed for Fid " + value);
				}
			} else {
				ojsonObj.put(key, entry.getValue());
			}
		}
		String expandedLog = JSONValue.toJSONString(ojsonObj);
		// toJSONString seems to be escaping / as \/ unnecessarily. Fix this
		// post processing
		expandedLog = expandedLog.replace("\\/", "/");
		writer.write(expandedLog + "\n");
		return pending;
	}

	/**
	 * Runs the command, splitting it on whitespace, waits for it and returns its first stdout line
	 * trimmed. A non-zero exit or any exception is logged and returns an empty string, which
	 * callers treat as no result.
	 */
	String ExecuteCommand(String command) {

		StringBuffer output = new StringBuffer();
		try {
			Process p = Runtime.getRuntime().exec(command);
			int status = p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			if (status == 0) {
				if ((line = reader.readLine()) != null) {
					output.append(line);
				}
			} else {
				LOG.error("execute Command = " + command + " status = " + status);
			}
		} catch (Exception e) {
			LOG.error("ExecuteCommand Exception", e);
		}
		return output.toString().trim();
	}

	/**
	 * Pool task that runs ExpandAuditLogNodePhase1 for one directory; its exception reaches
	 * Phase1Expand through the Future.
	 */
	class ExpandAuditLogNodePhase1ExecutorService implements Callable<Void> {
		ExpandAuditLogCluster expandAuditLogCluster;
		Path auditPath;
		String nodeName;

		ExpandAuditLogNodePhase1ExecutorService(ExpandAuditLogCluster expandAuditLogCluster, String nodeName,
				Path auditPath, TaskInfo task) {
			this.expandAuditLogCluster = expandAuditLogCluster;
			this.nodeName = nodeName;
			this.auditPath = auditPath;
			taskinfo = task;
		}

		TaskInfo taskinfo;

		@Override
		public Void call() throws Exception {
			expandAuditLogCluster.ExpandAuditLogNodePhase1(auditPath, nodeName, taskinfo);
			return null;
		}
	}

	/**
	 * Pool task that runs ExpandAuditLogNodePhase2 for one output directory; its exception reaches
	 * Phase2Expand through the Future.
	 */
	class ExpandAuditLogNodePhase2ExecutorService implements Callable<Void> {
		ExpandAuditLogCluster expandAuditLogCluster;
		Path nodePath;

		ExpandAuditLogNodePhase2ExecutorService(ExpandAuditLogCluster expandAuditLogCluster, Path nodePath) {
			this.expandAuditLogCluster = expandAuditLogCluster;
			this.nodePath = nodePath;
		}

		@Override
		public Void call() throws Exception {
			expandAuditLogCluster.ExpandAuditLogNodePhase2(nodePath);
			return null;
		}
	}
}
