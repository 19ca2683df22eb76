/*
 * A single shared instance hands a fixed list of top-level command groups to the CLICommandFactory
 * singleton. A flag set at the end of the first full pass makes every later call return at once.
 * Because register is synchronized, two threads can never register at the same time.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cli.schedulepolicy.commands.SchedulePolicyCommands;
import com.galvitor.cli.marlin.KafkaTopicCommands;
import com.galvitor.cli.marlin.StreamsCommands;

/**
 * Registers the program's top-level commands with the command factory, once.
 */
public class MapRCLIRegistry {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final MapRCLIRegistry INSTANCE = new MapRCLIRegistry();

    /**
     * Read and written only inside the synchronized register, which makes the value visible across
     * threads without volatile.
     */
    private boolean registered;

    public static MapRCLIRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register() {
        // A second call, for example when run is invoked twice in one process, returns here
        // without registering anything again.
        if (registered) {
            return;
        }
        // Referencing each group here loads its class and builds its static command tree. The
        // array's order is the order in which the groups are registered with the factory.
        CLICommand[] commands = {
            LicenseCommands.licenseCommands,
            RlimitCommands.rlimitCommands,
            StoragePoolCommands.commands,
            StorageLabelCommands.commands,
            CheckContainerRepl.checkContainerReplCmd,
            BlacklistCommands.blacklistCommands,
            BlacklistCommands.blockaccessCommands,
            ConfigCommands.configCmds,
            AuditCommands.auditCommands,
            UserConfigCommands.userconfigCmds,
            NFSMgmtCommands.nfsMgmtCmds,
            NFS4MgmtCommands.nfs4MgmtCmds,
            VirtualIPCommands.virtualIpsCommand,
            ServiceCommands.serviceCommands,
            ServiceLinkCommand.serviceLinkCommand,
            TraceCommands.traceCommands,
            DumpCommands.dumpCommands,
            AclCommands.aclCommands,
            DiskCommands.diskCommands,
            NagiosCommands.nagiosCmds,
            SchedulePolicyCommands.scheduleCommands,
            VolumeCommands.volumeCmds,
            TierCommands.tierCommands,
            FileCommands.fileCommands,
            FileFilterCommands.filefilterCommands,
            ClusterAceCommands.aceCommands,
            ShareCommands.shareCommands,
            GlobalNamespaceCommands.globalNsCommands,
            EntityCommands.entityCmds,
            DialHomeCommands.dialhomeCmds,
            SecurityCommands.securityCommands,
            ServerCommands.serverCommands,
            UpgradeCommands.UpgradeCommands,
            McsCommands.mcsCommands,
            TedCommands.commands,
            UserSessionCommands.userSessionCommands,
            UsageExportCommands.usageCommand,
            AlarmCommands.alarmCmds,
            ObjectStoreCommands.s3BucketCommands,
            ObjectStoreCommands.s3DomainCommands,
            ObjectStoreCommands.s3KeyCommands,
            ObjectStoreCommands.s3UserCommands,
            ObjectStoreCommands.s3NodeCommands,
            ObjectStoreCommands.ochInstanceCommands,
            KeyServiceCommands.keysCommand,
            Dashboard.dashboardCmds,
            OtelEndPointCommands.otelEndPointCommands,
            ClusterCommands.clusterCommands,
            InstallerGroupCommands.installerCommands,
            IdentityPolicyCommands.IdentityPolicyCommands,
            IamRolesCommands.IamRolesCommands,
            IamTaskCommands.IamTaskCommands,
            RoleCommands.roleCommandList,
            LoginCommand.loginCommand,
            ClusterGroupGroupCommands.clusterGroupCommands,
            DbCommands.tableCommands,
            TargetCommands.targetCommands,
            StreamsCommands.streamCommands,
            KafkaTopicCommands.kafkaTopicCommands,
            JobCommands.jobCmds,
            InsightCommands.insightCommands,
        };
        for (CLICommand command : commands) {
            CLICommandFactory.getInstance().register(command);
        }
        // Set only after every command is registered. If a register call throws, the flag stays
        // false, and the next call starts again from the top of the list.
        registered = true;
    }
}
