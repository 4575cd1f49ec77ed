/*
 * Stand-in for com.paypal.heapdumptool.sanitizer.DataSize of the heap dump tool (not served by the
 * registry): an amount of bytes.
 */
package com.paypal.heapdumptool.sanitizer;

public final class DataSize {

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize ofBytes(long bytes) {
        return new DataSize(bytes);
    }

    public static DataSize ofMegabytes(long megabytes) {
        return new DataSize(megabytes * 1024 * 1024);
    }

    public long toBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return bytes % (1024 * 1024) == 0 ? bytes / (1024 * 1024) + "MB" : bytes + "B";
    }
}
