/*
 * Static helpers that render a throwable's stack trace as text, walk a cause chain to its last
 * cause or to its first SQLException, empty a collection or hand back a fresh one, search a string
 * list without regard to case, and read a stream fully into a byte array. None of them keep state,
 * so each call stands alone.
 */
package com.zaltadex.idc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.bag.HashBag;

public class Utils {

    public static String getStackTrace(Throwable aThrowable) {
        // The stack trace is printed into an in-memory writer, so the returned string has the same
        // text printStackTrace would write, including any "Caused by" sections.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    public static Throwable getRootCause(Throwable t) {

        // The walk starts at t itself, so a throwable with no cause is returned unchanged, and a
        // null t fails with a NullPointerException on the first getCause call.
        Throwable cause = t;
        for (;;) {
            if (cause.getCause() != null) {
                cause = cause.getCause();
            } else break;
        }
        return cause;
    }

    public static Throwable getSQLExceptionIfExists(Throwable t)
    {
        // If the chain holds an SQLException, that one is returned, otherwise t itself, so the
        // result is null only when t is null.
        SQLException se = getRootSQLException(t);
        if (se != null) return se;
        return t;
    }

    public static SQLException getRootSQLException(Throwable t) {
        Throwable cause = t;
        // The walk goes from t toward its causes and stops at the first match, so for a wrapper
        // holding SQLException A, which in turn wraps SQLException B, the result is A and not the
        // deepest one.
        for (;cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException)
                return (SQLException) cause;
        }
        return null;
    }

    public static <K, V> HashMap<K, V> clearHashMap(HashMap<K, V> hashMap) {
        try {
            // The map is emptied in place and the same instance is returned. If clear throws, a
            // new empty map is returned instead, so callers must keep the returned reference. A
            // null argument ends up on that second path, because the NullPointerException is
            // caught.
            hashMap.clear();
        }
        catch (Exception e) {
            hashMap = new HashMap<>();
        }

        return hashMap;
    }

    public static <T> ArrayList<T> clearArrayList(ArrayList<T> arrayList) {
        try {
            arrayList.clear();
        }
        catch (Exception e) {
            arrayList = new ArrayList<>();
        }

        return arrayList;
    }

    public static HashBag clearHashBag(HashBag hashBag) {
        try {
            hashBag.clear();
        }
        catch (Exception e) {
            hashBag = new HashBag();
        }

        return hashBag;
    }

    public static boolean containsIgnoreCase(List<String> list, String search)
    {
        // A null or empty list gives false without looking at search, and a null search matches
        // nothing, since equalsIgnoreCase(null) is false.
        if (list == null || list.isEmpty()) return false;

        for(String s : list){
            if(s.equalsIgnoreCase(search)) return true;
        }
        return false;
    }

    public static byte[] toByteArray(InputStream is) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // The stream is read in chunks of up to 65535 bytes until read returns -1. Only the
            // output buffer is closed by the try block, so closing the input stream is left to the
            // caller.
            byte[] buffer = new byte[65535];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return os.toByteArray();
        }
        catch (IOException ex) {
            // Any read failure is rethrown unchecked, with the IOException kept as its cause.
            throw new IllegalStateException("Unable to convert input stream to bytes", ex);
        }
    }

}
