package com.telletix.dpa.swis.dataprovider.utils;

import com.telletix.data.query.ITuple;
import com.telletix.data.swql.IPropertyReference;
import com.telletix.data.util.TypeInformation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * {@link EvaluableTuple} is a tuple or a wrapper above {@link ITuple} but
 * provides property name lookup via {@link #get(String)}. This actually means
 * {@link #getOrdinal(String)} is also implemented.<br/>
 * <br/>
 * This tuple is useful for case, when fetchPlan is not known, but dataTypes
 * meta-info is needed at the time of result evaluation. You need an
 * {@link EvaluableTuple#EvaluableTuple(ITuple,Iterable)} to create an instance
 * of it, where second parameter is a list of all property reference of user's
 * interest.<br/>
 * <br/>
 * Please note, that you cannot call methods copy() and copyValuesFrom(), which
 * are related to values modification, though.
 *
 */
public class EvaluableTuple implements ITuple {

  private final Map<String, Integer> propRefName2index = new HashMap<String, Integer>();
  private ITuple tuple;

  /**
   * Maps each reference's identity to the ordinal of its property name in the fetch tuple, so
   * lookups by identity resolve to positions; a tuple set later through setTuple must keep the
   * same column layout.
   */
  public EvaluableTuple(ITuple fetchTuple, Iterable<? extends IPropertyReference> propertyReferences) {
    for (IPropertyReference pRef : propertyReferences) {
      int ordinal = fetchTuple.getOrdinal(pRef.getProperty().getName());
      this.propRefName2index.put(pRef.getIdentity(), ordinal);
    }
    this.tuple = fetchTuple;
  }

  public EvaluableTuple setTuple(ITuple tuple) {
    this.tuple = tuple;
    return this;
  }

  @Override
  public int getOrdinal(String name) {
    // Only identities passed to the constructor resolve; other names throw, even if the wrapped
    // tuple has that column.
    Integer i = this.propRefName2index.get(name);
    if (i == null)
      throw new IllegalArgumentException("Property '" + name + "' not found.");
    return i.intValue();
  }

  public Object get(String propRefName) {
    return this.tuple.get(this.getOrdinal(propRefName));
  }

  // here is delegation to extended tuple
  @Override
  public int getFieldCount() {
    return tuple.getFieldCount();
  }

  @Override
  public String getName(int index) {
    return tuple.getName(index);
  }

  @Override
  public TypeInformation getTypeInformation(int index) {
    return tuple.getTypeInformation(index);
  }

  @Override
  public Object get(int index) {
    return tuple.get(index);
  }

  @Override
  public void set(int index, Object value) {
    tuple.set(index, value);
  }

  @Override
  public void resetValues() {
    tuple.resetValues();
  }

  @Override
  public boolean isDBNull(int index) {
    return tuple.isDBNull(index);
  }

  @Override
  public int getValues(Object[] values) {
    return tuple.getValues(values);
  }

  @Override
  public String getString(int index) {
    return tuple.getString(index);
  }

  @Override
  public long getInt64(int index) {
    return tuple.getInt64(index);
  }

  @Override
  public int getInt32(int index) {
    return tuple.getInt32(index);
  }

  @Override
  public short getInt16(int index) {
    return tuple.getInt16(index);
  }

  @Override
  public UUID getGuid(int index) {
    return tuple.getGuid(index);
  }

  @Override
  public float getFloat(int index) {
    return tuple.getFloat(index);
  }

  @Override
  public Class<?> getFieldType(int index) {
    return tuple.getFieldType(index);
  }

  @Override
  public double getDouble(int index) {
    return tuple.getDouble(index);
  }

  @Override
  public long getChars(int index, long dataOffset, char[] buffer, int bufferOffset, int length) {
    return tuple.getChars(index, dataOffset, buffer, bufferOffset, length);
  }

  @Override
  public char getChar(int index) {
    return tuple.getChar(index);
  }

  @Override
  public long getBytes(int index, long dataOffset, byte[] buffer, int bufferOffset, int length) {
    return tuple.getBytes(index, dataOffset, buffer, bufferOffset, length);
  }

  @Override
  public byte getByte(int index) {
    return tuple.getByte(index);
  }

  @Override
  public boolean getBoolean(int index) {
    return tuple.getBoolean(index);
  }

  /**
   * Copy and clone are refused because the name-to-ordinal map belongs to this wrapper, not to the
   * tuple's values.
   */
  public ITuple copy() {
    throw new UnsupportedOperationException("Not supported.");
  }

  public void copyValuesFrom(ITuple source) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    throw new UnsupportedOperationException("Not supported.");
  }
}
