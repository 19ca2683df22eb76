// Stand-in for the cluster client library's list of operations a service can be asked for,
// written for this project from what the command files name: each name is also the prefix of the
// request znode that the node's warden picks up.
package com.galvitor.baseutils;

public enum ServiceManagingOperation {
    start,
    stop,
    restart
}
