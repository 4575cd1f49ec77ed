/*
 * Collects named SWQL parameter expressions into a map through parse, then reads them back as
 * typed values. Every typed getter goes through getValue, which converts the expression's string
 * form with the target type's single-String constructor. A value counts only when it is a constant
 * that is not NULL; anything else reads back as null. Instances can only be created by parse.
 */
package com.telletix.dpa.swis.dataprovider.utils;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.telletix.data.swql.IParameterValueExpression;
import com.telletix.data.swql.ISwqlExpression;
import com.telletix.data.swql.ValueType;
import com.telletix.data.swql.ast.ConstantExpression;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Arguments {

  /**
   * A name supplied twice keeps the expression added last, because put overwrites.
   */
  private Map<String, ISwqlExpression> values = new HashMap<String, ISwqlExpression>();

  private Arguments() {}

  public Integer getInt(String name) {
    return getValue(Integer.class, name);
  }

  public Long getLong(String name) {
    return getValue(Long.class, name);
  }

  /**
   * Reuses the string conversion, then parses it as an ISO offset date-time; a missing value or
   * one that fails to parse yields null rather than an exception.
   */
  public ZonedDateTime getDateTime(String name) {

    String value = getString(name);
    if (value == null) {
      return null;
    }

    try {

      return DateTimeUtils.zdtFromIsoOffsetString(value);
    } catch (Exception e) {
      return null;
    }

  }

  public String getString(String name) {
    return getValue(String.class, name);
  }

  /**
   * If the stored constant's string form is "10", getInt calls new Integer("10"). A type with no
   * public String constructor, or a string the constructor rejects, ends in the catch block and
   * returns null.
   */
  public <T> T getValue(Class<T> utilityClass, String name) {

    if (!isSet(name)) {
      return null;
    }

    try {

      Constructor<T> constructor = utilityClass.getConstructor(String.class);
      T instance = constructor.newInstance(values.get(name).toString());
      return instance;

    } catch (NoSuchMethodException | IllegalArgumentException | InstantiationException
        | SecurityException | InvocationTargetException | IllegalAccessException e) {
    }

    return null;
  }

  /**
   * A null or empty name is never set, and neither is a non-constant expression or a NULL-typed
   * constant.
   */
  public boolean isSet(String name) {

    if (name == null || name.isEmpty()) {
      return false;
    }

    ISwqlExpression expression = values.get(name);

    return (expression != null) && (expression instanceof ConstantExpression)
        && (((ConstantExpression) expression).getType() != ValueType.NULL);
  }

  /**
   * A null allowedParams accepts every name. A null parameters iterable yields an empty Arguments,
   * for which isSet is always false.
   */
  public static Arguments parse(Iterable<? extends IParameterValueExpression> parameters,
      List<String> allowedParams) {

    Arguments arguments = new Arguments();
    if (parameters == null) {
      return arguments;
    }
    for (IParameterValueExpression parameter : parameters) {
      String name = parameter.getName();
      if (allowedParams != null && !allowedParams.contains(name)) {
        continue;
      }
      arguments.add(name, parameter.getValue());
    }

    return arguments;
  }

  private void add(String name, ISwqlExpression value) {
    this.values.put(name, value);
  }

  @Override
  public String toString() {
    return "Arguments [values=" + values + "]";
  }

}
