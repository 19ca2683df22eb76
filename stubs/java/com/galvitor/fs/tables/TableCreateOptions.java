// Stand-in for the cluster client library's table creation options, written for this project.
package com.galvitor.fs.tables;

public class TableCreateOptions {
    private boolean system;

    /** A system table is one the cluster itself uses. */
    public TableCreateOptions setSystem(boolean system) {
        this.system = system;
        return this;
    }

    public boolean isSystem() {
        return system;
    }
}
