// Stand-in for the file system client's note of where a gateway list came from, written for this
// project: MapRFileSystem.getGatewayIps fills it and GatewaySourceToString names it.
package com.galvitor.fs.jni;

public class GatewaySource {
    public int source;
}
