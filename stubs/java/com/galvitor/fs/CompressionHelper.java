// Stand-in for the cluster client library's compression names, written for this project.
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;

public class CompressionHelper {

    /** off, lzf, lz4 (also "on") or zlib, in any case; null for any other name. */
    public static Common.FileCompressionType getCompressionType(String name) {
        switch (name.toLowerCase()) {
            case "off":
                return Common.FileCompressionType.FCT_OFF;
            case "lzf":
                return Common.FileCompressionType.FCT_LZF;
            case "on":
            case "lz4":
                return Common.FileCompressionType.FCT_LZ4;
            case "zlib":
                return Common.FileCompressionType.FCT_ZLIB;
            default:
                return null;
        }
    }

    public static String getCompressionName(Common.FileCompressionType type) {
        if (type == null) {
            return "unknown";
        }
        switch (type) {
            case FCT_OFF:
                return "off";
            case FCT_LZF:
            case FCT_OLDLZF:
                return "lzf";
            case FCT_LZ4:
                return "lz4";
            case FCT_ZLIB:
                return "zlib";
            default:
                return "unknown";
        }
    }
}
