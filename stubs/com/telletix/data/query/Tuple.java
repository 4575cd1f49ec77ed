/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): the plain
 * tuple implementation, holding one value per field.
 */
package com.telletix.data.query;

import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Tuple implements ITuple {

    private final List<FieldMetadata> fields;
    private final Object[] values;

    /**
     * A tuple with the given field layout; every value starts as DBNull.
     */
    public Tuple(List<FieldMetadata> fields) {
        this.fields = new ArrayList<>(fields);
        this.values = new Object[this.fields.size()];
        resetValues();
    }

    /**
     * A tuple with the template's layout and a copy of its values; later changes to either tuple do
     * not show in the other.
     */
    public Tuple(Tuple template) {
        this.fields = template.fields;
        this.values = template.values.clone();
    }

    @Override
    public int getFieldCount() {
        return values.length;
    }

    @Override
    public String getName(int index) {
        return fields.get(index).getName();
    }

    @Override
    public int getOrdinal(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' not found.");
    }

    @Override
    public TypeInformation getTypeInformation(int index) {
        return fields.get(index).getTypeInformation();
    }

    /**
     * The declared type, or for a field of any type the class of its current value.
     */
    @Override
    public Class<?> getFieldType(int index) {
        Class<?> declared = getTypeInformation(index).getJavaType();
        if (declared == Object.class && !isDBNull(index)) {
            return values[index].getClass();
        }
        return declared;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    /**
     * A null value is stored as DBNull.
     */
    @Override
    public void set(int index, Object value) {
        values[index] = value == null ? DBNull.Value : value;
    }

    @Override
    public void resetValues() {
        Arrays.fill(values, DBNull.Value);
    }

    @Override
    public boolean isDBNull(int index) {
        return values[index] == DBNull.Value;
    }

    @Override
    public int getValues(Object[] target) {
        int count = Math.min(target.length, values.length);
        System.arraycopy(values, 0, target, 0, count);
        return count;
    }

    @Override
    public String getString(int index) {
        return value(index).toString();
    }

    @Override
    public long getInt64(int index) {
        return number(index).longValue();
    }

    @Override
    public int getInt32(int index) {
        return number(index).intValue();
    }

    @Override
    public short getInt16(int index) {
        return number(index).shortValue();
    }

    @Override
    public UUID getGuid(int index) {
        Object value = value(index);
        return value instanceof UUID ? (UUID) value : UUID.fromString(value.toString());
    }

    @Override
    public float getFloat(int index) {
        return number(index).floatValue();
    }

    @Override
    public double getDouble(int index) {
        return number(index).doubleValue();
    }

    @Override
    public long getChars(int index, long dataOffset, char[] buffer, int bufferOffset, int length) {
        Object value = value(index);
        char[] data = value instanceof char[] ? (char[]) value : value.toString().toCharArray();
        if (buffer == null) {
            return data.length;
        }
        int count = (int) Math.max(0, Math.min(length, data.length - dataOffset));
        System.arraycopy(data, (int) dataOffset, buffer, bufferOffset, count);
        return count;
    }

    @Override
    public char getChar(int index) {
        Object value = value(index);
        if (value instanceof Character) {
            return (Character) value;
        }
        String text = value.toString();
        if (text.isEmpty()) {
            throw new IllegalStateException("Field " + index + " is empty.");
        }
        return text.charAt(0);
    }

    @Override
    public long getBytes(int index, long dataOffset, byte[] buffer, int bufferOffset, int length) {
        Object value = value(index);
        if (!(value instanceof byte[])) {
            throw new ClassCastException("Field " + index + " is not binary: " + value.getClass().getName());
        }
        byte[] data = (byte[]) value;
        if (buffer == null) {
            return data.length;
        }
        int count = (int) Math.max(0, Math.min(length, data.length - dataOffset));
        System.arraycopy(data, (int) dataOffset, buffer, bufferOffset, count);
        return count;
    }

    @Override
    public byte getByte(int index) {
        return number(index).byteValue();
    }

    @Override
    public boolean getBoolean(int index) {
        Object value = value(index);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return Boolean.parseBoolean(value.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Tuple[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getName(i)).append('=').append(values[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * The value of a non-NULL field; a typed getter on a NULL field throws.
     */
    private Object value(int index) {
        if (isDBNull(index)) {
            throw new IllegalStateException("Field " + index + " (" + getName(index) + ") is DBNull.");
        }
        return values[index];
    }

    private Number number(int index) {
        Object value = value(index);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return Double.valueOf(value.toString());
    }
}
