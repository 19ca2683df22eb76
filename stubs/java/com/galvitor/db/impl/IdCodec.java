// Stand-in for the JSON database client's document id codec, written for this project: a string
// id is kept as its UTF-8 bytes.
package com.galvitor.db.impl;

import java.nio.charset.StandardCharsets;

public class IdCodec {

    public static byte[] encodeAsBytes(String id) {
        return id.getBytes(StandardCharsets.UTF_8);
    }
}
