package com.galvitor.cli.table;

import java.util.HashMap;
import java.util.Map;

/** One recent-tables list manager per user, made on first use. */
public class RecentTablesListManagers {
  private static final Map<String, RecentTablesListManager> managers = new HashMap<>();

  public static synchronized RecentTablesListManager getRecentTablesListManagerForUser(String user) {
    return managers.computeIfAbsent(user, RecentTablesListManager::new);
  }
}
