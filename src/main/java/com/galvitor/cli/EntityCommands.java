/*
 * Implements the entity command group: list, info, exists, modify, remove and create, plus a
 * listall branch. It manages users, groups and object store accounts held by the CLDB.
 * executeRealCommand dispatches on the command name. Each branch validates its parameters, records
 * failures as OutputErrors on one shared OutputHierarchy, and then either sends a CLDBProto
 * request through CLDBRpcCommonUtils or runs getent through the shell. Listing is paged: the
 * ListCommand overrides buildNextRequest, hasMore, sendRequest and processResponse build
 * AeLookupRequests sized by NUM_ENTITIES_PER_RPC and turn each reply into nodes. fieldTable
 * supplies every column name, terse or verbose. CLDBProperties, filled by fetchCLDBParams, is
 * later read to look up missing emails.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AeInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Each instance serves one parsed command. The ProcessedInput and CLICommand passed to the
 * constructor back every isParamPresent and getParam call made by the methods below.
 */
public class EntityCommands extends ListCommand implements CLIInterface {
  /**
   * Parameter names as typed after a dash on the command line. The command tables below and the
   * executing code both key on these constants, so changing one changes what users must type.
   */
  public static final String ENTITY_TYPE_PARAM_NAME     = "type";
  public static final String ENTITY_NAME_PARAM_NAME     = "name";
  public static final String ENTITIES_PARAM_NAME        = "entities";
  public static final String ENTITY_EMAIL_PARAM_NAME    = "email";
  public static final String ENTITY_QUOTA_PARAM_NAME    = "quota";
  public static final String ENTITY_ADVISORY_QUOTA_PARAM_NAME = "advisoryquota";
  public static final String FILTER_PARAM_NAME           = "filter";
  public static final String COLUMNS_PARAM_NAME          = "columns";
  public static final String SORT_PARAM_NAME             = "sort";
  public static final String SORT_DIRECTION_PARAM_NAME   = "dir";
  public static final String OUTPUT_PARAM_NAME           = "output";
  public static final String START_PARAM_NAME            = "start";
  public static final String LIMIT_PARAM_NAME            = "limit";
  public static final String ALARMEDENTITIES_PARAM_NAME  = "alarmedentities";
  public static final String SORTBY_PARAM_NAME           = "sortby";
  /**
   * These four constants, together with ACCOUNT_ID below, are read only by create when it builds
   * an object store account.
   */
  public static final String DATA_LABEL = "label";
  public static final String PARAM_REPLICATION = "replication";
  public static final String PARAM_MIN_REPLICATION = "minreplication";
  public static final String PARAM_ECSCHEME = "ecscheme";
  public static final String ACCOUNT_ID = "id";
  /**
   * Hidden list flag. When true, getAeLookupRequestBuilder sets showObjectStoreAccounts on the
   * first lookup request, and buildNextRequest copies that setting to later pages.
   */
  public static final String OBJ_STORE = "objectstoreae";
  /**
   * Page size: the most entities asked for in one lookup RPC. It is passed as the last argument of
   * every getNextLimiter call.
   */
  private static final int NUM_ENTITIES_PER_RPC = 100;

  /**
   * Filled by MapRCliUtil.fetchCLDBParams before the info and list lookups. It is then handed to
   * fetchEmail for entities whose record has no email. Being an instance field, it starts empty
   * for each command run.
   */
  Properties CLDBProperties = new Properties();
  String querysource;

  private static final Logger LOG = Logger.getLogger(EntityCommands.class);

  public EntityCommands(final ProcessedInput pi, CLICommand cliCommand) {
    super(pi, cliCommand);
  }

  /**
   * Definition of a listall command that takes only -output. executeRealCommand routes this name
   * to FetchAllEntities, which reads the host's passwd and group databases instead of the CLDB.
   */
  static final CLICommand listallCmd = new CLICommand
    ("listall", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
                  .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME,
                     "<terse|verbose>", false, "verbose"))
                  .build(), null)
      .setShortUsage("entity listall -output <terse|verbose>");

  /**
   * Usage text for -sortby, built by the static block below. For matching keys a, b and c it reads
   * <a|b|c>.
   */
  static String supportedSortKeys;
  /**
   * Maps each lowercased ListSortKey name to its enum value, holding only keys whose name starts
   * with Entity. Both -sortby checks lowercase the user's input before looking it up, so matching
   * ignores case.
   */
  static Map<String, ListSortKey> nameToEnumMap  = new HashMap<String, ListSortKey>();

  /**
   * Static initializers run in textual order, so this block must stay above listCmd. listCmd's
   * -sortby usage reads supportedSortKeys; if this block ran later, that usage would be null.
   */
  static
  {
     StringBuilder sb = new StringBuilder();
     for (ListSortKey key : CLDBProto.ListSortKey.values()) {
          if (key.name().startsWith("Entity")) {
             nameToEnumMap.put(key.name().toLowerCase(), key);
             // The first key is appended bare and each later one after a bar. This gives, for
             // example, a|b|c with no leading or trailing separator before the angle brackets are
             // added.
             if(sb.length() == 0) {
                 sb.append(key.name().toLowerCase());
             } else {
               sb.append("|" + key.name().toLowerCase());
             }
          }
     }
     supportedSortKeys = "<" + sb.toString() + ">";
  }

  /**
   * Subcommand list. -start defaults to 0 and -limit to Integer.MAX_VALUE, so a plain list asks
   * for every entity in pages of NUM_ENTITIES_PER_RPC. -alarmedentities restricts the lookup to
   * alarmed entities, and -sortby chooses the server-side order.
   */
  static final CLICommand listCmd = new CLICommand
    ("list", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()

                  .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME,
                       "<terse|verbose>", false, "verbose"))
                  .put(SORT_PARAM_NAME, new TextInputParameter(SORT_PARAM_NAME,
                       "none", false, "n").setInvisible(true))
                  .put(SORT_DIRECTION_PARAM_NAME, new TextInputParameter(SORT_DIRECTION_PARAM_NAME,
                       "none", false, "ASC").setInvisible(true))
                  .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME,
                       "start", false, 0))
                  .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME,
                       "limit", false, Integer.MAX_VALUE))
                  .put(FILTER_PARAM_NAME, new FilterInputParameter(FILTER_PARAM_NAME,
                       "none", false, "none"))
                  .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME,
                       "none", false, "none"))
                  .put(ALARMEDENTITIES_PARAM_NAME, new BooleanInputParameter(ALARMEDENTITIES_PARAM_NAME
                       , "true|false", false, false))
                  .put("cluster", new TextInputParameter("cluster",
                       "cluster name", false, null))
                  .put(SORTBY_PARAM_NAME, new TextInputParameter(SORTBY_PARAM_NAME,
                       supportedSortKeys, false, null))
                  .put(OBJ_STORE, new BooleanInputParameter(OBJ_STORE,
                       "true|false", false, false).setInvisible(true))
                  .build(), null)
      .setShortUsage("entity list");

  /**
   * Subcommand info. -type is a required boolean where false means a user and true means a group.
   * This matches checkEntityExists and the getent calls, which read passwd for false and group for
   * true.
   */
  static final CLICommand infoCmd = new CLICommand
    ("info", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
                  .put(ENTITY_TYPE_PARAM_NAME, new BooleanInputParameter(ENTITY_TYPE_PARAM_NAME,
                       "type", true, 0))
                  .put(ENTITY_NAME_PARAM_NAME, new TextInputParameter(ENTITY_NAME_PARAM_NAME,
                       "name", true, null))
                  .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME,
                       "<terse|verbose>", false, "verbose"))
                  .put("cluster", new TextInputParameter("cluster",
                       "cluster name", false, null))
                  .build(), null)
      .setShortUsage("entity info -type <0=user|1=group> -name <entityname>");

  /**
   * Subcommand exists, hidden from usage. It answers by running getent on the local host, not by
   * asking the CLDB.
   */
  static final CLICommand existsCmd = new CLICommand
    ("exists", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
                  .put(ENTITY_TYPE_PARAM_NAME, new BooleanInputParameter(ENTITY_TYPE_PARAM_NAME,
                       "type", true, 0))
                  .put(ENTITY_NAME_PARAM_NAME, new TextInputParameter(ENTITY_NAME_PARAM_NAME,
                       "entityname", true, ""))
                  .build(), null).setUsageInVisible(true)
      .setShortUsage("entity exists -name <name>");

  /**
   * Subcommand remove. All three parameters are optional in this table because RemoveEntity
   * enforces the rule itself: either -entities alone, or -name together with -type.
   */
  static final CLICommand removeCmd = new CLICommand
    ("remove", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
                  .put(ENTITY_NAME_PARAM_NAME, new TextInputParameter(ENTITY_NAME_PARAM_NAME,
                       "entityname, required together with type", false, null))
                  .put(ENTITY_TYPE_PARAM_NAME, new BooleanInputParameter(ENTITY_TYPE_PARAM_NAME,
                       "type, required together with entityname", false, null))
                  .put(ENTITIES_PARAM_NAME, new TextInputParameter(ENTITIES_PARAM_NAME,
                       "entities (0:<user1>,0:<user2>,1:<group1>,1:<group2>..)" , false, null))
                  .build(), null)
      .setShortUsage("entity remove [-name <entityname> -type <entitytype>] [-entities ...]");

  /**
   * Subcommand modify. Targets are chosen as in remove. At least one of -email, -quota or
   * -advisoryquota must be given, otherwise modify returns without sending any RPC.
   */
  static final CLICommand modifyCmd = new CLICommand
    ("modify", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
                  .put(ENTITY_TYPE_PARAM_NAME, new BooleanInputParameter(ENTITY_TYPE_PARAM_NAME,
                       "type, required together with entityname", false, null))
                  .put(ENTITY_NAME_PARAM_NAME, new TextInputParameter(ENTITY_NAME_PARAM_NAME,
                       "entityname, required together with type", false, null))
                  .put(ENTITIES_PARAM_NAME, new TextInputParameter(ENTITIES_PARAM_NAME,
                       "entities (0:<user1>,0:<user2>,1:<group1>,1:<group2>..)" , false, null))
                  .put(ENTITY_EMAIL_PARAM_NAME, new TextInputParameter(ENTITY_EMAIL_PARAM_NAME,
                       "email", false, null))
                  .put(ENTITY_QUOTA_PARAM_NAME, new TextInputParameter(ENTITY_QUOTA_PARAM_NAME,
                       "quota" , false, null))
                  .put(ENTITY_ADVISORY_QUOTA_PARAM_NAME, new TextInputParameter(ENTITY_ADVISORY_QUOTA_PARAM_NAME,
                       "advisory quota" , false, null))
                  .put("cluster", new TextInputParameter("cluster",
                       "cluster name", false, null))
                  .build(), null)
      .setShortUsage("entity modify");

  /**
   * Hidden subcommand create for an object store account. Every parameter except cluster, quota
   * and advisoryquota is marked required. createAE parses -id and both replication values as
   * integers and -ecscheme through parseEcScheme.
   */
  static final CLICommand createCmd = new CLICommand
    ("create", "", EntityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
            .put("cluster", new TextInputParameter
              ("cluster", "cluster name", false, null))
            .put(ACCOUNT_ID, new TextInputParameter(ACCOUNT_ID,
                     "id", true, null))
            .put(ENTITY_NAME_PARAM_NAME, new TextInputParameter(ENTITY_NAME_PARAM_NAME,
                     "name", true, null))
            .put(DATA_LABEL, new TextInputParameter(DATA_LABEL,
                     "label", true, null))
             .put(PARAM_MIN_REPLICATION, new TextInputParameter(PARAM_MIN_REPLICATION,
                     "minreplication", true, null))
             .put(PARAM_REPLICATION, new TextInputParameter(PARAM_REPLICATION,
                     "replication", true, null))
             .put(PARAM_ECSCHEME, new TextInputParameter(PARAM_ECSCHEME,
                     "ecscheme", true, null))
            .put(ENTITY_QUOTA_PARAM_NAME, new TextInputParameter(ENTITY_QUOTA_PARAM_NAME,
                     "quota" , false, null))
           .put(ENTITY_ADVISORY_QUOTA_PARAM_NAME, new TextInputParameter(ENTITY_ADVISORY_QUOTA_PARAM_NAME,
                     "advisory quota" , false, null))
            .build(),
            null).setShortUsage("entity create").setUsageInVisible(true);


  /**
   * Groups the six subcommands under entity. Each child names EntityCommands as its class, so
   * every one of them reaches executeRealCommand, which tells them apart by name.
   */
  public static final CLICommand entityCmds =
    new CLICommand("entity", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new CLICommand[] {listCmd, infoCmd, existsCmd, modifyCmd, removeCmd, createCmd})
      .setShortUsage("entity [list|info|modify|remove]");

  /**
   * Column metadata for output fields, keyed by AeInfoFields. Each entry holds the protobuf field
   * number, a short name, a long name and the value type. getName(terse) picks one of the two
   * names by output mode. The same table is handed to getFilters when list parses -filter.
   */
  public static Map<AeInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<AeInfoFields, FieldInfo>()
      .put(AeInfoFields.aequota, new FieldInfo(AeInfoFields.aequota.getNumber(), "qta" , "EntityQuota", Long.class))
      .put(AeInfoFields.aeadvisoryquota, new FieldInfo(AeInfoFields.aeadvisoryquota.getNumber(), "aqt" , "EntityAdvisoryquota", Long.class))
      .put(AeInfoFields.aename, new FieldInfo(AeInfoFields.aename.getNumber(), "n" , "EntityName", String.class))
      .put(AeInfoFields.aetype, new FieldInfo(AeInfoFields.aetype.getNumber(), "t" , "EntityType", Integer.class))
      .put(AeInfoFields.aevolumecount, new FieldInfo(AeInfoFields.aevolumecount.getNumber(), "vct" , "VolumeCount", Integer.class))
      .put(AeInfoFields.aediskusage, new FieldInfo(AeInfoFields.aediskusage.getNumber(), "dsu" , "DiskUsage", Long.class))
      .put(AeInfoFields.aeid, new FieldInfo(AeInfoFields.aeid.getNumber(), "id" , "EntityId", Integer.class))
      .put(AeInfoFields.aeemail, new FieldInfo(AeInfoFields.aeemail.getNumber(), "em" , "EntityEmail", String.class))
      .put(AeInfoFields.aequotaalarm, new FieldInfo(AeInfoFields.aequotaalarm.getNumber(), "qe" , "EntityQuotaExceededAlarm", String.class))
      .put(AeInfoFields.aeadvisoryquotaalarm, new FieldInfo(AeInfoFields.aeadvisoryquotaalarm.getNumber(), "aqe" , "EntityAdvisoryQuotaExceededAlarm", String.class))
      .put(AeInfoFields.aeobjectstoreaccountid, new FieldInfo(AeInfoFields.aeobjectstoreaccountid.getNumber(), "aeaid" , "AeAccountId", Integer.class))
      .put(AeInfoFields.aelabel, new FieldInfo(AeInfoFields.aelabel.getNumber(), "lbl" , "AeLabel", String.class))
      .put(AeInfoFields.minrepl, new FieldInfo(AeInfoFields.minrepl.getNumber(), "mrepl" , "AeMinReplication", Integer.class))
      .put(AeInfoFields.repl, new FieldInfo(AeInfoFields.repl.getNumber(), "repl" , "AeDesiredReplication", Integer.class))
      .put(AeInfoFields.ecscheme, new FieldInfo(AeInfoFields.ecscheme.getNumber(), "ec" , "ECScheme", String.class))
      .put(AeInfoFields.ectopology, new FieldInfo(AeInfoFields.ectopology.getNumber(), "et" , "ECTopology", String.class))
      .put(AeInfoFields.topology, new FieldInfo(AeInfoFields.topology.getNumber(), "tp" , "Topology", String.class))
      .put(AeInfoFields.metalabel, new FieldInfo(AeInfoFields.metalabel.getNumber(), "ml" , "MetaLabel", String.class))
      .put(AeInfoFields.eclabel, new FieldInfo(AeInfoFields.eclabel.getNumber(), "ecl" , "ECLabel", String.class))
      .build();

  /**
   * Dispatches on the subcommand name, ignoring case. Every branch writes into the one
   * OutputHierarchy wrapped by output, so errors and nodes added inside helpers reach the caller
   * even when a helper returns early. A name matching no branch returns an empty result.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {

    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output =  new CommandOutput();
    output.setOutput(out);
    final String cmd = cliCommand.getCommandName();

    // listall reads the local getent databases and skips the cluster and sort-key validation done
    // for list.
    if(cmd.equalsIgnoreCase("listall")) {
      FetchAllEntities(out);
    }
    else if (cmd.equalsIgnoreCase("create"))
    {
      createAE(out);
    } else if(cmd.equalsIgnoreCase("list")) {
      String cluster = null;
      // An unknown -cluster is rejected with error 133 before any parameters are fetched or any
      // RPC is sent.
      if(isParamPresent("cluster")) {
        cluster = getParamTextValue("cluster", 0);
        if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
          out.addError(new OutputError(133, "Invalid cluster: " + cluster));
          return output;
        }
      }
      // getAeLookupRequestBuilder looks the sort key up again but only logs a miss. This earlier
      // check is what turns an unknown key into error 22 and stops the command.
      if (isParamPresent(SORTBY_PARAM_NAME)) {
        String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
        ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
        if (sortKey == null) {
          LOG.error("failed to set sortkey. " + sortbyStr + " is not a valid keyword to sort entities.");
          out.addError(new OutputError(22, "Invalid sortkey: " + sortbyStr));
          return output;
        }
      }
      // cluster stays null when -cluster is absent. fetchCLDBParams fills CLDBProperties, which
      // processResponse later passes to fetchEmail.
      MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());

      // Inherited from ListCommand, whose paging hooks buildNextRequest, sendRequest, hasMore and
      // processResponse are overridden below.
      list(out);
    } else if(cmd.equalsIgnoreCase("info")) {
      // info looks up exactly one entity key through the same AeLookupProc that list uses, but
      // with no filter, sort key or limiter. FetchEntities renders the result.
      final String name =  getParamTextValue(ENTITY_NAME_PARAM_NAME, 0);
      if(name == null || name.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entity")
                .setField(ENTITY_NAME_PARAM_NAME)
                .setFieldValue(name));
        return output;
      }
      final boolean type = getParamBooleanValue(ENTITY_TYPE_PARAM_NAME, 0);

      // The key carries the name and the boolean type. FetchEntities adds the caller's credentials
      // before sending.
      CLDBProto.AeKey key = CLDBProto.AeKey.newBuilder().setName(name).setType(type).build();
      CLDBProto.AeLookupRequest.Builder reqBuilder
        = CLDBProto.AeLookupRequest.newBuilder().addKeys(key);
      FetchEntities(out, reqBuilder);
    } else if(cmd.equalsIgnoreCase("exists")) {
      // exists reports success as a single empty node and failure as error 10005. Any exception
      // inside checkEntityExists also counts as "does not exist".
      final String name = getParamTextValue(ENTITY_NAME_PARAM_NAME, 0);
      if (name == null || name.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entity")
            .setField(ENTITY_NAME_PARAM_NAME).setFieldValue(name));
        return output;
      }
      final boolean type = getParamBooleanValue(ENTITY_TYPE_PARAM_NAME, 0);
      if(checkEntityExists(type, name)) {
        out.addNode(new OutputNode());
      } else {
         out.addError(new OutputError(10005, "Entity does not exist")
         .setField(ENTITY_NAME_PARAM_NAME).setFieldValue(name));
      }

    } else if(cmd.equalsIgnoreCase("modify")) {
      ModifyEntity(out, cmd);

    } else if(cmd.equalsIgnoreCase("remove")) {
      RemoveEntity(out, cmd);

    }
    return output;
  }

  /**
   * The parameter's value as a number, or null after adding error 22 "Invalid <name>" when it is
   * not one.
   */
  private Integer intParam(CommandOutput.OutputHierarchy out, String name) throws CLIProcessingException {
    try {
      // Integer.parseInt throws NumberFormatException for null as well as for text such as 3x, so
      // both cases report error 22. For example, -minreplication 3x yields "Invalid
      // minreplication" with field value 3x.
      return Integer.parseInt(getParamTextValue(name, 0));
    } catch (NumberFormatException e) {
      out.addError(new OutputError(22, "Invalid " + name).setField(name).setFieldValue(getParamTextValue(name, 0)));
      return null;
    }
  }

  /**
   * Builds and sends one AeCreateRequest. Parameters are checked in a fixed order, and the first
   * invalid one adds its error and returns before any RPC, so at most one validation error is
   * reported. Absent optional values are simply left unset in the protobuf builders.
   */
  private void createAE(CommandOutput.OutputHierarchy out) throws CLIProcessingException
  {
    CLDBProto.AeCreateRequest.Builder reqBuilder =
        CLDBProto.AeCreateRequest.newBuilder();

    CLDBProto.AeProperties.Builder aeBuilder = CLDBProto.AeProperties.newBuilder();
    CLDBProto.AeKey.Builder aeKey = CLDBProto.AeKey.newBuilder();
    // The account id becomes the key's object store account id. Without -id, the AeProperties
    // carries no key at all.
    if (isParamPresent(ACCOUNT_ID))
    {
      Integer id = intParam(out, ACCOUNT_ID);
      if (id == null) {
        return;
      }
      aeKey.setObjectStoreAccountId(id);
      aeBuilder.setAeKey(aeKey.build());
    }
    // Name, label, replication and erasure-coding settings go into the nested object store
    // properties. The two quotas are set on the outer AeProperties.
    CLDBProto.AeObjectStoreProperties.Builder objStoreProps = CLDBProto.AeObjectStoreProperties.newBuilder();
    if (isParamPresent(ENTITY_NAME_PARAM_NAME))
    {
      objStoreProps.setAccountName(getParamTextValue(ENTITY_NAME_PARAM_NAME, 0));
    }
    if (isParamPresent(DATA_LABEL))
    {
      objStoreProps.setLabelName(getParamTextValue(DATA_LABEL, 0));
    }
    if (isParamPresent(PARAM_MIN_REPLICATION))
    {
      Integer minReplication = intParam(out, PARAM_MIN_REPLICATION);
      if (minReplication == null) {
        return;
      }
      objStoreProps.setMinReplication(minReplication);
    }
    if (isParamPresent(PARAM_REPLICATION))
    {
      Integer replication = intParam(out, PARAM_REPLICATION);
      if (replication == null) {
        return;
      }
      objStoreProps.setDesiredReplication(replication);
    }
    // quotaStringToMB signals text it cannot parse with a negative value. Zero passes this test,
    // so -quota 0 is sent as 0 MB.
    if (isParamPresent(ENTITY_QUOTA_PARAM_NAME))
    {
      final String quotaStr = getParamTextValue(ENTITY_QUOTA_PARAM_NAME, 0);
      final long quota = MapRCliUtil.quotaStringToMB(quotaStr);
      if (quota < 0)
      {
        out.addError(new OutputError(22,
            "Invalid Quota Value. Should be either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")
            .setField(ENTITY_QUOTA_PARAM_NAME).setFieldValue(quotaStr));
        return;
      }
      aeBuilder.setQuotaSizeMB(quota);
    }
    if(isParamPresent(ENTITY_ADVISORY_QUOTA_PARAM_NAME)) {
      final String quotaStr = getParamTextValue(ENTITY_ADVISORY_QUOTA_PARAM_NAME, 0);
      final long quota = MapRCliUtil.quotaStringToMB(quotaStr);
      if(quota < 0) {
        out.addError(new OutputError(22, "Invalid Advisory Quota Value." +
                     "Should be either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")
                    .setField(ENTITY_ADVISORY_QUOTA_PARAM_NAME).setFieldValue(quotaStr));
        return;
      }
      aeBuilder.setQuotaAdvisorySizeMB(quota);
    }
    // parseEcScheme yields the data and parity column counts, optionally followed by a local
    // parity count. A null result, or fewer than two values, ends create here with no RPC and no
    // further error added by this method.
    if (isParamPresent(PARAM_ECSCHEME))
    {
      String ecScheme = getParamTextValue(PARAM_ECSCHEME, 0);
      int vRet[];

      vRet = MapRCliUtil.parseEcScheme(ecScheme, out);
      if (vRet == null)
        return;
      if (vRet.length < 2)
        return;

      objStoreProps.setNumECDataColumns(vRet[0]);
      objStoreProps.setNumECParityColumns(vRet[1]);
      // The local parity count is set only when a third value exists and is nonzero. For example,
      // {4, 2, 0} sets 4 data and 2 parity columns and leaves local parity unset.
      if (vRet.length == 3)
      {
        if (vRet[2] != 0)
        objStoreProps.setNumECLocalParityColumns(vRet[2]);
      }
    }

    // The object store properties are attached even when none of their fields was given.
    aeBuilder.setObjStoreProperties(objStoreProps.build());
    reqBuilder.setAeProps(aeBuilder.build());

    try {
      final byte[] replyData =
      CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                               CLDBProg.AeCreateProc.getNumber(),
                               reqBuilder.build(),
                               CLDBProto.AeCreateResponse.class);

      // A null reply means the CLDB could not be reached, and it is reported as error 10003.
      if (replyData == null) {
        out.addError(new OutputError(10003, "ERROR Contacting CLDB"));
        return;
      }
      CLDBProto.AeCreateResponse resp
           = CLDBProto.AeCreateResponse.parseFrom(replyData);
      final int status = resp.getStatus();
      // Success adds nothing to the output, so the caller returns an empty hierarchy.
      if (status == 0)
      {
        return;
      }
      // The reply's own errMsg is preferred. Without one, Errno.toString(status) supplies the
      // text. The status itself is used as the error code.
      out.addError(new OutputError(status, "ERROR Creating Entity: " +
        (resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status))));
      return;

    } catch (MaprSecurityException e) {
      // Security failures abort the command with an exception. Every other failure, including a
      // parse error, becomes error 10003 plus a log line.
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputError(10003, "ERROR"));
      LOG.error("Exception: " + e.getLocalizedMessage());
    }
  }
  /**
   * Lists the users and groups known to the local host via getent passwd and getent group. The
   * passwd pass runs with i set to 0 and the group pass with 1, so the numeric type column follows
   * the 0=user, 1=group convention. Each output line such as u1:x:1001:1001::/home/u1:/bin/sh
   * becomes a node with type 0, name u1 and id 1001, the third colon field.
   */
  void FetchAllEntities(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String cluster = null;
    if(isParamPresent("cluster")) {
      cluster = getParamTextValue("cluster", 0);
      if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
        out.addError(new OutputError(133, "Invalid cluster: " + cluster));
        return;
      }
    }
    MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());

    String[] db = {"passwd", "group"};
    // -output defaults to verbose, so only the word terse, in any letter case, selects the short
    // column names.
    final boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0).equalsIgnoreCase("terse");
    for(int i=0; i < db.length; i++){
        // The try wraps a whole database pass. A line that cannot be parsed ends that pass with
        // error 10003, keeps any nodes already added, and the loop still moves on to the next
        // database.
        try {
          byte [] b = executeSimpleSHHCommand(6*1000L, "getent " + db[i]);
          if (b != null) {
            TextCommandOutput txt = new TextCommandOutput(b);
            String [] str = txt.toString().split("\n");

            for (String s : str) {
              String[] info = s.split(":");
              OutputNode node = new OutputNode();
              // The type column here holds the integer index i, whereas FetchEntities and
              // processResponse pass the boolean key type.
              node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aetype).getName(terse), i));
              node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aename).getName(terse), info[0]));
              node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeid).getName(terse), Integer.valueOf(info[2])));
              out.addNode(node);
            }
          }
        } catch(Exception e) {
            out.addError(new OutputError(10003, "ERROR"));
            LOG.error("Exception: " + e.getLocalizedMessage());
        }
    }
  }

  /**
   * Sends one AeLookupRequest and renders every entity in the reply; info is its caller. The reply
   * comes from the named cluster when -cluster is given and non-empty, otherwise from the default.
   * Each node gets type, name, volume count, both quotas, disk usage, an email when one can be
   * found, and a uid or gid from getent.
   */
  void FetchEntities (CommandOutput.OutputHierarchy out,
                      final CLDBProto.AeLookupRequest.Builder reqBuilder)
                      throws CLIProcessingException {
    reqBuilder.setCreds(getUserCredentials());
    final int version = getVersion();

      String cluster = null;
      if(isParamPresent("cluster")) {
        cluster = getParamTextValue("cluster", 0);
      }

      // Fills CLDBProperties, which the fetchEmail fallback below reads.
      MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());
    try {
      final byte[] replyData;
        if(cluster != null && !cluster.isEmpty()) {
          replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                             cluster,
                             MapRProgramId.CldbProgramId.getNumber(),
                             CLDBProg.AeLookupProc.getNumber(),
                             reqBuilder.build(),
                             CLDBProto.AeLookupResponse.class);
        } else {
          replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                              MapRProgramId.CldbProgramId.getNumber(),
                              CLDBProg.AeLookupProc.getNumber(),
                              reqBuilder.build(),
                              CLDBProto.AeLookupResponse.class);
        }

      // Unlike create, modify and remove, which use 10003 for this case, a null reply here is
      // reported as error 10009.
      if (replyData == null) {
        out.addError(new OutputError(10009,
        "Couldn't connect to the CLDB service"));
        return;
      }

      final boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0).equalsIgnoreCase("terse");
      CLDBProto.AeLookupResponse resp
      = CLDBProto.AeLookupResponse.parseFrom(replyData);
      for (CLDBProto.AeProperties props : resp.getAePropertyList()) {

         OutputNode node = new OutputNode();
         final boolean type = props.getAeKey().getType();
         final String name = props.getAeKey().getName();
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aetype).getName(terse), type, version, true));
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aename).getName(terse), name));
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aevolumecount).getName(terse), props.getAeVolumeCount()));
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aequota).getName(terse), props.getQuotaSizeMB()));
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeadvisoryquota).getName(terse), props.getQuotaAdvisorySizeMB()));
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aediskusage).getName(terse), props.getUsedSizeMB()));
        // Entities with no stored email fall back to MapRCliUtil.fetchEmail using CLDBProperties.
        // If that also returns null, the email column is left out for that entity.
        final boolean has_email = props.hasEmail();
        if (has_email) {
          node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeemail).getName(terse), props.getEmail()));
        } else {
          // no email stored with the entity, look it up elsewhere
          final String email = MapRCliUtil.fetchEmail(CLDBProperties, name, type);
          if (email != null) {
                 node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeemail).getName(terse), email));
          }
        }
        // Try to get uid/gid
            try {
              // shellQuote keeps the name a single literal argument to getent. The reply is split
              // on colons without splitting lines first, so info[2] is the third field: for
              // example, grp:x:100:u1 yields gid 100.
              byte[] b = executeSimpleSHHCommand(6 * 1000L, "getent " + (type ? "group " : "passwd ") + shellQuote(name));
              if (b != null) {
                TextCommandOutput txt = new TextCommandOutput(b);
                String[] info = txt.toString().split(":");
                node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeid).getName(terse), Integer.valueOf(info[2])));
              }
          } catch (Exception e ) {
              // Any failure here, such as a reply with fewer than three fields, only drops the id
              // column; the node is still added below.
              LOG.error("Could not fetch entity uid/gid " + e.getLocalizedMessage());
          }
         out.addNode(node);
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputError(10003 , "Failed to fetch entity info"));
      LOG.error("Exception: " + e.getLocalizedMessage());
    }
  }

  /**
   * Applies the same property changes to every listed entity in one AeModifyRequest. Email, quota
   * and advisory quota are checked in that order, and the first bad value returns with its error.
   * If none of the three is present, the method returns with no RPC and no error.
   */
  private void modify(CommandOutput.OutputHierarchy out,
                      List<String> names, List<Boolean> types) throws CLIProcessingException {
    boolean isModify = false;
    CLDBProto.AeProperties.Builder propsBuilder =
      CLDBProto.AeProperties.newBuilder();
    if (isParamPresent(ENTITY_EMAIL_PARAM_NAME)) {
      String email = getParamTextValue(ENTITY_EMAIL_PARAM_NAME, 0);
      if (email == null) {
         out.addError(new OutputError(22, "Invalid Email")
                .setField(ENTITY_EMAIL_PARAM_NAME)
                .setFieldValue(email));
         return;
      }
      // The email is trimmed, and only a non-empty result is validated. So -email consisting only
      // of spaces sends an empty string.
      email = email.trim();
      if (!email.isEmpty()) {
        if (!MapRCliUtil.validateEmail(email)) {
          out.addError(new OutputError(22, "Invalid Email")
                .setField(ENTITY_EMAIL_PARAM_NAME)
                .setFieldValue(email));
          return;
        }
      }
      propsBuilder.setEmail(email);
      isModify = true;
    }
    if (isParamPresent(ENTITY_QUOTA_PARAM_NAME)) {
      final String quotaStr = getParamTextValue(ENTITY_QUOTA_PARAM_NAME, 0);
      final long quota = MapRCliUtil.quotaStringToMB(quotaStr);
      if (quota < 0) {
        out.addError(new OutputError(22,
           "Invalid Quota Value. Should be either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")
           .setField(ENTITY_QUOTA_PARAM_NAME).setFieldValue(quotaStr));
        return;
      }
      propsBuilder.setQuotaSizeMB(quota);
      isModify = true;
    }
    if (isParamPresent(ENTITY_ADVISORY_QUOTA_PARAM_NAME)) {
      final String quotaStr = getParamTextValue(ENTITY_ADVISORY_QUOTA_PARAM_NAME, 0);
      final long quota = MapRCliUtil.quotaStringToMB(quotaStr);
      if (quota < 0) {
        out.addError(new OutputError(22,
           "Invalid Advisory Quota Value.Should be either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")
           .setField(ENTITY_ADVISORY_QUOTA_PARAM_NAME).setFieldValue(quotaStr));
        return;
      }
      propsBuilder.setQuotaAdvisorySizeMB(quota);
      isModify = true;
    }
    if(!isModify) {
      return;
    }
    // props is built once, and each entity gets a copy carrying its own AeKey. For example, names
    // [u1, g1] with types [false, true] produce two AeProperties with the same quota but keys u1
    // as user and g1 as group.
    final CLDBProto.AeProperties props = propsBuilder.build();
    CLDBProto.AeModifyRequest.Builder reqBuilder =
      CLDBProto.AeModifyRequest.newBuilder().setCreds(getUserCredentials());
    for (int i = 0; i < names.size(); i++) {
      CLDBProto.AeKey key = CLDBProto.AeKey.newBuilder()
          .setName(names.get(i))
          .setType(types.get(i)).build();
       final CLDBProto.AeProperties newprops =
        CLDBProto.AeProperties.newBuilder(props).setAeKey(key).build();
        reqBuilder.addAes(newprops);
    }

    try {
      final byte[] replyData;
      // The request goes to the named cluster when -cluster is present, otherwise to the default,
      // using the matching sendRequest overload.
      if(isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                             getParamTextValue("cluster", 0),
                             MapRProgramId.CldbProgramId.getNumber(),
                             CLDBProg.AeModifyProc.getNumber(),
                             reqBuilder.build(),
                             CLDBProto.AeModifyResponse.class);
      } else {

        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                              MapRProgramId.CldbProgramId.getNumber(),
                              CLDBProg.AeModifyProc.getNumber(),
                              reqBuilder.build(),
                              CLDBProto.AeModifyResponse.class);
      }
      if (replyData == null) {
         out.addError(new OutputError(10003, "ERROR Contacting CLDB"));
         return;
      }
      // Only the status is read from the reply. The error text comes from Errno.toString(status).
      final int status =
                   CLDBProto.AeModifyResponse.parseFrom(replyData).getStatus();
      if (status == 0) {
        return;
      }
      out.addError(new OutputError(status, "ERROR Modifying Entity: " + Errno.toString(status)));
      return;

    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputError(10003, "ERROR"));
      LOG.error("Exception: " + e.getLocalizedMessage());
    }
  }

  /**
   * Chooses the targets for modify from either -entities or -name, never both, then hands parallel
   * name and type lists to modify. Giving -name or -type alongside -entities is error 22.
   */
  void ModifyEntity(CommandOutput.OutputHierarchy out,
                    String cmd) throws CLIProcessingException {
    if(isParamPresent(ENTITIES_PARAM_NAME)) {
      if(isParamPresent(ENTITY_NAME_PARAM_NAME) || isParamPresent(ENTITY_TYPE_PARAM_NAME)) {
        out.addError(new OutputError(22, "Invalid params: -name or -type not expected with -entities"));
        return;
      }
      final String names = getParamTextValue(ENTITIES_PARAM_NAME, 0);
      if (names == null || names.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entities")
            .setField(ENTITIES_PARAM_NAME)
            .setFieldValue(names));
        return;
      }
      List<String> namesArray = new ArrayList<String>();
      List<Boolean> typesArray = new ArrayList<Boolean>();
      // Each comma-separated item is either type:name, with type 0 for user or 1 for group, or a
      // bare name taken as a user. For 0:u1,1:g1,u2,2:x,a:b:c the lists become names [u1, g1, u2]
      // and types [false, true, false]. 2:x is dropped for its unknown type and a:b:c because it
      // splits into three parts, both without an error.
      for (String str : names.split(",")) {
        if (str != null && !str.isEmpty()) {
          if (str.contains(":")) {
            final String[] s = str.split(":");
            if (s.length == 2 && s[0] != null && !s[0].isEmpty() && s[1] != null && !s[1].isEmpty()) {
              // A type is appended only once it is known to be valid, and its name follows right
              // after. This keeps both lists the same length, so index i always pairs a name with
              // its type.
              if (s[0].equalsIgnoreCase("0")) {
                typesArray.add(false);
              } else if (s[0].equalsIgnoreCase("1")) {
                typesArray.add(true);
              } else {
                continue;
              }
              namesArray.add(s[1]);
            }
          } else {
            namesArray.add(str);
            typesArray.add(false);
          }
        }
      }
      // An error is raised only when nothing valid remains. Items dropped above are otherwise not
      // reported.
      if (namesArray.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entities, no single valid entity")
            .setField(ENTITIES_PARAM_NAME)
            .setFieldValue(names));
      } else {
        modify(out, namesArray, typesArray);
      }
    } else if(isParamPresent(ENTITY_NAME_PARAM_NAME)) {
        final String name = getParamTextValue(ENTITY_NAME_PARAM_NAME, 0);
        if(name == null || name.isEmpty()) {
          out.addError(new OutputError(22, "Invalid Entity")
            .setField(ENTITY_NAME_PARAM_NAME)
            .setFieldValue(name));
          return;
        }
        final boolean type = getParamBooleanValue(ENTITY_TYPE_PARAM_NAME, 0);
        List<String> namesArray = new ArrayList<String>();
        List<Boolean> typesArray = new ArrayList<Boolean>();
        // A single name becomes one-element lists, so modify handles both paths the same way.
        namesArray.add(name);
        typesArray.add(type);
        modify(out, namesArray, typesArray);
    } else {
      out.addError(new OutputError(22, "Need either name or entities"));
    }
  }

  /**
   * Sends one AeRemoveRequest carrying a key for each name and type pair, plus the caller's
   * credentials. types.get(i) is read for every name, so both lists must have the same length, as
   * RemoveEntity's parsing ensures.
   */
  private void remove(CommandOutput.OutputHierarchy out,
                      List<String> names, List<Boolean> types) throws CLIProcessingException {
    boolean isModify = false;
    final CLDBProto.AeRemoveRequest.Builder reqBuilder =
      CLDBProto.AeRemoveRequest.newBuilder().setCreds(getUserCredentials());
    for (int i = 0; i < names.size(); i++) {
      CLDBProto.AeKey key = CLDBProto.AeKey.newBuilder()
          .setName(names.get(i))
          .setType(types.get(i))
          .build();
        reqBuilder.addAeKeys(key);
    }
    try {
      final byte[] replyData;
      if(isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                             getParamTextValue("cluster", 0),
                             MapRProgramId.CldbProgramId.getNumber(),
                             CLDBProg.AeRemoveProc.getNumber(),
                             reqBuilder.build(),
                 CLDBProto.AeRemoveResponse.class);
      } else {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                              MapRProgramId.CldbProgramId.getNumber(),
                              CLDBProg.AeRemoveProc.getNumber(),
                              reqBuilder.build(),
                  CLDBProto.AeRemoveResponse.class);
      }
      if (replyData == null) {
         out.addError(new OutputError(10003, "ERROR Contacting CLDB"));
         return;
      }
      final int status =
        CLDBProto.AeRemoveResponse.parseFrom(replyData).getStatus();

      // Status 0 means success and adds nothing to the output.
      if (status == 0) {
        return;
      }
           // On failure, the reply is parsed a second time to read errMsg. An empty message falls
           // back to Errno.toString(status).
           String msg = CLDBProto.AeRemoveResponse.parseFrom(replyData).getErrMsg();
           if (msg == null || msg.isEmpty())
             msg = Errno.toString(status);
      out.addError(new OutputError(status, "ERROR Removing Entity: " + msg));
      return;

    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputError(10003, "ERROR"));
      LOG.error("Exception: " + e.getLocalizedMessage());
    }
  }

  /**
   * Uses the same target rules and -entities parsing as ModifyEntity. On the -name path, -type
   * must also be present, or error 22 is reported.
   */
  void RemoveEntity(CommandOutput.OutputHierarchy out,
                    String cmd) throws CLIProcessingException {
    if(isParamPresent(ENTITIES_PARAM_NAME)) {
      if(isParamPresent(ENTITY_NAME_PARAM_NAME) || isParamPresent(ENTITY_TYPE_PARAM_NAME)) {
         out.addError(new OutputError(22, "Invalid params: -name or -type not expected with -entities"));
         return;
      }
     final String names = getParamTextValue(ENTITIES_PARAM_NAME, 0);
      if (names == null || names.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entities")
            .setField(ENTITIES_PARAM_NAME)
            .setFieldValue(names));
        return;
      }
      List<String> namesArray = new ArrayList<String>();
      List<Boolean> typesArray = new ArrayList<Boolean>();
      // For example, 1:g1,u2 removes group g1 and user u2. Items with a type other than 0 or 1, an
      // empty side, or more than one colon are skipped.
      for (String str : names.split(",")) {
        if (str != null && !str.isEmpty()) {
          if (str.contains(":")) {
            final String[] s = str.split(":");
            if (s.length == 2 && s[0] != null && !s[0].isEmpty() && s[1] != null && !s[1].isEmpty()) {
              if (s[0].equalsIgnoreCase("0")) {
                typesArray.add(false);
              } else if (s[0].equalsIgnoreCase("1")) {
                typesArray.add(true);
              } else {
                continue;
              }
              namesArray.add(s[1]);
            }
          } else {
            namesArray.add(str);
            typesArray.add(false);
          }
        }
      }
      if (namesArray.isEmpty()) {
        out.addError(new OutputError(22, "Invalid Entities, no single valid entity")
            .setField(ENTITIES_PARAM_NAME)
            .setFieldValue(names));
      } else {
        remove(out, namesArray, typesArray);
      }
    } else if (isParamPresent(ENTITY_NAME_PARAM_NAME)) {
       final String name = getParamTextValue(ENTITY_NAME_PARAM_NAME, 0);
       if (name == null || name.isEmpty()) {
          out.addError(new OutputError(22, "Invalid Entity")
          .setField(ENTITY_NAME_PARAM_NAME)
          .setFieldValue(name));
          return;
       }
      // Checked explicitly because the remove table marks -type optional and gives it no default.
      if (!isParamPresent(ENTITY_TYPE_PARAM_NAME)) {
        out.addError(new OutputError(22, "Entity type not provided for entity")
            .setField(ENTITY_NAME_PARAM_NAME)
            .setFieldValue(name));
        return;
      }
       final boolean type = getParamBooleanValue(ENTITY_TYPE_PARAM_NAME, 0);
        List<String> namesArray = new ArrayList<String>();
        List<Boolean> typesArray = new ArrayList<Boolean>();
        namesArray.add(name);
        typesArray.add(type);
        remove(out, namesArray, typesArray);
    } else {
      out.addError(new OutputError(22, "Need either name or entities"));
    }
  }

  /**
   * Answers exists by asking the local host rather than the CLDB: false selects getent passwd and
   * true selects getent group. Any non-empty output means the entity exists. Empty output, or any
   * exception thrown while running the command or reading its output, gives false.
   */
  boolean checkEntityExists(boolean type, String name) {
    String cmd = null;
    if(type == false) {
       cmd = "getent passwd " + shellQuote(name);
    } else {
      cmd = "getent group " + shellQuote(name);
    }
    try {
      final String result = (new TextCommandOutput(executeSimpleSHHCommand(6*1000L, cmd))).toString();
      if(result == null || result.isEmpty()) {
        return false;
      } else {
        return true;
      }
    }catch(Exception e) {
      return false;
    }
  }

  /**
   * Wraps a value in single quotes so the shell passes it as one literal argument.
   */
  private static String shellQuote(String value) {
    // Each embedded quote is closed, escaped and reopened: a'b becomes 'a'\''b'. The shell then
    // hands spaces, quotes and other metacharacters in a name to getent unchanged.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Builds the first page's request for list from the command's parameters: the alarmed-only flag,
   * filters, credentials, limiter, sort key and object store flag. buildNextRequest copies this
   * request for later pages, so everything set here carries over.
   */
  private AeLookupRequest.Builder getAeLookupRequestBuilder()
      throws CLIProcessingException {

      CLDBProto.AeLookupRequest.Builder reqBuilder
        = CLDBProto.AeLookupRequest.newBuilder();

    // Only a true value sets the field; false leaves it unset rather than sending false.
    if (isParamPresent(ALARMEDENTITIES_PARAM_NAME)) {
      final boolean alarmedAes = getParamBooleanValue(ALARMEDENTITIES_PARAM_NAME, 0);
      if (alarmedAes) {
        reqBuilder.setAlarmedAes(true);
      }
    }
    reqBuilder.addAllFilter(getFilters(fieldTable, FILTER_PARAM_NAME));

    reqBuilder.setCreds(getUserCredentials());

    // The first limiter passes -start as the previous start with 0 entities returned. The
    // arguments follow the order used in buildNextRequest: previous start, previous count,
    // original start, original limit, page size.
    reqBuilder.setLimiter(getNextLimiter(getParamIntValue(START_PARAM_NAME, 0),
        0,
        getParamIntValue(START_PARAM_NAME, 0),
        getParamIntValue(LIMIT_PARAM_NAME, 0),
        NUM_ENTITIES_PER_RPC));

    // An unknown key only logs here. executeRealCommand has already rejected unknown keys for
    // list, so on that path the lookup does not miss.
    if (isParamPresent(SORTBY_PARAM_NAME)) {
      String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
      ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
      if (sortKey != null) {
        reqBuilder.setSortKey(sortKey);
      } else {
        LOG.error("failed to set sortkey. " + sortbyStr + " is not a valid keyword to sort entities.");
      }
    }

    if (isParamPresent(OBJ_STORE) && getParamBooleanValue(OBJ_STORE, 0)) {
      reqBuilder.setShowObjectStoreAccounts(true);
    }
    return reqBuilder;
  }

  /**
   * Returns the request for the next page. With a previous request, that request is copied whole,
   * so filters, sort key and credentials stay identical and only the limiter can change. Without
   * one, a fresh request is built from the parameters.
   */
  @Override
  public CLDBProto.AeLookupRequest buildNextRequest(MessageLite prevReq,
      MessageLite prevResp) throws CLIProcessingException {

    CLDBProto.AeLookupRequest.Builder newReqBuilder = null;

    if (prevReq != null) {
      newReqBuilder = CLDBProto.AeLookupRequest.newBuilder((AeLookupRequest) prevReq);
    } else {
      newReqBuilder = getAeLookupRequestBuilder();
    }

    // The new limiter starts from the previous start and the number of entities just returned,
    // bounded by the user's -start and -limit. For example, with start 0, limit 250 and a first
    // reply of 100 entities, the values passed are 0, 100, 0, 250 and 100.
    if (prevResp != null) { // just continuation
      int prevStart = newReqBuilder.getLimiter().getStart();
      int prevCount = ((CLDBProto.AeLookupResponse) prevResp).getAePropertyCount();
      int origStart = getParamIntValue(START_PARAM_NAME, 0);
      int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
      newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_ENTITIES_PER_RPC)) ;
    }
    return newReqBuilder.build();
  }

  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
      throws CLIProcessingException {

    // Delegates to the inherited four-argument hasMore. It passes the user's start and limit, the
    // start of the request just sent, and how many entities came back.
    return hasMore(getParamIntValue(START_PARAM_NAME, 0),
        getParamIntValue(LIMIT_PARAM_NAME, 0),
        ((CLDBProto.AeLookupRequest) prevReq).getLimiter().getStart(),
        ((CLDBProto.AeLookupResponse) prevResp).getAePropertyCount());
  }

  /**
   * Turns one AeLookupResponse page into output nodes, one per entity. Plain users and groups get
   * type and name columns. Object store accounts skip those here and get their name and settings
   * from dumpObjStoreProps at the end of the node. Quota alarms become timestamp columns, and the
   * uid or gid comes from getent.
   */
  @Override
  public void processResponse(CommandOutput.OutputHierarchy out,
                              MessageLite response) throws
                              CLIProcessingException {
    CLDBProto.AeLookupResponse resp = (CLDBProto.AeLookupResponse) response;
    final boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0).equalsIgnoreCase("terse");
    final int version = getVersion();

    // The total is set only when the reply carries one.
    if(resp.hasTotal()) {
      out.setTotal(resp.getTotal());
    }

    for (CLDBProto.AeProperties props : resp.getAePropertyList()) {
       OutputNode node = new OutputNode();
       final boolean type = props.getAeKey().getType();
       final String name = props.getAeKey().getName();
       if (!props.getAeKey().hasObjectStoreAccountId()) {
         node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aetype).getName(terse), type, version, true));
         node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aename).getName(terse), name));
       }
       node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aevolumecount).getName(terse), props.getAeVolumeCount()));
       node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aequota).getName(terse), props.getQuotaSizeMB()));
       node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeadvisoryquota).getName(terse), props.getQuotaAdvisorySizeMB()));
       node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aediskusage).getName(terse), props.getUsedSizeMB()));
       final boolean has_email = props.hasEmail();
       if (has_email) {
         node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeemail).getName(terse), props.getEmail()));
       } else {
         // no email stored with the entity, look it up elsewhere
         final String email = MapRCliUtil.fetchEmail(CLDBProperties, name, type);
         if (email != null) {
           node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeemail).getName(terse), email));
         }
       }
       // Only the quota-exceeded and advisory-quota-exceeded alarms are shown, each as its alarm
       // timestamp. Other alarm ids are ignored.
       for (Common.AlarmMsg alarm: props.getAeAlarmsList()) {
         if (alarm.getAlarmId() == Common.AlarmId.AE_ALARM_AEQUOTA_EXCEEDED) {
           node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aequotaalarm).getName(terse), alarm.getAlarmTimeStamp(), version));
         } else if (alarm.getAlarmId() == Common.AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED) {
           node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeadvisoryquotaalarm).getName(terse), alarm.getAlarmTimeStamp(), version));
         }
       }
       // Try to get uid/gid
       try {
         // Runs for object store accounts too, using the key's name. A failure only leaves out the
         // id column.
         byte[] b = executeSimpleSHHCommand(6 * 1000L, "getent " + (type ? "group " : "passwd ") + shellQuote(name));
         if (b != null) {
           TextCommandOutput txt = new TextCommandOutput(b);
           String[] info = txt.toString().split(":");
           node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeid).getName(terse), Integer.valueOf(info[2])));
         }
       } catch (Exception e) {
         LOG.error("Could not fetch entity uid/gid " + e.getLocalizedMessage());
       }
       // Added last, so the account columns follow the common ones within the node.
       if (props.getAeKey().hasObjectStoreAccountId()) {
         dumpObjStoreProps(props, node, terse);
       }
       out.addNode(node);
     }
  }

  /**
   * Appends the object store account columns: account id, account name and label, then minimum and
   * desired replication. The meta label and topology are added only when the reply sets them.
   */
  private void dumpObjStoreProps(CLDBProto.AeProperties props, OutputNode node, boolean terse)
  {
    node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aeobjectstoreaccountid).getName(terse),props.getAeKey().getObjectStoreAccountId()));
    CLDBProto.AeObjectStoreProperties objStoreProperties = props.getObjStoreProperties();
    node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aename).getName(terse), objStoreProperties.getAccountName()));
    node.addChild(new OutputNode(fieldTable.get(AeInfoFields.aelabel).getName(terse),objStoreProperties.getLabelName()));
    if (objStoreProperties.hasMetaLabelName())
      node.addChild(new OutputNode(fieldTable.get(AeInfoFields.metalabel).getName(terse),objStoreProperties.getMetaLabelName()));
    node.addChild(new OutputNode(fieldTable.get(AeInfoFields.minrepl).getName(terse),objStoreProperties.getMinReplication()));
    node.addChild(new OutputNode(fieldTable.get(AeInfoFields.repl).getName(terse),objStoreProperties.getDesiredReplication()));
    if (objStoreProperties.hasTopology())
      node.addChild(new OutputNode(fieldTable.get(AeInfoFields.topology).getName(terse),objStoreProperties.getTopology()));
    // Erasure-coding columns appear only when the data column count is positive. The scheme is
    // written as data+parity, plus +local when a local parity count is set: for example, 4 data, 2
    // parity and 1 local give 4+2+1.
    if (objStoreProperties.getNumECDataColumns() > 0) {
      StringBuilder ecScheme = new StringBuilder();
      ecScheme.append(objStoreProperties.getNumECDataColumns());
      ecScheme.append("+");
      ecScheme.append(objStoreProperties.getNumECParityColumns());
      if (objStoreProperties.hasNumECLocalParityColumns()) {
        ecScheme.append("+");
        ecScheme.append(objStoreProperties.getNumECLocalParityColumns());
      }
      // The EC label and EC topology are added before the scheme column, and only inside this
      // branch.
      if (objStoreProperties.hasEcLabelName())
        node.addChild(new OutputNode(fieldTable.get(AeInfoFields.eclabel).getName(terse), objStoreProperties.getEcLabelName()));
      if (objStoreProperties.hasEcTopology())
        node.addChild(new OutputNode(fieldTable.get(AeInfoFields.ectopology).getName(terse), objStoreProperties.getEcTopology()));
      node.addChild(new OutputNode(fieldTable.get(AeInfoFields.ecscheme).getName(terse), ecScheme.toString()));
    }
  }
  /**
   * Sends one lookup page to the named cluster when -cluster is present, otherwise to the default.
   * Every exception, including security ones, is wrapped in CLIProcessingException. A null reply
   * is logged and returned as null; reply bytes are parsed by getAeLookupResponse.
   */
  @Override
  public AeLookupResponse sendRequest(MessageLite request)
      throws CLIProcessingException {
    AeLookupRequest req = (AeLookupRequest) request;
    byte[] replyData = null;
    try {
      if(isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                             getParamTextValue("cluster", 0),
                             MapRProgramId.CldbProgramId.getNumber(),
                             CLDBProg.AeLookupProc.getNumber(),
                             req,
                             CLDBProto.AeLookupResponse.class);

      } else {

        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                                     MapRProgramId.CldbProgramId.getNumber(),
                                     CLDBProg.AeLookupProc.getNumber(),
                                     req,
                                     CLDBProto.AeLookupResponse.class);
      }
    } catch(Exception e) {
      throw new CLIProcessingException(e);
    }

    if (replyData != null) {
      return getAeLookupResponse(replyData);
    }
    LOG.error("RPC Request to list Nodes failed. No data returned");
    return null;
  }

  /**
   * Parses the server response into RPC Object.
   * @param replyData - server response.
   * @return - MR-RPC Object.
   * @throws CLIProcessingException
   */
  private AeLookupResponse getAeLookupResponse(byte [] replyData)
      throws CLIProcessingException {
    try {
      // Bytes that are not a valid AeLookupResponse surface as CLIProcessingException, with the
      // parse exception as its cause.
      return CLDBProto.AeLookupResponse.parseFrom(replyData);
    } catch (InvalidProtocolBufferException ipbe) {
      throw new CLIProcessingException ("Exception while parsing the " +
          "RPC response data into FileServerListResponse proto object.", ipbe);
    }
  }



}
