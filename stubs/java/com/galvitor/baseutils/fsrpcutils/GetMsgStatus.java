// Stand-in for the cluster client library's reply holder used by FSRpcUtils: a small working
// replacement written for this project.
package com.galvitor.baseutils.fsrpcutils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public interface GetMsgStatus {
    /** Parses the reply bytes. */
    void init(byte[] data) throws InvalidProtocolBufferException;

    int GetStatus();

    MessageLite GetMsg();
}
