// Stand-in for the cluster client library's login client, written for this project: the member
// the command files call.
package com.galvitor.login.client;

import java.io.IOException;

public interface MapRLoginClient {
    /** Makes sure the user holds a usable ticket for the cluster when the cluster is secure. */
    void authenticateIfNeeded(String cluster) throws IOException;
}
