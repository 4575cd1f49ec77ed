/*
 * Turns filter expressions from a parsed query into values on one DetailDataDimensionQueryParams
 * object, which is created with the handler and read back through getParams once the expressions
 * have been handled. decodeProperty resolves a property name to its enum constant. isParamProperty
 * tells the caller which properties are filters handled here. handleParamExpression checks the
 * runtime type of the value and, for the time filter, the comparison kind, then stores the value.
 * It returns false when the property, type or comparison does not fit, or when the target slot
 * already holds a value.
 */
package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailDataDimensionQueryParamHandler implements QueryParamHandler<DetailDataDimensionQueryProperty> {
  private static final Logger LOGGER = LoggerFactory.getLogger(DetailDataDimensionQueryParamHandler.class);
  /**
   * The eight properties accepted as filters; the other constants, such as WAIT, INSTANCE_NAME or
   * AVERAGE, are output columns, so isParamProperty is false for them.
   */
  private static final EnumSet<DetailDataDimensionQueryProperty> PARAM_PROPERTIES = EnumSet.of(
      DetailDataDimensionQueryProperty.DATABASE_ID, DetailDataDimensionQueryProperty.DIMENSION_ID,
      DetailDataDimensionQueryProperty.TOP_N, DetailDataDimensionQueryProperty.INTERVAL_UNIT,
      DetailDataDimensionQueryProperty.TIMESLICE_UNIT, DetailDataDimensionQueryProperty.TIME,
      DetailDataDimensionQueryProperty.INSTANCE_ID, DetailDataDimensionQueryProperty.MACHINE_IDENTIFIER);
  private final DetailDataDimensionQueryParams params = new DetailDataDimensionQueryParams();

  public DetailDataDimensionQueryParams getParams() {
    return params;
  }

  @Override
  public DetailDataDimensionQueryProperty decodeProperty(String propText) {
    return DetailDataDimensionQueryProperty.parse(propText);
  }

  @Override
  public boolean handleParamExpression(DetailDataDimensionQueryProperty property, ComparisonKind comparisonKind,
      Object value) {
    // The value's simple class name is appended so that a type mismatch, for example a Long where
    // an Integer is expected, shows up in trace logs.
    LOGGER.trace("paramExpression: {}, {}, {}{}", property, comparisonKind, value,
        (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));

    switch (property) {
    case DATABASE_ID:
      // For the scalar properties the comparison kind is ignored, so any operator stores the
      // value. A wrong type short-circuits to false before params is touched, and a second
      // expression for an already set property is refused by the write-once setter.
      return value instanceof Integer && params.setDatabaseId((Integer) value);
    case DIMENSION_ID:
      return value instanceof Integer && params.setDimensionId((Integer) value);
    case TOP_N:
      return value instanceof Integer && params.setTopN((Integer) value);
    case INTERVAL_UNIT:
      // The integer is converted through TimeUnit.fromValue before it is stored.
      return value instanceof Integer && params.setIntervalUnit(TimeUnit.fromValue((Integer) value));
    case TIMESLICE_UNIT:
      return value instanceof Integer && params.setTimesliceUnit(TimeUnit.fromValue((Integer) value));
    case INSTANCE_ID:
      return value instanceof String && params.setInstanceId((String) value);
    case TIME:
      if (value instanceof ZonedDateTime) {
        ZonedDateTime time = (ZonedDateTime) value;
        switch (comparisonKind) {
        case Greater:
          // Strict bounds are made inclusive by moving one millisecond, so Time > 10:00:00.000
          // stores a start of 10:00:00.001.
          return params.setStartTime(time.plus(1, ChronoUnit.MILLIS));
        case GreaterOrEqual:
          return params.setStartTime(time);
        case Lower:
          // Same shift in the other direction: Time < 10:00:00.000 stores an end of 09:59:59.999.
          return params.setEndTime(time.minus(1, ChronoUnit.MILLIS));
        case LowerOrEqual:
          return params.setEndTime(time);
        // Equal and any other operator on Time, or a value that is not a ZonedDateTime, ends in
        // false.
        default:
          break;
        }
      }
      return false;
    case MACHINE_IDENTIFIER:
      // Equal adds one identifier and In adds every element of a list. The result is the set's own
      // add result, so a duplicate identifier returns false, and an In list returns true if at
      // least one element was new.
      if (comparisonKind == ComparisonKind.Equal && value instanceof String) {
        return params.getMachineIdentifiers().add((String) value);
      } else if (comparisonKind == ComparisonKind.In && value instanceof List) {
        return params.getMachineIdentifiers().addAll((Collection<String>) value);
      }
      return false;
    // Reached by properties outside PARAM_PROPERTIES, which this handler does not accept.
    default:
      return false;
    }
  }

  @Override
  public boolean isParamProperty(DetailDataDimensionQueryProperty property) {
    return PARAM_PROPERTIES.contains(property);
  }
}
