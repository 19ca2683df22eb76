/*
 * Wraps a fileserver volume ACE reply for the GetMsgStatus contract: init parses the raw bytes
 * into msg, which GetStatus and GetMsg then read, so init must run first.
 */
package com.galvitor.cli;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.fs.proto.Fileserver;

class GetVolumeAceResponseMsgStatus implements GetMsgStatus {
    Fileserver.GetVolumeAceResponse msg;
    public void init(byte[] data) throws InvalidProtocolBufferException {
        msg = Fileserver.GetVolumeAceResponse.parseFrom(data);
    }

    public int GetStatus() { return msg.getStatus(); }
    public Fileserver.GetVolumeAceResponse GetMsg() { return msg; }
}
