// Stand-in for the cluster client library's keeper of the startup (kill switch) state, written for
// this project on the real ZooKeeper client. It keeps, in the ZooKeeper it is given:
//   /ksstate                  data: the state (CLDBProto.KSStateInfo, binary)
//   /ksstate/start/<service>  a request that the service be started (data: the request time in ms)
package com.galvitor.baseutils.zookeeper;

import com.galvitor.baseutils.Errno;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class KSStateManager {
    private static final String STATE = "/ksstate";
    private static final String START = STATE + "/start";
    private static final int EIO = 5;

    private final ZooKeeper zk;

    /** The client is the caller's: it is used and not closed. */
    public KSStateManager(ZooKeeper zk) {
        this.zk = zk;
    }

    /** The state; status ENOENT when none was ever set, EIO when ZooKeeper fails. */
    public CLDBProto.KSStateResponse getKSState() {
        try {
            byte[] data = zk.getData(STATE, false, null);
            return CLDBProto.KSStateResponse.newBuilder().setStatus(0)
                    .setStateInfo(CLDBProto.KSStateInfo.parseFrom(data)).build();
        } catch (KeeperException.NoNodeException e) {
            return failure(Errno.ENOENT, "no startup state in ZooKeeper");
        } catch (KeeperException | InvalidProtocolBufferException e) {
            return failure(EIO, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(EIO, "interrupted");
        }
    }

    /** Sets the fields that info has, keeping the others; status EIO when ZooKeeper fails. */
    public CLDBProto.KSStateResponse setKSState(CLDBProto.KSStateInfo info) {
        try {
            try {
                CLDBProto.KSStateInfo old = CLDBProto.KSStateInfo.parseFrom(zk.getData(STATE, false, null));
                zk.setData(STATE, old.toBuilder().mergeFrom(info).build().toByteArray(), -1);
            } catch (KeeperException.NoNodeException e) {
                zk.create(STATE, info.toByteArray(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            return CLDBProto.KSStateResponse.newBuilder().setStatus(0).build();
        } catch (KeeperException | InvalidProtocolBufferException e) {
            return failure(EIO, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(EIO, "interrupted");
        }
    }

    /**
     * Asks for the service to be started; a request already waiting stays as it is. An
     * IllegalStateException when ZooKeeper fails.
     */
    public void startService(String service) {
        try {
            request(service);
        } catch (KeeperException e) {
            throw new IllegalStateException("Can't ask for " + service + " to start: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted asking for " + service + " to start", e);
        }
    }

    private void request(String service) throws KeeperException, InterruptedException {
        for (String path : new String[] {STATE, START}) {
            try {
                zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // there already
            }
        }
        try {
            zk.create(START + "/" + service,
                    String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // already asked for
        }
    }

    private static CLDBProto.KSStateResponse failure(int status, String message) {
        return CLDBProto.KSStateResponse.newBuilder().setStatus(status)
                .setErrMsg(message == null ? "" : message).build();
    }
}
