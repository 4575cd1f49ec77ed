/*
 * Formats a byte count as a comma-grouped string in bytes, KB, MB or GB. Integer division by
 * powers of 1024 drops any fraction. Values below 1 are printed as-is, without grouping or
 * division.
 */
package com.zaltadex.ignite.common.utils;

public class ByteUtils {
    private ByteUtils() {
    }

    public static String formatBytes(long bytes) {
        return String.format("%,d", bytes) + " Bytes";
    }

    public static String formatKB(long bytes) {
        if (bytes < 1) {
            return bytes + " KB";
        } else {
            // Example: 1536 bytes gives 1536 / 1024 = 1, so "1 KB"; 1023 bytes gives "0 KB".
            return String.format("%,d", (bytes / 1024)) + " KB";
        }
    }

    public static String formatMB(long bytes) {
        if (bytes < 1) {
            return bytes + " MB";
        } else {
            return String.format("%,d", (bytes / (1024 * 1024))) + " MB";
        }
    }

    public static String formatGB(long bytes) {
        if (bytes < 1) {
            return bytes + " GB";
        } else {
            return String.format("%,d", (bytes / (1024 * 1024 * 1024))) + " GB";
        }
    }
}
