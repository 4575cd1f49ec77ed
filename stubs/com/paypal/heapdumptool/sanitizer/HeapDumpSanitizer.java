/*
 * Stand-in for com.paypal.heapdumptool.sanitizer.HeapDumpSanitizer of the heap dump tool (not
 * served by the registry): copies an HPROF heap dump and overwrites the contents of primitive
 * arrays (only byte and char arrays unless told otherwise) with the sanitization text, and with
 * sanitizeArraysOnly off also the primitive fields of object instances. Sizes and structure are
 * kept, so the result still opens in heap analysers.
 */
package com.paypal.heapdumptool.sanitizer;

import com.paypal.heapdumptool.utils.ProgressMonitor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HeapDumpSanitizer {

    private static final int TAG_HEAP_DUMP = 0x0C;
    private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;

    private static final int ROOT_UNKNOWN = 0xFF;
    private static final int ROOT_JNI_GLOBAL = 0x01;
    private static final int ROOT_JNI_LOCAL = 0x02;
    private static final int ROOT_JAVA_FRAME = 0x03;
    private static final int ROOT_NATIVE_STACK = 0x04;
    private static final int ROOT_STICKY_CLASS = 0x05;
    private static final int ROOT_THREAD_BLOCK = 0x06;
    private static final int ROOT_MONITOR_USED = 0x07;
    private static final int ROOT_THREAD_OBJECT = 0x08;
    private static final int CLASS_DUMP = 0x20;
    private static final int INSTANCE_DUMP = 0x21;
    private static final int OBJECT_ARRAY_DUMP = 0x22;
    private static final int PRIMITIVE_ARRAY_DUMP = 0x23;

    private static final int TYPE_OBJECT = 2;
    private static final int TYPE_CHAR = 5;
    private static final int TYPE_BYTE = 8;

    private InputStream inputStream;
    private OutputStream outputStream;
    private ProgressMonitor progressMonitor = numBytes -> { };
    private String sanitizationText = "\0";
    private boolean sanitizeByteCharArraysOnly = true;
    private boolean sanitizeArraysOnly = true;

    private CountingInputStream counter;
    private DataInputStream in;
    private OutputStream out;
    private int idSize;
    private byte[] pattern;
    /** Instance field types by class id, own fields first then the superclass chain's. */
    private final Map<Long, byte[]> instanceFieldTypes = new HashMap<>();
    private final Map<Long, Long> superClasses = new HashMap<>();

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setSanitizationText(String sanitizationText) {
        this.sanitizationText = sanitizationText;
    }

    public void setSanitizeByteCharArraysOnly(boolean sanitizeByteCharArraysOnly) {
        this.sanitizeByteCharArraysOnly = sanitizeByteCharArraysOnly;
    }

    public void setSanitizeArraysOnly(boolean sanitizeArraysOnly) {
        this.sanitizeArraysOnly = sanitizeArraysOnly;
    }

    public void sanitize() throws IOException {
        pattern = sanitizationText.getBytes(StandardCharsets.UTF_8);
        if (pattern.length == 0) {
            pattern = new byte[] {0};
        }
        counter = new CountingInputStream(inputStream);
        in = new DataInputStream(counter);
        out = outputStream;

        copyHeader();
        int tag;
        while ((tag = in.read()) != -1) {
            out.write(tag);
            copy(4); // time
            long length = copyU4();
            if (tag == TAG_HEAP_DUMP || tag == TAG_HEAP_DUMP_SEGMENT) {
                long end = counter.count + length;
                while (counter.count < end) {
                    copySubRecord();
                }
            } else {
                copy(length);
            }
            progressMonitor.onProgress(counter.count);
        }
        out.flush();
    }

    private void copyHeader() throws IOException {
        int b;
        while ((b = in.read()) > 0) {
            out.write(b);
        }
        if (b == -1) {
            throw new EOFException("Not a heap dump: no header");
        }
        out.write(0);
        idSize = (int) copyU4();
        if (idSize != 4 && idSize != 8) {
            throw new IOException("Not a heap dump: identifier size " + idSize);
        }
        copy(8); // timestamp
    }

    private void copySubRecord() throws IOException {
        int tag = in.readUnsignedByte();
        out.write(tag);
        switch (tag) {
            case ROOT_UNKNOWN:
            case ROOT_STICKY_CLASS:
            case ROOT_MONITOR_USED:
                copy(idSize);
                break;
            case ROOT_JNI_GLOBAL:
                copy(2L * idSize);
                break;
            case ROOT_NATIVE_STACK:
            case ROOT_THREAD_BLOCK:
                copy(idSize + 4L);
                break;
            case ROOT_JNI_LOCAL:
            case ROOT_JAVA_FRAME:
            case ROOT_THREAD_OBJECT:
                copy(idSize + 8L);
                break;
            case CLASS_DUMP:
                copyClassDump();
                break;
            case INSTANCE_DUMP:
                copyInstanceDump();
                break;
            case OBJECT_ARRAY_DUMP: {
                copy(idSize + 4L);
                long count = copyU4();
                copy(idSize + count * idSize);
                break;
            }
            case PRIMITIVE_ARRAY_DUMP: {
                copy(idSize + 4L);
                long count = copyU4();
                int type = in.readUnsignedByte();
                out.write(type);
                long bytes = count * valueSize(type);
                if (sanitizeByteCharArraysOnly && type != TYPE_BYTE && type != TYPE_CHAR) {
                    copy(bytes);
                } else {
                    overwrite(bytes);
                }
                break;
            }
            default:
                throw new IOException("Unknown heap dump sub-record 0x" + Integer.toHexString(tag)
                        + " at byte " + counter.count);
        }
    }

    private void copyClassDump() throws IOException {
        long classId = copyId();
        copy(4); // stack trace serial
        long superClassId = copyId();
        copy(5L * idSize + 4); // loader, signers, protection domain, 2 reserved, instance size
        int constants = copyU2();
        for (int i = 0; i < constants; i++) {
            copy(2);
            int type = copyU1();
            copy(valueSize(type));
        }
        int statics = copyU2();
        for (int i = 0; i < statics; i++) {
            copy(idSize);
            int type = copyU1();
            copy(valueSize(type));
        }
        int fields = copyU2();
        byte[] types = new byte[fields];
        for (int i = 0; i < fields; i++) {
            copy(idSize);
            types[i] = (byte) copyU1();
        }
        instanceFieldTypes.put(classId, types);
        superClasses.put(classId, superClassId);
    }

    private void copyInstanceDump() throws IOException {
        copy(idSize + 4L);
        long classId = copyId();
        long length = copyU4();
        if (sanitizeArraysOnly) {
            copy(length);
            return;
        }
        long done = 0;
        Long current = classId;
        while (current != null && current != 0 && instanceFieldTypes.containsKey(current)) {
            for (byte type : instanceFieldTypes.get(current)) {
                int size = valueSize(type);
                if (done + size > length) {
                    break;
                }
                if (type == TYPE_OBJECT) {
                    copy(size);
                } else {
                    overwrite(size);
                }
                done += size;
            }
            current = superClasses.get(current);
        }
        copy(length - done);
    }

    private int valueSize(int type) throws IOException {
        switch (type) {
            case TYPE_OBJECT:
                return idSize;
            case 4: // boolean
            case TYPE_BYTE:
                return 1;
            case TYPE_CHAR:
            case 9: // short
                return 2;
            case 6: // float
            case 10: // int
                return 4;
            case 7: // double
            case 11: // long
                return 8;
            default:
                throw new IOException("Unknown heap dump value type " + type + " at byte " + counter.count);
        }
    }

    private void copy(long bytes) throws IOException {
        byte[] buffer = new byte[8192];
        long left = bytes;
        while (left > 0) {
            int n = (int) Math.min(buffer.length, left);
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    /**
     * Skips the bytes of the input and writes the sanitization text in their place.
     */
    private void overwrite(long bytes) throws IOException {
        byte[] buffer = new byte[8192];
        long left = bytes;
        long position = 0;
        while (left > 0) {
            int n = (int) Math.min(buffer.length, left);
            in.readFully(buffer, 0, n);
            for (int i = 0; i < n; i++) {
                buffer[i] = pattern[(int) ((position + i) % pattern.length)];
            }
            out.write(buffer, 0, n);
            position += n;
            left -= n;
        }
    }

    private int copyU1() throws IOException {
        int value = in.readUnsignedByte();
        out.write(value);
        return value;
    }

    private int copyU2() throws IOException {
        int value = in.readUnsignedShort();
        out.write(value >>> 8);
        out.write(value);
        return value;
    }

    private long copyU4() throws IOException {
        int value = in.readInt();
        writeInt(value);
        return value & 0xFFFFFFFFL;
    }

    private long copyId() throws IOException {
        if (idSize == 4) {
            return copyU4();
        }
        long value = in.readLong();
        writeInt((int) (value >>> 32));
        writeInt((int) value);
        return value;
    }

    private void writeInt(int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static final class CountingInputStream extends FilterInputStream {

        private long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
