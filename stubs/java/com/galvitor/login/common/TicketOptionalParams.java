// Stand-in for the cluster client library's optional ticket settings, written for this project.
package com.galvitor.login.common;

public class TicketOptionalParams {
    private boolean isExternal;

    public TicketOptionalParams() {
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }
}
