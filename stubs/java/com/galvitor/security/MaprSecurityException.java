// Stand-in for the cluster client library's security exception: a small working replacement
// written for this project.
package com.galvitor.security;

public class MaprSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public MaprSecurityException(String message) {
        super(message);
    }
}
