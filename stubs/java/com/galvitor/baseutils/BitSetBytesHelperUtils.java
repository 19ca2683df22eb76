// Stand-in for the cluster client library's bit set helper, written for this project: the column
// set of a list request as a long (bits 0-63) and as bytes (little-endian, as BitSet writes them).
package com.galvitor.baseutils;

import java.util.BitSet;

public class BitSetBytesHelperUtils {

    /** Bits 0 to 63 as a long; the higher bits are left out. */
    public static long convert(BitSet bits) {
        long[] words = bits.toLongArray();
        return words.length == 0 ? 0L : words[0];
    }

    public static byte[] toByteArray(BitSet bits) {
        return bits.toByteArray();
    }
}
