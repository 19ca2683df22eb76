package com.galvitor.cli.common;

import com.galvitor.cliframework.base.CLIProcessingException;

import java.io.IOException;

/**
 * Work done on the cluster's file system for the user who runs the command: a subclass puts the
 * work in runAsProxyUser, and it runs as the object is made. The user is handed to the file system
 * client by the work itself (MapRCliUtil.getMapRFileSystem()), so it is only named here.
 */
public abstract class FileclientRun {

    public FileclientRun(String userLoginId) throws CLIProcessingException, IOException {
        runAsProxyUser();
    }

    public abstract void runAsProxyUser() throws CLIProcessingException, IOException;
}
