/*
 * Serializable holder for a list together with a sort key, a checksum and a creation stamp.
 * getListCheckSum serializes the list with Java object serialization, hashes the bytes with the
 * named MessageDigest algorithm and returns the digest as upper-case hex.
 */
package com.galvitor.cli.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

class OnDiskImage<T> implements Serializable {
    List<T> list = null;
    String sortKey = null;
    String checksum = null;
    long createStamp = 0;

    String getListCheckSum(String algo) {
        return getObjectCheckSum(list, algo);
    }

    /**
     * An unknown algorithm name is logged and yields null instead of an exception.
     */
    private String getObjectCheckSum(Object obj, String algo) {
        MessageDigest digest;
        String checksum = null;
        try {
            digest = MessageDigest.getInstance(algo);
            byte[] buffer = serializeObject(obj);
            digest.update(buffer);
            checksum = DatatypeConverter.printHexBinary(digest.digest());
            OndiskFileAccessor.LOG.debug("computed checksum:" + checksum);
        } catch (NoSuchAlgorithmException nsa) {
            OndiskFileAccessor.LOG.error("Checksum Algorithm not found: " + algo);
        }
        return checksum;
    }

    /**
     * An IOException is logged, and whatever bytes were written so far are returned, so the
     * checksum is then taken over possibly incomplete output.
     */
    private byte[] serializeObject(Object obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ObjectOutputStream o = new ObjectOutputStream(b);
            o.writeObject(obj);
        } catch (IOException io) {
            OndiskFileAccessor.LOG.error("IOException: " + io);
        }
        return b.toByteArray();
    }
}
