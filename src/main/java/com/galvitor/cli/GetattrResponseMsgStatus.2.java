/*
 * Wraps a fileserver getattr reply for the GetMsgStatus contract: init parses the raw bytes into
 * msg, which GetStatus and GetMsg then read, so init must run first.
 */
package com.galvitor.cli;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.fs.proto.Fileserver;

class GetattrResponseMsgStatus implements GetMsgStatus {
    Fileserver.GetattrResponse msg;
    public void init(byte[] data) throws InvalidProtocolBufferException {
        msg = Fileserver.GetattrResponse.parseFrom(data);
    }

    public int GetStatus() { return msg.getStatus(); }
    public Fileserver.GetattrResponse GetMsg() { return msg; }
}
