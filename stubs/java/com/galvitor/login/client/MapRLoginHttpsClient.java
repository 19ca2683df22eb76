// Stand-in for the cluster client library's login client over HTTPS, written for this project.
// It logs in to nothing: a cluster that is not secure needs no ticket; for a secure one the user's
// ticket must already be there (Security.GetTicketAndKeyForCluster), else this fails.
package com.galvitor.login.client;

import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.io.IOException;

public class MapRLoginHttpsClient implements MapRLoginClient {

    @Override
    public void authenticateIfNeeded(String cluster) throws IOException {
        if (!JNISecurity.IsSecurityEnabled(cluster)) {
            return;
        }
        MutableInt err = new MutableInt();
        TicketAndKey ticket = Security.GetTicketAndKeyForCluster(ServerKeyType.ServerKey, cluster, err);
        if (err.GetValue() != 0 || !Security.IsTicketAndKeyUsable(ticket)) {
            throw new IOException("No usable ticket for cluster " + cluster + " (error " + err.GetValue() + ")");
        }
    }
}
