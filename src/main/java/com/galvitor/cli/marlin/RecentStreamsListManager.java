/*
 * Keeps a per-user list of recently used streams, reusing the recent-tables logic with a separate
 * file.
 */
package com.galvitor.cli.marlin;

import com.galvitor.cli.table.RecentTablesListManager;

public class RecentStreamsListManager extends RecentTablesListManager {
    public RecentStreamsListManager(String user) {
        super(user);
    }

    @Override
    protected String getPathForRecentList() {
        // The stream list lives in its own file under the user's home directory, so it stays apart
        // from the recent tables list.
        return getHomeDir() + "/.recent_streams";
    }
}
