/*
 * Supplies OldKafkaTopicsAdmin adapters built from the given user credentials, and identifies
 * itself by the name "v1".
 */
package com.galvitor.cli.marlin.kwps;

import com.galvitor.fs.proto.Security;
import com.galvitor.kwps.KTopicsAdmin;
import com.galvitor.kwps.KwpsFactory;

import java.io.IOException;

@Deprecated(forRemoval = true)
public class OldKwpsFactory implements KwpsFactory {
    @Override
    public KTopicsAdmin newKafkaTopicsAdmin(Security.CredentialsMsg userCredentials) throws IOException {
        return new OldKafkaTopicsAdmin(userCredentials);
    }

    public String getName() {
        return "v1";
    }
}
