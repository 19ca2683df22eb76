package com.galvitor.cli;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

/**
 * The "dump" group: "dump changeloglevel nfs|cldb|fileserver|insight" (LogLevelChangesCommand),
 * and the text shown for a container.
 */
public class DumpCommands {

    public static final CLICommand changeLogLevelCommands = new CLICommand(
            "changeloglevel", "dump changeloglevel [nfs|cldb|fileserver|insight]",
            CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {LogLevelChangesCommand.nfsChangeLogLevelCommand,
                LogLevelChangesCommand.cldbChangeLogLevelCommand,
                LogLevelChangesCommand.mfsChangeLogLevelCommand,
                LogLevelChangesCommand.insightChangeLogLevelCommand})
            .setShortUsage("dump changeloglevel [nfs|cldb|fileserver|insight]");

    public static final CLICommand dumpCommands = new CLICommand(
            "dump", "dump [changeloglevel]", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {changeLogLevelCommands})
            .setShortUsage("dump [changeloglevel]");

    /**
     * One line for a container: its id, master and servers, e.g.
     * "2049 master:10.0.0.1:5660 servers:10.0.0.1:5660,10.0.0.2:5660". A null master or server
     * list means the container's own; the output version renders alike.
     */
    public static String formatContainerInfo(CLDBProto.ContainerInfo cInfo, Common.Server master,
            List<Common.Server> servers, int version) {
        if (master == null && cInfo.hasMServer()) {
            master = cInfo.getMServer();
        }
        if (servers == null) {
            servers = cInfo.getAServersList();
        }
        StringBuilder text = new StringBuilder().append(cInfo.getContainerId());
        text.append(" master:").append(master == null ? "" : address(master));
        text.append(" servers:");
        for (int i = 0; i < servers.size(); i++) {
            text.append(i == 0 ? "" : ",").append(address(servers.get(i)));
        }
        return text.toString();
    }

    /** The server's first address; empty when it has none. */
    private static String address(Common.Server server) {
        return server.getIpsCount() == 0 ? "" : Util.printIPAddressForCLI(server.getIps(0));
    }
}
