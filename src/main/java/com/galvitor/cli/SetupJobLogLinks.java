/*
 * Command entry point that sets up links to a job's logs from its job id. executeRealCommand trims
 * the jobid, todir and optional jobconf parameters and then routes on the jobid's prefix. An id
 * starting with application, together with a non-empty target directory, is handed to
 * SetupYarnAppLogLinks, whose failures become error 10003. Ids starting with job, and every other
 * non-empty id, are rejected with error 22. Every path returns the same CommandOutput, with any
 * errors attached to its hierarchy.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * This is just an entry-point for the different logging systems, based on the job Id.
 */
@SuppressWarnings("deprecation")
public final class SetupJobLogLinks extends CLIBaseClass implements CLIInterface {
  
  private static final PathFilter jobLogFileFilter = new PathFilter() {

    @Override
    public boolean accept(Path p) {
      final String pathName = p.getName();
      return !pathName.endsWith(".xml") && !pathName.endsWith("_metrics");
    }
    
  };

  private static final Log LOG = LogFactory.getLog(SetupJobLogLinks.class);
  
  private static final String CENTRAL_LOGVIEWDIR_PROP = "mapr.centrallogview.dir";
  
  private final Configuration conf = new Configuration();
  
  private Path jobsDonePath;
  private String localVolumesPath;
  private String centralLogDirName;
  private String centralLogViewDirName;
  private FileSystem maprFS;

  public SetupJobLogLinks(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    final OutputHierarchy out = new OutputHierarchy();
    final CommandOutput output = new CommandOutput();
    output.setOutput(out);
    // Null parameters become empty strings after trimming, so one isEmpty check covers both
    // missing and blank values.
    final String jobidArg = getParamTextValue("jobid", 0);
    final String jobid = jobidArg == null ? "" : jobidArg.trim();
    final String viewDirArg = getParamTextValue("todir", 0);
    final String viewDir = viewDirArg == null ? "" : viewDirArg.trim();
    final String confFileArg = isParamPresent("jobconf") ? getParamTextValue("jobconf", 0) : null;
    final String confFile = confFileArg == null ? "" : confFileArg.trim();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Parsed arguments: " + jobid + ", " + viewDir + ", " + confFile);
    }

    if (jobid.isEmpty()) {
      // The message shows the untrimmed argument, so a missing id appears as <null> and a blank
      // one keeps its spaces.
      out.addError(new OutputError(22, "Invalid job id: <" + jobidArg + ">"));
      return output;
    }
    if (jobid.startsWith("application")) {
      
      // The target directory is checked only after the prefix matches, so an unsupported id is
      // reported even when todir is blank.
      if (viewDir.isEmpty()) {
        out.addError(new OutputError(22, "Invalid directory name: <" + viewDirArg + ">"));
        return output;
      }
      try {
        // Cases that SetupYarnAppLogLinks handles by printing to standard error and returning,
        // such as an invalid id or an unknown application, add no error here.
        new SetupYarnAppLogLinks(jobid, viewDir).run();
      } catch (Exception e) {
        // Any exception from the link setup, including YARN and I/O failures, is reported with its
        // message appended directly to the text.
        out.addError(new OutputError(10003, "Failed to create job log links."+e.getMessage()));
      }
      return output;
      
    } else if (jobid.startsWith("job")) {

      out.addError(new OutputError(22, "Hadoop v1 is not supporetd"));
      return output;        

    } else if (!jobid.startsWith("job")) {
      // The logging system is unknown
      out.addError(new OutputError(22, "Only YARN applications are supported, job names starts with \"application\""));
      return output;
    }

    if (!confFile.isEmpty()) {
      conf.addResource(new Path(confFile));
    }
    if (viewDir.isEmpty()) {
      out.addError(new OutputError(22, "Invalid directory name: <" + viewDirArg + ">"));
      return output;
    }
    conf.set(CENTRAL_LOGVIEWDIR_PROP, viewDir);
    
    return output;
  }

}
