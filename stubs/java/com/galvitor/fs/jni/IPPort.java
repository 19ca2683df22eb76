// Stand-in for the file system client's gateway address, written for this project: one gateway
// node's addresses (raw 4 or 16 bytes each) and its port.
package com.galvitor.fs.jni;

public class IPPort {
    public byte[][] ips;
    public int port;

    public IPPort(byte[][] ips, int port) {
        this.ips = ips;
        this.port = port;
    }
}
