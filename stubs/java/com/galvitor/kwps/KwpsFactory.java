// Stand-in for the Kafka topic service library's admin factory, written for this project.
package com.galvitor.kwps;

import java.io.IOException;

import com.galvitor.fs.proto.Security;

public interface KwpsFactory {
    KTopicsAdmin newKafkaTopicsAdmin(Security.CredentialsMsg userCredentials) throws IOException;
}
