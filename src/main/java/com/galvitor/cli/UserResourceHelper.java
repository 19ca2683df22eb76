/*
 * Works out which cluster resource actions a named user is allowed or denied, and writes them into
 * a CLI output hierarchy. UserRoleHelper runs the lookup in order. It first queries CLDB for the
 * user's credentials and cluster configuration, which also sets up the shared PermissionsManager.
 * If those credentials carry no role ids, it asks the IAM server for the roles mapped to the
 * user's uid and gids and adds them. It then fetches cluster resource-action entries from the
 * policy server and splits them into allowed and denied sets for the local cluster URN. Failures
 * are recorded as a status code and message, and fetchUserResourceActions stops at the first
 * nonzero status; ResourceActions and PolicyResourceAction hold and merge per-URN allowed and
 * denied action sets.
 */
package com.galvitor.cli;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.ClusterAceProcessor;
import com.galvitor.fs.cldb.PermissionsManager;
import com.galvitor.fs.cldb.VolumeAceProcessor;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.PermEntity;
import com.galvitor.fs.cldb.proto.CLDBProto.PermissionsQueryResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SecureObjectType;
import com.galvitor.fs.cldb.proto.CLDBProto.UserInfo;
import com.galvitor.fs.policyserver.iam.IamSupportUtils;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.IAMServerProto;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;
import com.galvitor.fs.proto.IAMServerProto.IamRoleMappingsRequest;
import com.galvitor.fs.proto.IAMServerProto.IamRoleMappingsResponse;
import com.galvitor.fs.proto.IAMServerProto.IdentityToRoles;
import com.galvitor.fs.proto.PolicyServerProto.ClusterActionsFetchRequest;
import com.galvitor.fs.proto.PolicyServerProto.ClusterActionsFetchResponse;
import com.galvitor.fs.proto.PolicyServerProto.ClusterResourceActionEntry;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityPolicyInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.fs.proto.PolicyServerProto.PolicyInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.ResourceInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;
import com.galvitor.fs.proto.PolicyServerProto.StatementEffect;
import com.galvitor.fs.proto.PolicyServerProto.StatementInfoMsg;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserResourceHelper {
  /**
   * Static instance shared by every helper: getUserPermissions initializes it with the cluster
   * configuration, and buildClusterActionsMap later asks it to segregate actions, so that
   * initialization must happen first.
   */
  static PermissionsManager permsManager = PermissionsManager.getInstance();
  public static final Logger LOG = Logger.getLogger(UserResourceHelper.class);
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static UserResourceHelper s_instance = new UserResourceHelper();

  public static UserResourceHelper getInstance() {
    return s_instance;
  }
  
  /***********************************************************************
   * Start: Methods and classes, helper classes for logging UserResourceActions 
   ***********************************************************************/

  public UserRoleHelper getUserRoleHelper(String uname, CredentialsMsg creds, String cname, OutputHierarchy oh) {
    // Each call returns a fresh helper, so the per-lookup state (creds, status, action map) is not
    // shared between lookups.
    return new UserRoleHelper(uname, creds, cname, oh);
  }
  
  /**
   * Holds the state of one user lookup. Callers run fetchUserResourceActions, then read getStatus;
   * on status 0 the action map is built and formatMergedActionMap can render it.
   */
  class UserRoleHelper {
    private String username;
    private OutputHierarchy out;
    private String clustername;
    private CredentialsMsg callersCreds;
    /**
     * Stays null until getUserPermissions succeeds; later steps read it and may replace it with a
     * copy that carries role ids.
     */
    private CredentialsMsg userCreds;
    /**
     * Null until buildClusterActionsMap runs, so formatMergedActionMap must only be called after
     * fetchClusterResourceActionMap has built it.
     */
    private Map<String, ResourceActions> clusterActionMap;
    /**
     * Zero means no error so far; setError overwrites both status and errMsg, so only the latest
     * failure is kept.
     */
    private int status;
    private String errMsg;
    
    UserRoleHelper(String uname, CredentialsMsg creds, String cname, OutputHierarchy oh){
      this.username = uname;
      this.callersCreds = creds;
      this.clustername = cname;
      this.out = oh;
    }
    
    int getStatus() {
      return status;
    }
    
    /**
     * Collects role ids from every mapping into one set, so a role reached through both the user
     * and a group is added once. Example: user maps to roles {5,7} and a group to {7}, giving rids
     * {5,7}. userCreds must be non-null.
     */
    void updateRolesInUserCreds(List<IdentityToRoles> idToRoleMapping){
      // If user cred from UserInfo has role ids set, then nothing to set.
      if(userCreds.getRidsCount() > 0) {
        LOG.debug("updateRolesInUserCreds: user creds contain role-ids. nothing to do.");
        return;
      }
      
      // Create a set of roles/rids, then add into userCreds if set is not empty
      Set<Integer> rids = new HashSet<>();
      for(IdentityToRoles idToRole : idToRoleMapping) {
        for(IdentityInfoMsg role : idToRole.getRolesList()) {
          rids.add(role.getId());
        }
      }
      
      // With no mapped roles the credentials are left as they were, not rebuilt.
      if(!rids.isEmpty()) {
        // Protobuf messages are immutable, so a rebuilt copy replaces the field instead of being
        // edited in place.
        userCreds = userCreds.toBuilder().addAllRids(rids).build();
      }
      LOG.debug("updateRolesInUserCreds: UserRoleHelper populated. "+this.toString() );
    }
    
    @Override
    public String toString() {
      return "UserRoleHelper.toString is not implemented";
    }
    
    void setError(int errcode, String errmsg) {
      this.status = errcode;
      this.errMsg = errmsg;
    }
    
    /**
     * The map is reset before the null check, so a failed build leaves an empty map rather than
     * the result of an earlier run.
     */
    private void buildClusterActionsMap(List<ClusterResourceActionEntry> clusterActionsMapList) {
      this.clusterActionMap = new HashMap<>();
      if(userCreds == null) {
        LOG.error("buildClusterActionsMap: userCreds is null, failed to build clusterActionMap.");
        return;
      }
      Set<String> allowedActions = new HashSet<>();
      Set<String> deniedActions = new HashSet<>();
      
      // The two sets are filled as output parameters from the fetched entries, judged against
      // userCreds, including any role ids added earlier.
      permsManager.segregateClusterResourceActionForUser(userCreds, allowedActions, deniedActions, clusterActionsMapList);
      
      // The key uses the cluster name reported by CLDBRpcCommonUtils, not this.clustername.
      // Example: current cluster "c1" gives the key "urn:default:c1", the only entry in the map.
      String curcluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      String locClusterUrn = "urn:default:" + curcluster;
      LOG.debug("buildClusterActionsMap: locClusterUrn: " + locClusterUrn);
      ResourceActions resActions = new ResourceActions(locClusterUrn, allowedActions, deniedActions);
      this.clusterActionMap.put(locClusterUrn, resActions);
      this.dumpActionMap(this.clusterActionMap, "defaultClusterActionsMap");
    }
    
    /**
     * Queries CLDB, with the caller's credentials, for one username and the cluster object type,
     * and keeps that user's credentials. No reply records 10009; a nonzero response status, a
     * parse error, a security error or any other exception records 10003. Every failure path
     * returns before userCreds is assigned.
     */
    private void getUserPermissions() {
      UserInfo userInfo;
      CLDBProto.PermissionsQueryRequest req;
      try {

      PermEntity pe = PermEntity.newBuilder()
          .setType(SecureObjectType.OBJECT_TYPE_CLUSTER)
          .build();
      req = CLDBProto.PermissionsQueryRequest.newBuilder()
          .setCreds(this.callersCreds)
          .addUserNames(this.username)
          .addEntities(pe)
          .build();
      
      byte []data = null;
      // A named cluster is addressed explicitly; otherwise the request goes to the default CLDB.
      if(this.clustername != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(this.clustername, MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.UserPermissionsQueryProc.getNumber(), req, CLDBProto.PermissionsQueryResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.UserPermissionsQueryProc.getNumber(), req, CLDBProto.PermissionsQueryResponse.class);
      }

      if (data == null) {
        String msg = "User permission lookup failed: Couldn't connect to the CLDB service";
        LOG.error("getUserPermissions: " + msg);
        setError(10009, msg);
        return;
      }

      CLDBProto.PermissionsQueryResponse resp = PermissionsQueryResponse.parseFrom(data);
      int status = resp.getStatus();
      if (status != 0) {
        String msg = "User permission lookup failed: " + status + ": " + resp.getErrorString();
        LOG.error("getUserPermissions: " + msg);
        setError(10003, msg);
        return;
      }

      CLDBProto.ClusterConfiguration clusterConfig = resp.getConfig();
      boolean rejectRoot = clusterConfig.getRejectRoot();
      boolean squashRoot = clusterConfig.getSquashRoot();
      int clusterOwnerUid = clusterConfig.getClusterOwnerUid();
      CLDBProto.ClusterProperties props = clusterConfig.getProps();
      
      // Side effect on the shared static PermissionsManager: the reply's owner uid, root handling
      // flags and properties become its configuration for later segregation.
      permsManager.initializeInstance(null, clusterOwnerUid, rejectRoot, squashRoot, props);
      
      // Access controllers are installed only when the cluster reports support for them.
      if (clusterConfig.getClusterAceSupported()) {
        permsManager.setClusterAccessController(new ClusterAceProcessor(null));
      }

      if (clusterConfig.getVolumeAceSupported()) {
        permsManager.setVolumeAccessController(new VolumeAceProcessor());
      }

      LOG.debug("getUserPermissions: num user-infos: " + resp.getUserInfoCount());

      // Only the first user info is used. If the reply holds none, the indexed protobuf getter
      // throws, and the generic Exception handler records 10003.
      userInfo = resp.getUserInfo(0);
      } catch (InvalidProtocolBufferException e) {
        LOG.error("getUserPermissions: InvalidProtocolBufferException.",e);
        this.setError(10003, "Failed to get user permissions. Invalid protobug");
        return;
      } catch (MaprSecurityException e) {
        LOG.error("getUserPermissions: MaprSecurityException.",e);
        this.setError(10003, "Failed to get user permissions. MaprSecurityException");
        return;
      } catch (Exception e) {
        String msg = "Error while trying to get volume/security policy properties";
        LOG.error("getUserPermissions: "+msg, e);
        this.setError(10003, msg);
        return;
      }

      // Reached only on success, because each catch block returns.
      this.userCreds = userInfo.getCreds();
    }
    
    /**
     * Does not change userCreds; it returns the IAM role mappings for the user's uid and gids, and
     * updateRolesInUserCreds applies them. Returns null whenever it records an error (negative uid
     * gives 22, no reply gives 10009, a nonzero reply gives the reply's status), so callers check
     * status first. Send exceptions are thrown as CLIProcessingException instead of being
     * recorded.
     */
    List<IdentityToRoles> setRoleIdsInUserCreds() throws CLIProcessingException, InvalidProtocolBufferException{
      List<IdentityInfoMsg> identities = new ArrayList<IdentityInfoMsg>();
      HashSet<Integer> ids = new HashSet<Integer>();

      // 1. add/get Uid
      int uid = this.userCreds.getUid();
      if (uid < 0) {
        String msg = "Invalid (-ve) user id for username " + username;
        LOG.error("setRoleIdsInUserCreds: " + msg);
        setError(22, msg);
        return null;
      }
      ids.add(uid);
      identities.addAll(IamSupportUtils.getIdentities(ids, IdentityType.User));

      // 2. get all gids
      ids.clear();
      for (int grp : userCreds.getGidsList()) {
        ids.add(grp);
      }
      // The group lookup is skipped when the credentials list no gids.
      if (ids.size() > 0) {
        identities.addAll(IamSupportUtils.getIdentities(ids, IdentityType.Group));
      }
      
      //send RPC to IAMServerRoleMappingsProc
      byte []data = null;
      IamRoleMappingsRequest req = IamRoleMappingsRequest.newBuilder()
              .setCreds(this.callersCreds)
              .addAllIdentities( identities)
              .build();
      IamServerRpcCommonUtils iamRpcUtils = IamServerRpcCommonUtils.getInstance();
      try {
        if(this.clustername != null) {
          data = iamRpcUtils.sendRequestToIamServer(this.clustername, IAMRoleProc.RoleMappingsProc.getNumber(), req, 
                  IamRoleMappingsResponse.class);
        }else {
          data = iamRpcUtils.sendRequestToIamServer(IAMRoleProc.RoleMappingsProc.getNumber(), req, IamRoleMappingsResponse.class);
        }
      } catch (Exception e) {
        throw new CLIProcessingException(e);
      }
      
      if (data == null) {
        String msg = "Failed to send RPC for RoleMappingsProc to IAM Sever";
        LOG.error("setRoleIdsInUserCreds: " + msg);
        setError(10009, msg);
        return null;
      }
      
      IAMServerProto.IamRoleMappingsResponse resp = IamRoleMappingsResponse.parseFrom(data);
      if(resp.getStatus() != 0) {
        String msg = "Failed to get Identity Role Mappings. " + resp.getStatus() + ": " + resp.getErrMsg();
        LOG.error("setRoleIdsInUserCreds: " + msg);
        setError(resp.getStatus(), msg);
        return null;
      }
      
      // The per-mapping log strings are built only when debug logging is on.
      if (LOG.isDebugEnabled()) {
        LOG.debug("setRoleIdsInUserCreds: Num mapping received: " + resp.getMappingsCount());
        StringBuilder sb  = new StringBuilder();
        for(IdentityToRoles id2roles: resp.getMappingsList() ) {
          LOG.debug("setRoleIdsInUserCreds: Mapping received: "+dumpProtoIdentityToRoles(id2roles));
        }
      }
      return resp.getMappingsList();
    }
    
    /**
     * Asks the policy server, with the caller's credentials, for the cluster resource-action
     * entries and hands them to buildClusterActionsMap. No reply records 10009, and a nonzero
     * reply status is recorded as the code itself. This is the last step, so userCreds should
     * already carry any role ids.
     */
    void fetchClusterResourceActionMap() throws CLIProcessingException, Exception {
      byte []data = null;
      ClusterActionsFetchRequest req = ClusterActionsFetchRequest.newBuilder()
              .setCreds(this.callersCreds)
              .build();
      
      // Send RPC to fetchClusterResorceActionsMap 
      int procId = SecurityPolicyProc.ClusterActionsFetchProc.getNumber();
      // Unlike the CLDB and IAM requests, this one never uses this.clustername.
      data =  PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(procId, req, ClusterActionsFetchResponse.class);
      if(data == null) {
        String msg = "Failed to send ClusterActionsFetchProc RPC to Policy Sever";
        LOG.error("fetchClusterResourceActionMap: "+msg);
        setError(10009, msg);
        return;
      }
      
      ClusterActionsFetchResponse resp = ClusterActionsFetchResponse.parseFrom(data);
      if(resp.getStatus() != 0) {
        String msg = "Failed to get Cluster resource actions.";
        LOG.error("fetchClusterResourceActionMap: " + msg + " " + resp.getStatus()+": "+resp.getErrMsg());
        setError(resp.getStatus(), msg);
        return;
      }
      
      List<ClusterResourceActionEntry> clusterActionsMapList = resp.getClusterActionsMapList();
      buildClusterActionsMap(clusterActionsMapList);
    }
    
    void dumpActionMap(Map<String, ResourceActions> map, String mapname) {
      // Returns early so the per-entry strings are not built when debug logging is off.
      if(!LOG.isDebugEnabled())
        return;
      
      for(Map.Entry<String, ResourceActions> entry : map.entrySet()) {
        String resourceUrn = entry.getKey();
        ResourceActions act = entry.getValue();
        LOG.debug("dumpActionMap: " + mapname + ":  resource: " + resourceUrn + ", " + act.toString());
      }
    }
    
    /**
     * Adds one output node per resource URN. Each node has a Resource child and one AllowedActions
     * or DeniedActions child per action, in HashSet iteration order, which is not sorted.
     */
    void formatMergedActionMap() {
      for(Map.Entry<String, ResourceActions> entry : this.clusterActionMap.entrySet()) {
        OutputNode outputNode = new OutputNode();
        this.out.addNode(outputNode);
        String resourceUrn = entry.getKey();
        OutputNode urnNode = new OutputNode("Resource", resourceUrn);
        outputNode.addChild(urnNode);
        
        ResourceActions actions = entry.getValue();
        for(String act: actions.allowedActions) {
          OutputNode tmpop = new OutputNode("AllowedActions", act);
          tmpop.setTreatSingleChildAsPeer(true);
          outputNode.addChild(tmpop);
        }
        for(String act: actions.deniedActions) {
          OutputNode tmpop = new OutputNode("DeniedActions", act);
          tmpop.setTreatSingleChildAsPeer(true);
          outputNode.addChild(tmpop);
        }
      }
    }
    
    /**
     * Runs the steps in order and stops at the first nonzero status, adding it as an OutputError.
     * Exceptions thrown by a step propagate to the caller.
     */
    void fetchUserResourceActions() throws CLIProcessingException, InvalidProtocolBufferException, Exception {
      getUserPermissions();
      if(this.status != 0) {
        this.out.addError(new OutputError(status, this.errMsg));
        return;
      }
      
      // Role ids are looked up only when the user creds carry none
      if(this.userCreds.getRidsCount() == 0) {
        List<IdentityToRoles> idToRoleMapping = setRoleIdsInUserCreds();
        // The status is checked before the mappings are used, because setRoleIdsInUserCreds
        // returns null on failure.
        if(this.status != 0) {
          this.out.addError(new OutputError(status, this.errMsg));
          return;
        }
        updateRolesInUserCreds(idToRoleMapping);
      }
      
      fetchClusterResourceActionMap();
      if(this.status != 0) {
        this.out.addError(new OutputError(status, this.errMsg));
        return;
      }
    }
  }
  
  /**
   * Allowed and denied action names for one resource URN.
   */
  class ResourceActions {
    String urn;
    Set<String> allowedActions;
    Set<String> deniedActions;
    
    ResourceActions(String res){
      this.urn = res;
      this.allowedActions =  new HashSet<>();
      this.deniedActions = new HashSet<>();
    }
    
    /**
     * Keeps the given sets themselves, so later changes through either reference are shared.
     */
    ResourceActions(String res, Set<String> allowed, Set<String> denied){
      this.urn = res;
      this.allowedActions =  allowed;
      this.deniedActions = denied;
    }
    
    /**
     * Copies both sets, so merging into the copy never changes the source object;
     * reinforcePermissions relies on this when it adds new entries.
     */
    ResourceActions(ResourceActions other){
      this.urn = other.urn;
      this.allowedActions = new HashSet<> (other.allowedActions);
      this.deniedActions = new HashSet<> (other.deniedActions);
    }

    @Override
    public String toString() {
      return  "resource: "+urn+",\n allowedActions: "+allowedActions.toString()+",\n deniedActions: "+deniedActions.toString();
    }
    
    /**
     * Within one object deny wins. Example: allowed {read,write} and denied {write} leave allowed
     * {read}.
     */
    void removeDeniedFromAllowed() {
      LOG.debug("before removeDeniedFromAllowed: "+this.toString());
      this.allowedActions.removeAll(this.deniedActions);
      LOG.debug("after removeDeniedFromAllowed: "+this.toString());
    }

    /* Merges this object's actions into other: this object's allowed and
     * denied actions take precedence over the ones already in other.
     */
    void enforceActions(ResourceActions other) {
      // The removals come before the additions so this object's entries replace conflicting ones
      // in other. Example: this has allowed {a} and denied {b}; other has allowed {b,c} and denied
      // {a}. Other ends with allowed {c,a} and denied {b}.
      other.allowedActions.removeAll(this.deniedActions);
      other.deniedActions.removeAll(this.allowedActions);
      other.allowedActions.addAll(this.allowedActions);
      other.deniedActions.addAll(this.deniedActions);
    }
  }
  
  class PolicyResourceAction {
    // name for debugging purpose. 
    private String name;
    // list of policy which this object is representing
    private List<IdentityPolicyInfoMsg> policyList;
    // map <key,value> where key is the resource urn and value is resourceActions.
    private Map<String, ResourceActions> policyActionMap;
    
    PolicyResourceAction(String dbgstr, List<IdentityPolicyInfoMsg> policylist) {
      name = dbgstr;
      policyList = policylist;
      // The map is built once, here, so later changes to the list are not reflected in it.
      policyActionMap = buildResourceActionMap();
    }
    
    int getNumPolicies() {
      return policyList.size();
    }
    
    /**
     * Skips inactive policies, statements without an effect, resources with a blank URN and
     * resources with no actions. It accumulates actions per URN across all remaining statements,
     * then makes deny win within each URN.
     */
    private Map<String, ResourceActions> buildResourceActionMap(){
      Map<String, ResourceActions> actionMap = new HashMap<>();
      
      if(policyList == null ) {
        LOG.error("buildResourceActionMap: name: " + this.name + ", invalid policyList. "+
            (policyList == null? "null value":"is empty")
            );
        return actionMap;
      }
      
      for(IdentityPolicyInfoMsg policyDoc: policyList){
        PolicyInfoMsg policy = policyDoc.getPolicy();
        if(!policy.getIsActive()) {
          LOG.debug("buildResourceActionMap: name: " + this.name + ", policy is not active, ignored");
          continue;
        }
        
        for(StatementInfoMsg statementInfo : policy.getStatementsList() ) {
          StatementEffect effect = statementInfo.getEffect();
          if(effect == null){
            LOG.debug("buildResourceActionMap: name: " + this.name + ", effect is empty, ignored");
            continue;
          }
          
          for(ResourceInfoMsg resourceInfo: statementInfo.getResourcesList()) {
            String resourceUrn = IamSupportUtils.getResourceUrn(resourceInfo);
            if(resourceUrn == null || resourceUrn.isBlank()) {
              LOG.debug("buildResourceActionMap: name: " + this.name + ", resourceUrn is empty, ignored");
              continue;
            }
            
            HashSet<String> resourceActions = IamSupportUtils.getResourceActions(resourceInfo);
            if(resourceActions == null || resourceActions.isEmpty()) {
              LOG.error("buildResourceActionMap: name: " + this.name + ", resourceActions is empty, ignored");
              continue;
            }
            
            // The entry is created only for resources that have actions; several statements or
            // policies naming the same URN share it.
            ResourceActions act = actionMap.get(resourceUrn); 
            if(act == null) {
              act = new ResourceActions(resourceUrn);
              actionMap.put(resourceUrn, act);
            }
            
            // The entry already exists at this point, so a statement with an unhandled effect can
            // leave an empty entry in the map.
            switch(effect) {
              case Allow:
                act.allowedActions.addAll(resourceActions);
                break;
              case Deny:
                act.deniedActions.addAll(resourceActions);
                break;
              default:
                LOG.error("buildResourceActionMap: name: " + this.name + ", unknown effect: " + effect.toString() + ". Ignored.");
            }
          }
        }
      }
      
      // The denies are removed only after every statement is read, so a Deny in any active policy
      // beats an Allow for the same action and URN, whatever their order.
      for(Map.Entry<String, ResourceActions> entry : actionMap.entrySet()) {
        ResourceActions act = entry.getValue();
        act.removeDeniedFromAllowed();
      }
      
      return actionMap;
    }

    /**
     * Changes and returns the given map. A URN missing from dstMap gets a copy of this policy's
     * entry; a URN present in both is merged through enforceActions, so this policy's actions take
     * precedence. A null dstMap returns null.
     */
    Map<String, ResourceActions> reinforcePermissions(Map<String, ResourceActions> dstMap) {
      if(dstMap == null){
        LOG.error("reinforcePermissions: " + this.name + ", dstMap is null");
        return null;
      }
      
      for(Map.Entry<String, ResourceActions> ent : policyActionMap.entrySet()) {
        String locUrn = ent.getKey();
        ResourceActions locRa = ent.getValue();
        
        ResourceActions dstRa = dstMap.get(locUrn);
        if(dstRa == null) {
          dstMap.put(locUrn, new ResourceActions(locRa));
          continue;
        }
        
        // Resource present in both maps: this policy's actions override dstRa's
        locRa.enforceActions(dstRa);
      }
      
      return dstMap;
    }
    
    private void dumpPolicyDocs() {
      int i=1;
      for(IdentityPolicyInfoMsg policyDoc: policyList){
        // The regex turns each run of newlines into one space, so each proto is logged on a single
        // line.
        LOG.debug("dumpPolicyDocs: name: " + this.name + ", doc-"+(i++)+": " + policyDoc.toString().replaceAll("[\n]{1,}", " ") );
      }
    }
    
    void dumpPolicyAndMaps() {
      // Returns early so the policy and map strings are built only when debug logging is on.
      if(!LOG.isDebugEnabled())
        return;
      
      LOG.debug("dumpPolicyAndMaps: name: " + this.name 
              + ", num-policyDocs: " + policyList.size() 
              + ", num-resources: " + policyActionMap.size() 
              );
      
      dumpPolicyDocs();
      
      for(Map.Entry<String, ResourceActions> entry : policyActionMap.entrySet()) {
        String resourceUrn = entry.getKey();
        ResourceActions act = entry.getValue();
        LOG.debug("map-name:" + this.name + ", " + act.toString());
      }
      LOG.debug("dumpPolicyAndMaps: -----");
    }
  }

  /**
   * The enum name is used as a prefix. Example: type User, name "u1", id 5 gives "UserName: u1,
   * UserId: 5".
   */
  String dumpProtoIdentityInfoMsg(IdentityInfoMsg idInfo) {
    String type = idInfo.getType().name();
    return type +"Name: " + idInfo.getName() + ", " + type + "Id: "+idInfo.getId();
  }

  /**
   * Every item is followed by ", ", including the last one.
   */
  String dumpProtoListIdentityInfoMsg(List<IdentityInfoMsg> idInfos) {
    StringBuilder sb = new StringBuilder();
    for (IdentityInfoMsg info : idInfos) {
      sb.append(dumpProtoIdentityInfoMsg(info)+", ");
    }
    return sb.toString();
  }
  
  /**
   * Example with two roles: "Identity: X, Roles:  Role-1: R1, Role-2: R2". The comma is added
   * before each role after the first.
   */
  private String dumpProtoIdentityToRoles(IdentityToRoles idToRole) {
    StringBuilder sb = new StringBuilder();
    sb.append("Identity: " + dumpProtoIdentityInfoMsg(idToRole.getIdentity()));
      sb.append(", Roles: ");
    int i = 1;
    for (IdentityInfoMsg msg : idToRole.getRolesList()) {
      if (i > 1) {
        sb.append(",");
      }
      sb.append(" Role-" + (i++) + ": " + dumpProtoIdentityInfoMsg(msg));
    }
    return sb.toString();
  }

  /***********************************************************************
   * End: Methods and classes, helper classes for logging UserResourceActions 
   ***********************************************************************/
}
