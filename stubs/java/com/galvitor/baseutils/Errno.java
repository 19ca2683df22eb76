// Stand-in for the cluster client library's error numbers, written for this project: the POSIX
// numbers the commands name, and a message for a status number.
package com.galvitor.baseutils;

public class Errno {
    public static final int EPERM = 1;
    public static final int ENOENT = 2;
    public static final int EEXIST = 17;
    public static final int EINVAL = 22;

    /** The message for an error number: the system's text for the POSIX ones. */
    public static String toString(int errno) {
        switch (errno) {
            case 0: return "Success";
            case EPERM: return "Operation not permitted";
            case ENOENT: return "No such file or directory";
            case 3: return "No such process";
            case 5: return "Input/output error";
            case 11: return "Resource temporarily unavailable";
            case 12: return "Cannot allocate memory";
            case 13: return "Permission denied";
            case 16: return "Device or resource busy";
            case EEXIST: return "File exists";
            case 19: return "No such device";
            case 20: return "Not a directory";
            case 21: return "Is a directory";
            case EINVAL: return "Invalid argument";
            case 28: return "No space left on device";
            case 30: return "Read-only file system";
            case 36: return "File name too long";
            case 38: return "Function not implemented";
            case 39: return "Directory not empty";
            case 61: return "No data available";
            case 95: return "Operation not supported";
            case 110: return "Connection timed out";
            case 111: return "Connection refused";
            case 122: return "Disk quota exceeded";
            default: return "Error " + errno;
        }
    }
}
