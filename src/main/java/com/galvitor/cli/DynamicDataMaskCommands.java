/*
 * Implements the CLI commands "table cf column datamask set|get|remove", which attach, show or
 * clear a named data mask on one column of a table's column family. executeRealCommand dispatches
 * on the matched subcommand name. Set and remove both go through editDataMask; remove passes an
 * empty mask name, which becomes mask id 0. The table path is made absolute under /user/<login>,
 * and the family is found by name among the table's families. For a JSON table outside the
 * "default" family, column names are prefixed before comparing or storing and unprefixed for
 * display. Most failures are added to the output as errors: 10003 for I/O, 22 for CLI processing
 * and 10005 for an unknown column family.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.utils.AceHelper.DBPermission;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.proto.Dbserver.ColumnAttr;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.DataMask;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.SecurityPolicyOperation;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Each instance serves one parsed invocation and is built from the processed input and the
 * CLICommand that matched it. Implementing DBPermission lets the instance itself be passed to
 * modifyColumnFamily as the permission argument.
 */
public class DynamicDataMaskCommands extends CLIBaseClass implements CLIInterface, DBPermission {

	private static final Logger LOG = Logger.getLogger(DynamicDataMaskCommands.class);
	/**
	 * These keys both declare each subcommand's inputs and read their values, so renaming one
	 * changes the command-line flag.
	 */
	private final static String PATH_PARAM_NAME = "path";
	private final static String CFNAME_PARAM_NAME = "cfname";
	private final static String COLNAME_PARAM_NAME = "name";
	private final static String DATA_MASK_PARAM_NAME = "datamask";

	private List<String> securityPolicyTagList = new ArrayList<String>();
	/**
	 * Filled only by setTableProps from getTableProps; getDataMask works from its own local
	 * variable of the same name instead.
	 */
	private TableProperties tableProp;

	private final static String dataMaskSetUsage =
			"table cf column datamask set -path <path> -cfname <column family name> -name <column name> -datamask <data mask name> ";
	private final static String dataMaskGetUsage =
			"table cf column datamask get -path <path> -cfname <column family name> -name <column name> ";
	private final static String dataMaskRemoveUsage =
			"table cf column datamask remove -path <path> -cfname <column family name> -name <column name> ";


	/**
	 * Requires path, cfname, name and datamask. editDataMask checks the mask name against the list
	 * of defined masks before using it.
	 */
	private final static CLICommand dataMaskSetCommand = new CLICommand("set", dataMaskSetUsage,
	    DynamicDataMaskCommands.class, ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder()
	    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
			.put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true, null))
			.put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", true, null))
			.put(DATA_MASK_PARAM_NAME, new TextInputParameter(DATA_MASK_PARAM_NAME, "data mask name", true, null)).build(),
	    null).setShortUsage(dataMaskSetUsage);

	/**
	 * Here name is optional. Without it, get reports every column in the family that carries a
	 * data mask id.
	 */
	private final static CLICommand dataMaskGetCommand = new CLICommand("get", dataMaskGetUsage,
	    DynamicDataMaskCommands.class, ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder()
	   .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
		 .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true, null))
		 .put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", false, null)).build(),
	    null).setShortUsage(dataMaskGetUsage);

	/**
	 * Takes no datamask parameter, because removal runs through editDataMask with an empty mask
	 * name.
	 */
	private final static CLICommand dataMaskRemoveCommand = new CLICommand("remove", dataMaskRemoveUsage,
	    DynamicDataMaskCommands.class, ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder()
	    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
			.put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true, null))
			.put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", true, null)).build(),
	    null).setShortUsage(dataMaskRemoveUsage);

	/**
	 * Parent "datamask" node grouping set, get and remove. Its handler class is
	 * CLIUsageOnlyCommand, while the three children name this class as their handler.
	 */
	public final static CLICommand DynamicDataMaskCommands = new CLICommand("datamask","datamask",
	    CLIUsageOnlyCommand.class,ExecutionTypeEnum.NATIVE,
	    new CLICommand[] {dataMaskSetCommand, dataMaskGetCommand, dataMaskRemoveCommand})
	    .setShortUsage("datamask "+"[set|get|remove]");

	public DynamicDataMaskCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/**
	 * Returns the same CommandOutput in every case, with errors added to its hierarchy. A failed
	 * validation therefore yields output with no nodes, and a command name matching none of the
	 * three leaves the output untouched.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {

		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);

		if (!super.validateInput()) {
			return output;
		}

		// Matching ignores case, so for example "SET" selects setDataMask.
		if(cliCommand.getCommandName().equalsIgnoreCase(dataMaskSetCommand.getCommandName())) {
			setDataMask(out);
		} else if (cliCommand.getCommandName().equalsIgnoreCase(dataMaskGetCommand.getCommandName())) {
			getDataMask(out);
		} else if (cliCommand.getCommandName().equalsIgnoreCase(dataMaskRemoveCommand.getCommandName())) {
			removeDataMask(out);
		}
		return output;
	}

	private void setDataMask(OutputHierarchy out) throws CLIProcessingException {
			// datamask is declared required, so this check normally passes; if it fails, nothing
			// is done and no error is recorded.
			if (isParamPresent(DATA_MASK_PARAM_NAME)) {
					editDataMask(out, getParamTextValue(DATA_MASK_PARAM_NAME, 0));
			}
	}

	/**
	 * Reads the table properties as the user, then lists the masked columns of the family. Each
	 * column becomes one output node with "name" and "datamask" children.
	 */
	private void getDataMask(OutputHierarchy out) throws CLIProcessingException {
		// Uses DbCommands' path transformation, whereas editDataMask uses this class's
		// getTransformedPath.
		final String tablePath =
				DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
		final String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
        TableProperties tableProp = null;
		boolean isJson = false;
		List<TableProperties> tablePropList = new ArrayList<TableProperties>();
		final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
		try {
				// The table lookup runs as the logged-in user. The result comes back through
				// tablePropList because the anonymous class can only capture effectively final
				// locals.
				new FileclientRun(getUserLoginId())
				{
					@Override
					public void runAsProxyUser() throws IOException, CLIProcessingException
					{
						RecentTablesListManager manager = RecentTablesListManagers.
										getRecentTablesListManagerForUser(DynamicDataMaskCommands.this.getUserLoginId());
						try {
							TableProperties tProp = null;
							tProp = mfs.getTableProperties(new Path(tablePath));
							tablePropList.add(tProp);
							// A successful lookup moves the path to the top of the user's
							// recent-tables list. On IOException the manager drops the entry if
							// the table no longer exists, and the exception is rethrown so the
							// outer catch reports error 10003.
							manager.moveToTop(tablePath);
						} catch(IOException e) {
							manager.deleteIfNotExist(tablePath, mfs);
							throw e;
						}
						return;
					}
				};
		} catch (IOException e) {
				out.addError(new OutputError(10003,
								e.getMessage()));
				return;
		} catch (CLIProcessingException e) {
				out.addError(new OutputError(22,
								e.getMessage()));
				return;
		}
		// Reads the entry the proxy block added; the catches above return early on any failure
		// there.
		tableProp = tablePropList.get(0);
		try {
				ByteString colName = null;
				isJson = tableProp.getAttr().getJson();
				ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);
				SchemaFamily cf = cfAttr != null ? cfAttr.getSchFamily() : null;
				if (cf != null) {
						// Only JSON tables store qualifiers of non-default families in prefixed
						// form. For example, on a JSON table with cfname "cf1", the given column
						// name goes through getPrefixedColName before it is compared with stored
						// qualifiers.
						boolean cfPrefix = (isJson && !cfName.equals("default"));
						if (isParamPresent(COLNAME_PARAM_NAME)) {
								String colNameStr = getParamTextValue(COLNAME_PARAM_NAME, 0);
								colName = cfPrefix ? ByteString.copyFromUtf8(MapRFsUtil.
												getPrefixedColName(colNameStr)) :
										ByteString.copyFromUtf8(colNameStr);
						}
						for (int i = 0; i < cfAttr.getColumnAttrCount(); i++) {
								ColumnAttr col = cfAttr.getColumnAttr(i);
								// Columns without a data mask id are skipped, so unmasked columns
								// never appear in the listing.
								if(col.hasDataMaskId()) {
										// A null colName means no name was given, so every masked
										// column matches.
										if ((colName == null) || (colName.equals(col.getQualifier()))) {
												OutputNode colNode = new OutputNode();
												String postFixCF = cfPrefix ?
														MapRFsUtil.getUnPrefixedColName(col.getQualifier().
														toStringUtf8())
														: col.getQualifier().toStringUtf8();

												// The mask id is resolved to its name through the
												// file system handle.
												String dataMaskName = "";
												int dataMaskId = 0;
												if(col != null && col.hasDataMaskId()) {
														dataMaskId = col.getDataMaskId();
														dataMaskName= mfs.getDataMaskNameFromId(dataMaskId);
												}
												colNode.addChild(new OutputNode("name",
														postFixCF));
												OutputNode columnDataMaskNode = new OutputNode("datamask", dataMaskName);
												colNode.addChild(columnDataMaskNode);
												out.addNode(colNode);
										}
								}
						}
				}
				else {
						// Reached when no family matches cfName or the matching entry has no
						// schema family.
						out.addError(new OutputError(10005,
										"Column family '" + cfName + "' is not defined" +
														" for table '" + tablePath + "'."));
				}
		} catch (IOException e) {
				out.addError(new OutputError(10003,
								e.getMessage()));
				return;
		}

	}

	/**
	 * Clearing reuses the set path with an empty name. editDataMask skips name validation for it
	 * and stores mask id 0.
	 */
	private void removeDataMask(OutputHierarchy out) throws CLIProcessingException {
		editDataMask(out, "");
	}

	/**
	 * The steps run in order: resolve the path and table type, find the family, reject non-JSON
	 * tables, validate the mask name, then send a column family change carrying only this column's
	 * mask id.
	 */
	private void editDataMask(OutputHierarchy out, String dataMaskName) throws CLIProcessingException {
		MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

		try {
            String tablePath = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
            String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);

            boolean isJson = false;
            // Stores the properties in the tableProp field; isJsonTable below reads the attribute
            // again through getTableAttr.
            getTableProps(new Path(tablePath));
            isJson = isJsonTable(tablePath);
            // For example, on a JSON table with cfname "cf1", the name "a" becomes
            // getPrefixedColName("a"). In the "default" family, or on a non-JSON table, the name
            // is used as given.
            String colName = isJson && !cfName.equals("default") ?
                MapRFsUtil.getPrefixedColName(getParamTextValue(COLNAME_PARAM_NAME, 0)) :
                getParamTextValue(COLNAME_PARAM_NAME, 0);
						ByteString colByteName = ByteString.copyFromUtf8(colName);

						ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);

            if (cfAttr == null) {
                out.addError(new OutputError(10005,
                              "Column family '" + cfName + "' is not defined" +
                              " for table '" + tablePath + "'."));
                return;
            }
						// The schema family's name is what modifyColumnFamily receives below.
						SchemaFamily schFamily =cfAttr.getSchFamily();
            if (schFamily == null) {
                out.addError(new OutputError(22,
																"Column family " + cfName + " not found under " + "table "
																+ tablePath));
                return;
            }

            // verify that this is a JSON table
            String user = getUserLoginId();
						if(!isJson) {
								out.addError(new OutputError(22, "Data Masks are " +
												"supported for JSON DB tables only")
												.setField(DATA_MASK_PARAM_NAME));
								return;
						}

						// validate the datamask to make sure it is a valid name
						if(!dataMaskName.equals("")) {
								// verify the datamask is a valid datamask
								final Set<String> dmNames = new HashSet<String>();
								// Collects the names of all defined masks as the user. An
								// exception here is reported and leaves the set empty, so the
								// empty check below also adds an error and returns.
								try {
										new FileclientRun(getUserLoginId())
										{
												@Override
												public void runAsProxyUser() throws CLIProcessingException, IOException
												{
														MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
														List<DataMask> dms = mfs.getAllDataMasks();
														for(DataMask dm : dms) {
																dmNames.add(dm.getName());
														}
												}
										};

								} catch (IOException e) {
										out.addError(new OutputError(10003, e.getMessage()));
								} catch (CLIProcessingException e) {
										out.addError(new OutputError(22, e.getMessage()));
								}
								// An empty list counts as a retrieval failure, since no name can
								// be validated against it.
								if(dmNames.isEmpty()) {
										out.addError(new OutputError(10003, "Could not retrieve data masks" +
														" for validation"));
										return;
								}
								// HashSet lookup compares exactly, so "ssn" does not match "SSN".
								if(!dmNames.contains(dataMaskName)) {
										out.addError(new OutputError(22,
														dataMaskName+" is not a valid data mask"));
										return;
								}
						}

            // update ColumnFamilyAttr to add the datamask
            ColumnAttr.Builder colAttrBuilder = ColumnAttr.newBuilder();

						colAttrBuilder.setQualifier(colByteName);
						if(!dataMaskName.equals("")) {
								// The id is looked up outside the proxy block, through the handle
								// obtained at the start of this method.
								DataMask dm = mfs.getDataMask(dataMaskName);
								colAttrBuilder.setDataMaskId(dm.getId());
						} else {
								// pass in a mask_id of 0
								colAttrBuilder.setDataMaskId(0);
						}

						// Existing column attributes are dropped so the request names only the
						// column being changed.
						ColumnFamilyAttr.Builder cfAttrBuilder = cfAttr.toBuilder();
            if (cfAttrBuilder.getColumnAttrCount() > 0) {
                cfAttrBuilder.clearColumnAttr();
            }

            // Aces, schema family and JSON family path are cleared too, leaving the new column
            // attribute plus the family's remaining fields.
            ColumnFamilyAttr newCfAttr = cfAttrBuilder.clearAces().clearSchFamily().clearJsonFamilyPath().
                addColumnAttr(colAttrBuilder.build()).build();

            // The instance is captured in a variable because inside the anonymous FileclientRun
            // "this" refers to the FileclientRun.
            DBPermission self = this;
            new FileclientRun(user) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
										// The family is addressed by its schema name, with
										// SecurityPolicyOperation.SPOP_NONE.
										mfs.modifyColumnFamily(new Path(tablePath),
                                           schFamily.getName(), newCfAttr,
																					 SecurityPolicyOperation.SPOP_NONE, self);
                }
            };
		} catch (CLIProcessingException e) {
				// Errors end here as output entries, code 22 for CLI processing and 10003 for I/O;
				// nothing is rethrown.
				out.addError(new OutputError(22, e.getMessage()));

		} catch (IOException e) {
				out.addError(new OutputError(10003, e
								.getMessage()));

		}
	}

	/**
	 * Looks up the table as the logged-in user and stores the result through setTableProps.
	 */
	private void getTableProps(Path tablePath) throws IOException,
					CLIProcessingException {
			new FileclientRun(getUserLoginId()) {
				public void runAsProxyUser() throws IOException,
								CLIProcessingException {
						MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
						TableProperties tableProp = mfs.getTableProperties(tablePath);
						setTableProps(tableProp);
				}
			};
	}

	private void setTableProps(TableProperties tableProp) {
			this.tableProp = tableProp;
	}

	/**
	 * Reads the table properties without a proxy-user block. IllegalArgumentException and
	 * IOException are both wrapped as CLIProcessingException, which editDataMask reports as error
	 * 22.
	 */
	private TableAttr getTableAttr(final String path) throws CLIProcessingException {
			try {
					MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
					TableProperties tProp = mfs.getTableProperties(new Path(path));
					return tProp.getAttr();
			} catch (IllegalArgumentException e) {
					throw new CLIProcessingException(e);
			} catch (IOException e) {
					throw new CLIProcessingException(e);
			}
	}

	private boolean isJsonTable(String path) throws CLIProcessingException {
			try {
					TableAttr attr = getTableAttr(path);
					return attr.getJson();
			} catch (IllegalArgumentException e) {
					throw new CLIProcessingException(e);
			}
	}

	/**
	 * Backslashes become slashes, and a path not starting with "/" is placed under the user's
	 * home. For example, "tables\t1" for user "u1" becomes "/user/u1/tables/t1", while "/apps/t1"
	 * is returned as given.
	 */
	public static String getTransformedPath(String path, String user)
	{
			if(path.contains("\\"))
					path = path.replace('\\', '/');

			/* Consider path as relative */
			if(!path.startsWith("/"))
			{
					path = "/user/"+user+"/"+path;
			}
			if(LOG.isDebugEnabled())
			{
					LOG.debug("Query path: "+path+", User: "+user);
			}
			return path;
	}

	/**
	 * Scans the families in listed order and returns the first whose schema family name equals
	 * cfName, or null if none does. Callers turn null into error 10005.
	 */
	private static ColumnFamilyAttr getColumnFamily(String tablePath,
																									String cfName) throws IOException, CLIProcessingException
	{
			if (LOG.isDebugEnabled())
			{
					LOG.debug("Searching for column family " + cfName);
			}
			MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
			for (ColumnFamilyAttr cf : mfs.listColumnFamily(new Path(tablePath),
							true))
			{
					// The comparison is case-sensitive.
					if (cf.getSchFamily().getName().equals(cfName))
					{
							return cf;
					}
			}
			return null;
	}

	/**
	 * Returns the trimmed value of a parameter, or null if it is not present.
	 */
	public String getCliParam(final String key) throws IOException {
			// For example, a value "  ssn " comes back as "ssn", and an absent parameter gives
			// null.
			String ret = null;
			try {
					if (isParamPresent(key)) {
							ret = getParamTextValue(key, 0);
							if (ret != null)
									ret = ret.trim();
					}
			} catch (CLIProcessingException e) {
					// Wrapping the CLIProcessingException means callers handle only IOException.
					throw new IOException(e);
			}
			return ret;
	}
}
