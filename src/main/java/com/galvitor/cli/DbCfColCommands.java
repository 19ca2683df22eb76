/*
 * Implements the command-line handlers for per-column access control in a table's column families:
 * colperm get, set and delete, plus column list. Each handler maps the table path for the login
 * user and finds the named family in the file system's column family list. It then either renders
 * the columns' ACEs into the shared OutputHierarchy, or builds a changed ColumnFamilyAttr and
 * writes it back through modifyColumnSettings. For JSON tables, qualifiers in any family other
 * than "default" are stored prefixed, so user names are prefixed on input and unprefixed on
 * output. Failures are added to the output as OutputError codes rather than thrown.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.utils.AceHelper;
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
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.proto.Dbserver.AccessControlExpression;
import com.galvitor.fs.proto.Dbserver.ColumnAttr;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.SecurityPolicyIds;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class DbCfColCommands extends CLIBaseClass implements CLIInterface,
        DBPermission {

	private static final Logger LOG = Logger.getLogger(DbCfColCommands.class);

	private static final String PATH_PARAM_NAME = "path";
	private static final String CFNAME_PARAM_NAME = "cfname";
	/**
	 * Key of the column option; listCol looks it up with the literal "name", so the two must stay
	 * equal.
	 */
	private static final String COLNAME_PARAM_NAME = "name";
	private static final String READ_PARAM_NAME = "readperm";
	private static final String WRITE_PARAM_NAME = "writeperm";
	private static final String APPEND_PARAM_NAME = "appendperm";
	private static final String ENCRYPT_PARAM_NAME = "encryptperm";
	private static final String TRAVERSE_PARAM_NAME = "traverseperm";
	private static final String UNMASKED_READ_PARAM_NAME = "unmaskedreadperm";
	public static final String COLUMNS_PARAM_NAME = "columns";
	/**
	 * Selects the field naming used by getOutputFieldName; the value "terse" switches to
	 * verboseToTerseMap, and anything else keeps verbose names.
	 */
	public static final String OUTPUT_PARAM_NAME = "output";

	public static final String START_PARAM_NAME = "start";
	public static final String LIMIT_PARAM_NAME = "limit";

	public static final int DEFAULT_TTL = Integer.MAX_VALUE;

	/**
	 * Options for get: path and cfname are required, name is an optional filter, and columns,
	 * output, start and limit are hidden with defaults "all", "verbose", 0 and Integer.MAX_VALUE.
	 */
	private final static CLICommand getCommand = new CLICommand("get",
	        "usage: table cf colperm get -path <tablepath>", DbCfColCommands.class,
	        ExecutionTypeEnum.NATIVE,
	        new Builder()
	                .put(PATH_PARAM_NAME,
	                        new TextInputParameter(PATH_PARAM_NAME, "Table path", true,
	                                null))
	                .put(CFNAME_PARAM_NAME,
	                        new TextInputParameter(CFNAME_PARAM_NAME,
	                                "Column family name", true, null))
	                .put(COLNAME_PARAM_NAME,
	                        new TextInputParameter(COLNAME_PARAM_NAME,
	                                "Column name", false, null))
	                        .put(COLUMNS_PARAM_NAME,
	                                new TextInputParameter(COLUMNS_PARAM_NAME,
	                                        "columns", false, "all")
	                                        .setInvisible(true))
	                                        .put(OUTPUT_PARAM_NAME,
	                                                new TextInputParameter(OUTPUT_PARAM_NAME,
	                                                        "verbose|terse", false, "verbose")
	                                                        .setInvisible(true))
	                                                        .put(START_PARAM_NAME,
	                                                                new IntegerInputParameter(START_PARAM_NAME,
	                                                                        "start", false, 0)
	                                                                        .setInvisible(true))
	                                                                        .put(LIMIT_PARAM_NAME,
	                                                                                new IntegerInputParameter(LIMIT_PARAM_NAME,
	                                                                                        "limit", false, Integer.MAX_VALUE)
	                                                                                        .setInvisible(true)).build(),
	                                                                                        null)
	                                                                                        .setShortUsage("table cf colperm list -path <tablepath> -cfname <cf name>");

	/**
	 * Options for set: path, cfname and name are required, and every permission option is
	 * optional, so an omitted permission gives no ACE and leaves any existing ACE of that access
	 * type in place when setCol merges.
	 */
	private final static CLICommand setCommand = new CLICommand(
	        "set",
	        "usage: table cf colperm set -path <tablepath> -cfname <cfname> -colname <column name> -traverse <traverse permission> -read <read permission> -write <write permission> -append <append permission> -encrypt <encrypt permission> (-traverse is supported for tables with tabletype=json only.)",
	        DbCfColCommands.class, ExecutionTypeEnum.NATIVE, new Builder()
	                .put(PATH_PARAM_NAME,
	                        new TextInputParameter(PATH_PARAM_NAME, "Table path", true,
	                                null))
	                .put(CFNAME_PARAM_NAME,
	                        new TextInputParameter(CFNAME_PARAM_NAME,
	                                "Column family name", true, null))
	                .put(COLNAME_PARAM_NAME,
	                        new TextInputParameter(COLNAME_PARAM_NAME,
	                                "Column name", true, null))
	                .put(READ_PARAM_NAME,
	                        new TextInputParameter(READ_PARAM_NAME,
	                                "Read column permission settings", false, null))
	                .put(UNMASKED_READ_PARAM_NAME,
	                        new TextInputParameter(UNMASKED_READ_PARAM_NAME,
	                                "Unmasked Read Permissions", false, null))
	                .put(WRITE_PARAM_NAME,
	                        new TextInputParameter(WRITE_PARAM_NAME,
	                                "Write column permission settings", false, null))
	                .put(APPEND_PARAM_NAME,
	                        new TextInputParameter(APPEND_PARAM_NAME,
	                                "Append column permission settings", false, null))
	                                .put(ENCRYPT_PARAM_NAME,
	                                        new TextInputParameter(ENCRYPT_PARAM_NAME,
	                                                "Encrypt column permission settings", false, null)
	                                                .setInvisible(true))
	                                                .put(TRAVERSE_PARAM_NAME,
	                                                        new TextInputParameter(TRAVERSE_PARAM_NAME,
	                                                                "Traverse column permission settings", false, null)).build(),
	                                                                null).setShortUsage(
	                                                                        "table cf colperm create -path <tablepath> -cfname <cfname> -colname <column name> -traverse <traverse permission> -read <read permission> -write <write permission> -append <append permission> -encrypt <encrypt permission>");

	/**
	 * Options for delete: all three are required, because deleteCol must locate exactly one
	 * column.
	 */
	private final static CLICommand deleteCommand = new CLICommand("delete",
	        "usage: table cf colperm delete -path <tablepath> -cfname <cfname> -colname <colname>",
	        DbCfColCommands.class, ExecutionTypeEnum.NATIVE, new Builder()
	                .put(PATH_PARAM_NAME,
	                        new TextInputParameter(PATH_PARAM_NAME, "Table path", true,
	                                null))
	                .put(CFNAME_PARAM_NAME,
	                        new TextInputParameter(CFNAME_PARAM_NAME,
	                                "Column family name", true, null))
	                .put(COLNAME_PARAM_NAME,
	                        new TextInputParameter(COLNAME_PARAM_NAME,
	                                "Column name", true, null)).build(), null)
	                                .setShortUsage("table cf col delete -path <tablepath> -cfname <cfname> -colname <colname>");

	/**
	 * Options for column list: name is optional; without it every column of the family is listed.
	 */
	private final static CLICommand listCommand = new CLICommand(
	        "list",
	        "usage: table cf column list -path <tablepath> -cfname <column family name> [-colname <colname>]",
	        DbCfColCommands.class, ExecutionTypeEnum.NATIVE, new Builder()
	                .put(PATH_PARAM_NAME,
	                        new TextInputParameter(PATH_PARAM_NAME, "Table path", true,
	                                null))
	                .put(CFNAME_PARAM_NAME,
	                        new TextInputParameter(CFNAME_PARAM_NAME,
	                                "Column family name", true, null))
	                .put(COLNAME_PARAM_NAME,
	                        new TextInputParameter(COLNAME_PARAM_NAME,
	                                "Column name", false, null)).build(), null)
	                                .setShortUsage(
	                                        "table cf column list -path <tablepath> -cfname <column family name> [-colname <colname>]");

	/**
	 * Group node for get, set and delete; list is reached only through cfColumnCommands.
	 */
	public static final CLICommand cfColCommands = new CLICommand(
	        "colperm",
	        "colperm [get|set|delete]",
	        CLIUsageOnlyCommand.class,
	        ExecutionTypeEnum.NATIVE,
	        new CLICommand[] {
	                getCommand,
	                setCommand,
	                deleteCommand
	        }).setShortUsage("table cf colperm [get|set|delete]");

	/**
	 * Group node for column: list is handled by this class, while the security policy and data
	 * mask subcommands come from their own command classes.
	 */
	public static final CLICommand cfColumnCommands = new CLICommand(
	        "column",
	        "column [list|securitypolicy|datamask]",
	        CLIUsageOnlyCommand.class,
	        ExecutionTypeEnum.NATIVE,
	        new CLICommand[] {
	                listCommand,
	                DbCfColumnSecurityPolicyCommands.DbCfColumnSecurityPolicyCommands,
	                DynamicDataMaskCommands.DynamicDataMaskCommands
	         }).setShortUsage("table cf column");

	public DbCfColCommands(ProcessedInput parsedInput, CLICommand subCommand) {
		super(parsedInput, subCommand);
	}

	/**
	 * Dispatches on the subcommand name, ignoring case; every handler writes into the same
	 * hierarchy, so the same CommandOutput is returned in every case, and a name matching none of
	 * the four leaves it empty.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		OutputHierarchy outputHierarchy = new OutputHierarchy();
		CommandOutput commandOutput = new CommandOutput();
		commandOutput.setOutput(outputHierarchy);

		// Invalid input stops here, before any table or family is looked up.
		if (!super.validateInput()) {
			return commandOutput;
		}

		if (cliCommand.getCommandName().equalsIgnoreCase(setCommand.getCommandName())) {
			setCol(outputHierarchy);
		} else if (cliCommand.getCommandName().equalsIgnoreCase(
		        deleteCommand.getCommandName())) {
			deleteCol(outputHierarchy);
		} else if (cliCommand.getCommandName().equalsIgnoreCase(
		        getCommand.getCommandName())) {
			getCol(outputHierarchy);
		} else if (cliCommand.getCommandName().equalsIgnoreCase(
		        listCommand.getCommandName())) {
			listCol(outputHierarchy);
		}

		return commandOutput;
	}

	/**
	 * Lists the family's column attributes, or only the one named by -name, with their ACEs and,
	 * for JSON tables, their security policy names and data mask name. All of the work runs inside
	 * the FileclientRun body; an IOException from it becomes error 10003 and a
	 * CLIProcessingException becomes error 22.
	 */
	private void listCol(final OutputHierarchy out) throws CLIProcessingException {
		// The path given by the user is mapped for the login user before any use; every handler
		// does the same.
		final String tablePath = DbCommands.getTransformedPath(
		        getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
		try {
			new FileclientRun(getUserLoginId()) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
					// This read happens before the inner try, so an IOException here skips the
					// recent-list cleanup and goes straight to error 10003.
					TableProperties tProp = mfs.getTableProperties(new Path(tablePath));
					// Per-user recent tables list: the table moves to the top after a successful
					// listing and is removed after an IOException if it no longer exists.
					RecentTablesListManager manager =

					RecentTablesListManagers
					        .getRecentTablesListManagerForUser(getUserLoginId());

					boolean isJson = tProp.getAttr().getJson();
					try {
						String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
						ColumnFamilyAttr cfa = getColumnFamily(tablePath, cfName);
						// A missing family is reported as error 10005 and ends the listing without
						// touching the recent list.
						if (cfa == null) {
							out.addError(new OutputError(10005,
							        "Column family" + " " + "'" + cfName + "' is not defined for "
							                + "table" + " '" + tablePath + "'."));
							return;
						}

						SchemaFamily schemaFamily = cfa.getSchFamily();
						if (schemaFamily == null) {
							out.addError(new OutputError(10005,
							        "Column family" + " " + "'" + cfName + "' is not defined for "
							                + "table" + " '" + tablePath + "'."));
							return;
						}

						OutputNode cfNode = new OutputNode();
						// Set once any column passes the filter; it decides both whether the
						// family node is added and whether the named-column error is reported.
						boolean found = false;

						for (int i = 0; i < cfa.getColumnAttrCount(); ++i) {
							ColumnAttr col = cfa.getColumnAttr(i);

							OutputNode colNode = new OutputNode();
							String qualifier = null;

							// In JSON tables, families other than "default" store prefixed
							// qualifiers, so the prefix is stripped for display and for comparison
							// with the plain name the user typed.
							if (isJson && !(cfName.equals("default"))) {
								qualifier = MapRFsUtil.getUnPrefixedColName(col.getQualifier()
								        .toStringUtf8());
							} else {
								qualifier = col.getQualifier().toStringUtf8();
							}
							// Without -name every column matches; with it, the unprefixed
							// qualifier must equal the given name exactly, case included.
							if (!(isParamPresent("name"))
							        || qualifier.equals(getParamTextValue("name", 0))) {
								found = true;
								colNode.addChild(new OutputNode(getOutputFieldName("name"),
								        qualifier));

								OutputNode acesNode = new OutputNode();
								// Each ACE becomes a child named by the permission field that
								// colPermissionMap gives for its access type, with its boolean
								// expression converted to infix by AceHelper.
								for (AccessControlExpression ace : col.getAcesList()) {
									acesNode.addChild(new OutputNode(getOutputFieldName((String) AceHelper
									        .colPermissionMap.get(ace.getAccessType())),
									        AceHelper.toInfix(ace.getBooleanExpression()
									                .toStringUtf8())));
								}
								colNode.addChild(new OutputNode(getOutputFieldName("aces"),
								        acesNode));

								// Security policies and the data mask are shown only for JSON
								// tables; each policy id is resolved to a name through the file
								// system, and a column with no mask id shows an empty data mask
								// name.
								if (isJson) {
									List<Integer> idList = new ArrayList<Integer>();
									if (col.hasSecurityPolicyIds()) {
										SecurityPolicyIds ids = col.getSecurityPolicyIds();
										for (int j : ids.getIdsList()) {
											OutputNode spNode = new OutputNode(
											        getOutputFieldName("securitypolicy"),
											        mfs.getSecurityPolicyName(j));
											spNode.setTreatSingleChildAsPeer(true);
											colNode.addNode(spNode);
										}
									}

									String dataMaskName = "";
									if (col.hasDataMaskId()) {
										int dataMaskId = col.getDataMaskId();
										dataMaskName = mfs.getDataMaskNameFromId(dataMaskId);
									}
									colNode.addNode(new OutputNode(getOutputFieldName("datamask"),
									        dataMaskName));
								}
								OutputNode newNode = new OutputNode(
								        getOutputFieldName("columnAttr"), colNode);
								newNode.setTreatSingleChildAsPeer(true);
								cfNode.addNode(newNode);
							}
						}
						// With no -name filter and no columns, neither a node nor an error is
						// added.
						if (found) out.addNode(cfNode);

						// The not-found error applies only to an explicit -name; it returns before
						// moveToTop, so the table keeps its place in the recent list.
						if (!found && isParamPresent("name")) {
							out.addError(new OutputError(10005,
							        "Column" + " '" + getParamTextValue("name", 0)
							                + "' is not defined for " + "table" + " '"
							                + tablePath + "' in " + "cf" + " ' "
							                + cfName + "'."));
							return;
						}

						manager.moveToTop(tablePath);
					} catch (IOException ex) {
						// Drop the table from the recent list if it no longer exists, then rethrow
						// so the outer catch reports error 10003.
						manager.deleteIfNotExist(tablePath, mfs);
						throw ex;
					} catch (CLIProcessingException ex) {
						// neither move the table to the top of the
						// recent list nor delete it
						throw ex;
					}
				}
			};
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		}
	}

	/**
	 * Creates or updates one column's ACEs: it reads the table type, turns the given name into the
	 * stored qualifier, finds the family, merges the requested permissions into the column, and
	 * sends the whole family back through modifyColumnSettings. The reads here run directly; only
	 * the write in modifyColumnSettings goes through FileclientRun.
	 */
	@SuppressWarnings("unchecked")
	private void setCol(OutputHierarchy out) throws CLIProcessingException {
		MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
		String tablePath = DbCommands.getTransformedPath(
		        getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
		RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());

		ColumnFamilyAttr cfAttr = null;
		SchemaFamily schFamily = null;
		String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
		String colName = null;
		TableProperties tableProp = null;
		boolean isJson = false;

		try {
			tableProp = mfs.getTableProperties(new Path(tablePath));
			isJson = tableProp.getAttr().getJson();
			// Prefix the name for JSON tables outside the "default" family so it matches the
			// stored qualifier bytes; otherwise the plain name is used.
			colName = (isJson && !(cfName.equals("default")) ? MapRFsUtil
			        .getPrefixedColName(getParamTextValue(COLNAME_PARAM_NAME, 0))
			        : getParamTextValue(COLNAME_PARAM_NAME, 0));
			ByteString colByteName = ByteString.copyFromUtf8(colName);
			cfAttr = getColumnFamily(tablePath, cfName);

			// if the column family is invalid, we cannot proceed.
			if (cfAttr == null) {
				out.addError(new OutputError(10005,
				        "Column family" + " " + "'" + cfName + "' is not defined for "
				                + "table" + " '" + tablePath + "'."));
				return;
			}

			schFamily = cfAttr.getSchFamily();

			if (schFamily == null) {
				out.addError(new OutputError(22,
				        "Column family" + " " + cfName + " not found under "
				                + "Table" + " " + tablePath));
				return;
			}

			// One ACE per permission option that was given; the list is empty when none were
			// given.
			ArrayList<AccessControlExpression> aceList = AceHelper
			        .getColumnPermission(this);

			// Construct the attributes to be passed on.
			ColumnFamilyAttr.Builder cfBuilder = cfAttr.toBuilder();
			// Exact byte match against stored qualifiers; -1 means the column has no attribute
			// yet.
			int index = findColumnPos(colByteName, cfAttr.getColumnAttrList());
			if (index == -1) {
				// The column is not present yet, so add a new column attribute.
				ColumnAttr.Builder builder = ColumnAttr.newBuilder();
				builder.setQualifier(colByteName);
				// A new column is still added when no permission option was given, just without
				// ACEs.
				if (aceList.size() > 0) {
					builder.addAllAces(aceList);
				}
				cfBuilder.addColumnAttr(builder.build());
			} else {
				// This means that the columnName already exists
				// has permissions and so we merge the permissions.
				HashMap<DBAccessType, AccessControlExpression> col =
				        new HashMap<DBAccessType, AccessControlExpression>();
				ColumnAttr cAttr = cfBuilder.getColumnAttr(index);
				for (AccessControlExpression a : cAttr.getAcesList()) {
					col.put(a.getAccessType(), a);
				}
				for (AccessControlExpression a : aceList) {
					col.put(a.getAccessType(), a);
				}

				ColumnAttr.Builder builder = cAttr.toBuilder().clearAces().addAllAces(
				        col.values());
				cfBuilder.setColumnAttr(index, builder.build());
			}
			// The family-level ACEs, schema family and JSON family path are cleared from the
			// request; modifyColumnSettings then also strips each column's security policy ids and
			// data mask id.
			ColumnFamilyAttr newCfAttr = cfBuilder.clearAces().clearSchFamily()
			        .clearJsonFamilyPath().build();
			// Write errors are added to out by modifyColumnSettings itself, so nothing more is
			// handled here.
			modifyColumnSettings(tablePath, cfName, newCfAttr, out);
		} catch (IOException e) {
			out.addError(new OutputError(22, e.getMessage()));
		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		}
	}

	/**
	 * Removes every ACE from one column but keeps the column's attribute in the family, then
	 * writes the family back through modifyColumnSettings. Only IOException is turned into error
	 * 22 here; a CLIProcessingException from parameter lookup or getColumnFamily propagates to
	 * executeRealCommand's caller.
	 */
	@SuppressWarnings("unchecked")
	private void deleteCol(OutputHierarchy out) throws CLIProcessingException {
		MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
		String tablePath = DbCommands.getTransformedPath(
		        getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
		RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());
		String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
		TableProperties tableProp = null;
		boolean isJson = false;
		String colName = null;
		ByteString colByteName = null;
		try {
			tableProp = mfs.getTableProperties(new Path(tablePath));
			isJson = tableProp.getAttr().getJson();
			// Same prefixing as setCol, so the lookup compares against the stored qualifier.
			colName = (isJson && !(cfName.equals("default")) ? MapRFsUtil
			        .getPrefixedColName(getParamTextValue(COLNAME_PARAM_NAME, 0))
			        : getParamTextValue(COLNAME_PARAM_NAME, 0));
			colByteName = ByteString.copyFromUtf8(colName);
			ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);
			if (cfAttr == null) {
				out.addError(new OutputError(10005,
				        "Column family" + " " + "'" + cfName + "' is not defined for "
				                + "table" + " '" + tablePath + "'."));
				return;
			}
			// find the index where this column name exists.
			int pos = findColumnPos(colByteName, cfAttr.getColumnAttrList());
			// The error message shows the stored name, which is prefixed for JSON tables outside
			// "default".
			if (pos == -1) {
				out.addError(new OutputError(22,
				        "Column" + " " + colName + " not found in " + cfName + " "
				                + "ColumnFamily" + " under " + "Table" + " "
				                + tablePath));
				return;
			}
			ColumnAttr.Builder builder = cfAttr.getColumnAttr(pos).toBuilder();
			// Remove all access controls on this column for all operations.
			builder.clearAces();
			// Store the updated column family attributes via
			// modifyColumnSettings().
			cfAttr = cfAttr.toBuilder().setColumnAttr(pos, builder.build()).clearAces()
			        .clearSchFamily().clearJsonFamilyPath().build();
			modifyColumnSettings(tablePath, cfName, cfAttr, out);
		} catch (IOException e) {
			out.addError(new OutputError(22, e.getMessage()));
			return;
		}
	}

	/**
	 * Shows the ACEs of the family's columns that have at least one ACE, optionally only the named
	 * one. Table properties are read inside FileclientRun and handed out through a one-element
	 * list, because the anonymous class can capture only effectively final locals; the family
	 * lookup and rendering run after it.
	 */
	private void getCol(final OutputHierarchy out) throws CLIProcessingException {
		final String tablePath = DbCommands.getTransformedPath(
		        getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
		String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
		TableProperties tableProp = null;
		boolean isJson = false;
		final List<TableProperties> tablePropList1 = new ArrayList<TableProperties>();

		try {
			new FileclientRun(getUserLoginId()) {
				@Override
				public void runAsProxyUser() throws IOException, CLIProcessingException {
					MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
					RecentTablesListManager manager = RecentTablesListManagers
					        .getRecentTablesListManagerForUser(getUserLoginId());

					try {
						TableProperties tProp = null;
						tProp = mfs.getTableProperties(new Path(tablePath));
						tablePropList1.add(tProp);

						// The table moves to the top here, once its properties are read, before
						// the family is checked, so it is promoted even when the family turns out
						// to be missing.
						manager.moveToTop(tablePath);
					} catch (IOException ex) {
						manager.deleteIfNotExist(tablePath, mfs);
						throw ex;
					}

				}
			};
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
			return;
		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
			return;
		}
		// Reached only when the run finished without an exception, so the list then holds exactly
		// one entry.
		tableProp = tablePropList1.get(0);
		try {
			ByteString colName = null;
			isJson = tableProp.getAttr().getJson();
			ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);
			// A missing family and a family without a schema family both give error 10005.
			SchemaFamily cf = cfAttr == null ? null : cfAttr.getSchFamily();
			if (cf == null) {
				out.addError(new OutputError(10005,
				        "Column family" + " " + "'" + cfName + "' is not defined for "
				                + "table" + " '" + tablePath + "'."));
				return;
			}

			boolean cfPrefix = isJson && !(cfName.equals("default"));
			// Without -name, colName stays null and every column with ACEs is shown.
			if (isParamPresent(COLNAME_PARAM_NAME)) {
				String colNameStr = getParamTextValue(COLNAME_PARAM_NAME, 0);
				colName = cfPrefix ? ByteString.copyFromUtf8(MapRFsUtil
				        .getPrefixedColName(colNameStr)) : ByteString
				        .copyFromUtf8(colNameStr);
			}

			for (int i = 0; i < cfAttr.getColumnAttrCount(); ++i) {
				ColumnAttr col = cfAttr.getColumnAttr(i);
				// Columns without ACEs are skipped even when named, so naming such a column yields
				// empty output and no error.
				if (col.getAcesCount() > 0) {
					// Compared as stored bytes, which is why the name was prefixed above when
					// cfPrefix holds.
					if (colName == null || colName.equals(col.getQualifier())) {
						OutputNode colNode = new OutputNode();
						String postFixCF = cfPrefix ? MapRFsUtil
						        .getUnPrefixedColName(col.getQualifier().toStringUtf8()) : col
						        .getQualifier().toStringUtf8();

						colNode.addChild(new OutputNode(getOutputFieldName("name"), postFixCF));

						for (AccessControlExpression ace : col.getAcesList()) {
							colNode.addChild(new OutputNode(getOutputFieldName((String) AceHelper
							        .colPermissionMap.get(ace.getAccessType())),
							        AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
						}
						out.addNode(colNode);
					}
				}
			}
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
			return;
		}
	}

	/**
	 * Writes a family's attributes to the table as the login user; setCol and deleteCol both call
	 * it. A null cfAttr does nothing. An IOException from the write becomes error 10003 after the
	 * table is dropped from the recent list if it no longer exists, and a CLIProcessingException
	 * becomes error 22.
	 */
	public void modifyColumnSettings(final String tablePath, final String cfName,
	        final ColumnFamilyAttr cfAttr, OutputHierarchy out)
	        throws CLIProcessingException {
		if (cfAttr != null) {
			try {
				ColumnFamilyAttr.Builder cfBuilder = cfAttr.toBuilder();
				int colAttrCount = cfAttr.getColumnAttrCount();
				// Each column is replaced at its own index with a copy that has no security policy
				// ids and no data mask id, so the write never carries them; order and count are
				// kept.
				for (int i = 0; i < colAttrCount; i++) {
					ColumnAttr tmpColAttr = cfAttr.getColumnAttr(i);
					ColumnAttr.Builder tmpBuilder = tmpColAttr.toBuilder()
					        .clearSecurityPolicyIds().clearDataMaskId();
					cfBuilder.setColumnAttr(i, tmpBuilder.build());
				}

				final ColumnFamilyAttr newCfAttr = cfBuilder.build();

				new FileclientRun(getUserLoginId()) {
					@Override
					public void runAsProxyUser() throws IOException, CLIProcessingException {
						MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
						RecentTablesListManager manager = RecentTablesListManagers
						        .getRecentTablesListManagerForUser(getUserLoginId());

						if (LOG.isDebugEnabled()) {
							LOG.debug("Attempting to modify column settings -> Path: " + tablePath
							        + ", CfName: " + cfName);
						}

						try {
							// The recent list is updated only after the family change succeeds.
							mfs.modifyColumnFamily(new Path(tablePath), cfName, newCfAttr);
							manager.moveToTop(tablePath);
						} catch (IOException e) {
							manager.deleteIfNotExist(tablePath, mfs);
							throw e;
						}
					}
				};
			} catch (IOException e) {
				out.addError(new OutputError(10003, e.getMessage()));
			} catch (CLIProcessingException e) {
				out.addError(new OutputError(22, e.getMessage()));
				return;
			}
		}
		return;
	}

	/**
	 * Returns the index of the first attribute whose qualifier bytes equal colName, or -1 when
	 * none match or the list is null. For example, qualifiers [a, b] and colName b give 1.
	 */
	private int findColumnPos(ByteString colName, List<ColumnAttr> colPerm) {
		int i = 0;
		if (colPerm != null) {
			for (ColumnAttr cp : colPerm) {
				if (cp.getQualifier().equals(colName)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/**
	 * Returns the first listed family whose schema family name equals cfName exactly, or null when
	 * none does. It makes its own file system call; listCol calls it inside FileclientRun, and the
	 * other handlers call it outside.
	 */
	private static ColumnFamilyAttr getColumnFamily(String tablePath, String cfName)
	        throws IOException, CLIProcessingException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Searching for " + "column family" + " " + cfName);
		}
		MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
		for (ColumnFamilyAttr cf : mfs.listColumnFamily(new Path(tablePath), true)) {
			if (cf.getSchFamily().getName().equals(cfName)) {
				return cf;
			}
		}
		return null;
	}

	/**
	 * Returns the terse key when -output is "terse" and the verbose name otherwise; in terse mode
	 * a name with no entry in verboseToTerseMap yields null from ImmutableMap.get.
	 */
	private String getOutputFieldName(String verboseName) throws CLIProcessingException {
		if (isParamPresent(OUTPUT_PARAM_NAME)
		        && ("terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0)))) {
			return verboseToTerseMap.get(verboseName);
		} else {
			return verboseName;
		}
	}

	/**
	 * Verbose to terse field names, covering both the plain permission and field names and the
	 * permission option keys; for example, "aces" becomes "ace" and READ_PARAM_NAME becomes
	 * "pread".
	 */
	private static final Map<String, String> verboseToTerseMap
	        = new ImmutableMap.Builder<String, String>()
	                .put("path", "p")
	                .put("cfname", "cfn")
	                .put("name", "n")
	                .put("read", "r")
	                .put("write", "w")
	                .put("append", "a")
	                .put("encrypt", "e")
	                .put("traverse", "t")
	                .put("securitypolicy", "sp")
	                .put("datamask", "dm")
	                .put("aces", "ace")
	                .put(READ_PARAM_NAME, "pread")
	                .put(UNMASKED_READ_PARAM_NAME, "punmasked")
	                .put(WRITE_PARAM_NAME, "pwrite")
	                .put(APPEND_PARAM_NAME, "papp")
	                .put(TRAVERSE_PARAM_NAME, "ptraverse")
	                .build();

	/**
	 * Returns the first value of an option, or null when it was not given; a
	 * CLIProcessingException from the lookup is rethrown wrapped in an IOException, the only
	 * checked exception this method declares.
	 */
	public String getCliParam(String key) throws IOException {
		String ret = null;
		try {
			if (isParamPresent(key)) {
				ret = getParamTextValue(key, 0);
			}

			return ret;
		} catch (CLIProcessingException e) {
			throw new IOException(e);
		}

	}
}
