/*
 * Stand-in for the maker's data library interface of the same name (no registry serves it): a row
 * of named, typed fields, read like a data reader.
 */
package com.telletix.data.query;

import com.telletix.data.util.TypeInformation;

import java.util.UUID;

public interface ITuple {

    int getFieldCount();

    String getName(int index);

    /**
     * Index of the field with the given name; throws IllegalArgumentException for an unknown name.
     */
    int getOrdinal(String name);

    TypeInformation getTypeInformation(int index);

    Class<?> getFieldType(int index);

    /**
     * The field value; a NULL field gives {@link DBNull#Value}, never null.
     */
    Object get(int index);

    void set(int index, Object value);

    /**
     * Sets every field to {@link DBNull#Value}.
     */
    void resetValues();

    boolean isDBNull(int index);

    /**
     * Copies as many values as fit into the array and returns how many were copied.
     */
    int getValues(Object[] values);

    String getString(int index);

    long getInt64(int index);

    int getInt32(int index);

    short getInt16(int index);

    UUID getGuid(int index);

    float getFloat(int index);

    double getDouble(int index);

    /**
     * Copies up to length chars of the field, from dataOffset on, into the buffer and returns how
     * many were copied; with a null buffer returns the field's length.
     */
    long getChars(int index, long dataOffset, char[] buffer, int bufferOffset, int length);

    char getChar(int index);

    /**
     * Same as getChars, for a binary field.
     */
    long getBytes(int index, long dataOffset, byte[] buffer, int bufferOffset, int length);

    byte getByte(int index);

    boolean getBoolean(int index);
}
