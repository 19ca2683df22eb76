// Stand-in for the cluster client library's sign-in service token reader, written for this
// project: it reads the user name from a token's claims. It holds none of the sign-in service's
// keys, so it checks no signature.
package com.galvitor.baseutils.sso.providers.keycloak;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class KeyCloakJwtValidator {

    /**
     * The "preferred_username" claim of a header.payload.signature token; an exception when the
     * token is not of that form or has no such claim. The flag is accepted and not used.
     */
    public String getUserName(String token, boolean flag) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a signed token: expected three dot-separated parts");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8));
        if (!claims.has("preferred_username")) {
            throw new IllegalArgumentException("the token names no user (preferred_username)");
        }
        return claims.getString("preferred_username");
    }
}
