package com.zaltadex.idc.util;

import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Central hashing helpers for SQL and plan hashes.
 * 
 * IMPORTANT: To ensure the same SQL hash is reproduced, never change the order in which fields are hashed, or the way SQL hash is generated.
 */
public class SQLHashUtils {

    /**
     * Characters 8 to 15 of the plan handle are used; the handle must be longer than 16 characters
     * or substring throws.
     */
    private static final int SQL_SERVER_BEGIN_INDEX = 8;
    private static final int SQL_SERVER_END_INDEX = 16;
    // Added to hashCode to make it a positive number.
    private static final long MIN_HASH_VALUE = 4294967294L;

    /**
     * Widening the int hashCode to long and adding this offset makes every result positive, e.g.
     * -5 gives 4294967289. A null argument throws.
     */
    public static long getSQLHash(Object obj) {
        return (long) obj.hashCode() + MIN_HASH_VALUE;
    }
    
    /**
     * Results are always below -100, so unknown-SQL hashes never collide with the positive hashes
     * from getSQLHash.
     */
    public static long getSQLHashForUnknownSQL(Object obj) {
        return -100 - getSQLHash(obj);
    }

    public static long getSQLHashForDB2(Object obj) {
        return getSQLHash(obj);
    }

    public static long getSQLHashForSybase(Object sqlHandle, String procedureName, Integer lineNumber, Integer queryDbId,
            boolean includePipeInHash) {
        StringBuilder builder = new StringBuilder();
        // This overload takes lineNumber as its second argument, so procedure info counts as
        // present only when the name has text and the line number is non-null.
        boolean hasProcInfo = SybaseUtils.hasProcedureInfo(procedureName, lineNumber);
        String handleToUse = sqlHandle == null ? "" : sqlHandle.toString();
        if (hasProcInfo) {
            // If proc info available, the sql_handle is not used in the hash.
            handleToUse = "";
        }
        boolean appendLineNumber = hasProcInfo && queryDbId != null;
        // The "|" delimiter is only used with procedure info and includePipeInHash; changing
        // when it applies changes every stored hash.
        String delim = hasProcInfo && includePipeInHash ? "|" : "";
        // A null procedureName or lineNumber is appended as the text "null" and still takes
        // part in the hash.
        builder.append(handleToUse).append(delim).append(procedureName).append(delim).append(lineNumber);
        if (appendLineNumber)
            builder.append(delim).append(queryDbId);
        return getSQLHash(builder.toString());
    }

    public static long getSQLHashForSQLServer(String planHandle, Integer statementBid, Integer statementStartOffset) {
        StringBuilder builder = new StringBuilder();
        // Unlike extractSqlServerHandle, this throws on a null handle or one shorter than 16
        // characters.
        builder.append(planHandle.substring(SQL_SERVER_BEGIN_INDEX, SQL_SERVER_END_INDEX)).append(statementBid).append(statementStartOffset);
        return getSQLHash(builder.toString());
    }

    public static long getSQLHashForMySQL(String digest) {
        return getSQLHash(digest);
    }

    public static long getSQLHashForPostgreSQL(String query) {

        // Objects.hash of a single value is 31 plus that value's hashCode, or 31 when the query is
        // null, so this differs from getSQLHash(query); keep it as is.
        return MIN_HASH_VALUE+(long) Objects.hash(query);
       
    }

    public static long getStatsPollKeyHashForPostgreSQL(long userId, long dbId, long queryid) {
        // No offset is added here, so the key may be negative.
        return (long) Objects.hash(userId, dbId, queryid);
    }

    /**
     * Returns null when the handle is empty or no longer than 16 characters, and the builders then
     * append "null".
     */
    public static String extractSqlServerHandle(String planHandle) {
        String handleSubstring = null;
        if (StringUtils.isNotEmpty(planHandle) && planHandle.length() > SQL_SERVER_END_INDEX) {
            handleSubstring = planHandle.substring(SQL_SERVER_BEGIN_INDEX, SQL_SERVER_END_INDEX);
        }
        return handleSubstring;
    }

    /*
    Generate planhash based on the value of planhashAlgorithm parameter maintained.
     * 
     *IMPORTANT: We shouldn't change any logic of the previous algorithms, otherwise existing plan hashes would no longer match.
    */
    public static Long getPlanHashForSQLServer(String planHandle, Integer statementBid, Integer statementStartOffset, String queryHash,
            ParameterValue planhashAlgorithm) {
        StringBuffer buffer = new StringBuffer();
        // A null algorithm value makes the switch throw NullPointerException.
        switch (planhashAlgorithm.getValue()) {
            case "PH_SS_SE":
            case "PH_SS_SE_QPH":
                buffer.append(extractSqlServerHandle(planHandle)).append("|").append(statementBid).append("|").append(statementStartOffset);
                if (planhashAlgorithm.getValue().equals("PH_SS_SE_QPH")) {
                    buffer.append("|").append(queryHash);
                }
                break;
            case "QPH":
                buffer.append(queryHash);
                break;

            default:
                throw new IllegalArgumentException("Invalid planhashAlgorithm: " + planhashAlgorithm.getValue());
        }
        return getSQLHash(buffer.toString());
    }

    public static Long getSQLHashForSQLServer(byte[] planHashBytes) {
        // Bytes 4 to 7 are read, so the array needs at least 8 bytes.
        byte[] lastFour = Arrays.copyOfRange(planHashBytes, 4, 8);
        return byteArrayToUnsignedLong(lastFour);
    }

    public static Long getHashForDeadlockObject(Long databaseId, Integer classId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(databaseId).append("|").append(classId);
        // No offset is added here, so this hash may be negative.
        return (long) buffer.toString().hashCode();
    }

    private static Long byteArrayToUnsignedLong(byte[] b) {
        int FULL_BYTE = 0xff;
        // Big-endian packing of 4 bytes into 0..4294967295; masking each with 0xff stops sign
        // extension, e.g. bytes 00 00 01 FF give 511.
        return ((((long) b[0] & FULL_BYTE) << 8 | ((long) b[1] & FULL_BYTE)) << 8 | ((long) b[2] & FULL_BYTE)) << 8 | ((long) b[3] & FULL_BYTE);
    }
}
