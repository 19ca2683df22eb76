/*
 * Checks DumpCommands.formatContainerInfo, which renders a container as its id, then its master
 * server, then its servers joined by commas, each written as a dotted IPv4 address and a port.
 */
package com.galvitor.cli;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import org.junit.Assert;
import org.junit.Test;

/** The text shown for a container (volume mirror status shows it for the containers it resyncs). */
public class DumpCommandsTest {

    private static Common.Server server(int lastByte) {
        return Common.Server.newBuilder().addIps(Common.IPAddress.newBuilder()
                .setHost((10 << 24) | lastByte).setPort(5660)).build();
    }

    @Test
    public void containerShowsItsIdMasterAndServers() {
        CLDBProto.ContainerInfo c = CLDBProto.ContainerInfo.newBuilder().setContainerId(2049)
                .setMServer(server(1)).addAServers(server(1)).addAServers(server(2)).build();
        Assert.assertEquals("2049 master:10.0.0.1:5660 servers:10.0.0.1:5660,10.0.0.2:5660",
                DumpCommands.formatContainerInfo(c, null, null, 2));
        // A container with no master and no servers still prints both labels, with nothing after
        // them.
        Assert.assertEquals("7 master: servers:",
                DumpCommands.formatContainerInfo(CLDBProto.ContainerInfo.newBuilder().setContainerId(7).build(), null, null, 2));
    }
}
