// Stand-in for the cluster client library's binary-string helper, written for this project: bytes
// shown as text, printable ASCII as is and every other byte as \xNN (and back).
package com.galvitor.baseutils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BinaryString {

    public static String toStringBinary(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            int c = x & 0xff;
            if (c >= ' ' && c <= '~' && c != '\\') {
                sb.append((char) c);
            } else {
                sb.append(String.format("\\x%02X", c));
            }
        }
        return sb.toString();
    }

    /** The bytes a string names: each \xNN is one byte, every other character its low byte. */
    public static byte[] toBytesBinary(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 < s.length() && s.charAt(i + 1) == 'x'
                    && isHex(s.charAt(i + 2)) && isHex(s.charAt(i + 3))) {
                out.write(Integer.parseInt(s.substring(i + 2, i + 4), 16));
                i += 3;
            } else {
                out.write((byte) c);
            }
        }
        return out.toByteArray();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** 16 bytes in the usual UUID form, e.g. 123e4567-e89b-12d3-a456-426614174000. */
    public static String toUUIDString(byte[] b) {
        if (b.length != 16) {
            return toStringBinary(b);
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }
}
