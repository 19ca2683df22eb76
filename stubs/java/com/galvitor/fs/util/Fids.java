// Stand-in for the cluster client library's file id helper, written for this project.
package com.galvitor.fs.util;

import com.galvitor.fs.proto.Common;

public class Fids {

    /** A fid as container.inode.uniquifier, e.g. "2049.32.65536". */
    public static String fidToString(Common.FidMsg fid) {
        return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
    }
}
