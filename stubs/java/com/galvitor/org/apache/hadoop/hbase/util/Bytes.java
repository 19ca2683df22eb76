// Stand-in for the cluster's copy of the HBase byte utilities, written for this project.
package com.galvitor.org.apache.hadoop.hbase.util;

import com.galvitor.baseutils.BinaryString;

public class Bytes {

    /** The bytes a string names, each \xNN escape being one byte. */
    public static byte[] toBytesBinary(String s) {
        return BinaryString.toBytesBinary(s);
    }
}
