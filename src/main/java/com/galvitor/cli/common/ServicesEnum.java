package com.galvitor.cli.common;

import com.galvitor.cli.MapRCliUtil;

/**
 * The cluster's services, by the names they are registered under.
 */
public enum ServicesEnum {
    jobtracker,
    cldb,
    fileserver,
    nfs,
    hbmaster,
    hbregionserver,
    tasktracker,
    apiserver,
    nfs4,
    s3server,
    keycloak,
    insight,
    hoststats,
    resourcemanager;

    /** The service's port, as the command files name it (TCP checks, default ports). */
    public String getPort() {
        switch (this) {
            case cldb: return "7222";
            case fileserver: return "5660";
            case nfs: return "9998";
            case insight: return "8010";
            case jobtracker: return "50030";
            case tasktracker: return "50060";
            default: return null;
        }
    }

    /** The path of the service's web page; none is known for these services. */
    public String getWebLink() {
        return null;
    }

    /** The service's log file under the install folder. */
    public String getLogPath() {
        return MapRCliUtil.getMapRInstallDir() + "/logs/" + name() + ".log";
    }

    public String getDisplayName() {
        return name();
    }
}
