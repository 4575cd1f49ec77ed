/*
 * Collects Address and Time comparisons from a query filter into one DatabaseClientQueryParams,
 * and each boolean result reports whether a comparison was taken into the params. Each handler
 * owns its own params, so a new handler is needed per query.
 */
package com.telletix.dpa.swis.dataprovider.databaseclient;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles extraction of {@link DatabaseClientQueryProperty} values.
 */
public class DatabaseClientQueryParamHandler implements QueryParamHandler<DatabaseClientQueryProperty> {
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseClientQueryParamHandler.class);
  /**
   * DatabaseId is not listed, so conditions on it are never treated as params and are left to row
   * filtering.
   */
  private static final EnumSet<DatabaseClientQueryProperty> PARAM_PROPERTIES = EnumSet.of(DatabaseClientQueryProperty.ADDRESS,
      DatabaseClientQueryProperty.TIME);
  private final DatabaseClientQueryParams params;

  public DatabaseClientQueryParamHandler() {
    this.params = new DatabaseClientQueryParams();
  }

  public DatabaseClientQueryParams getParams() {
    return params;
  }

  @Override
  public DatabaseClientQueryProperty decodeProperty(final String property) {
    return DatabaseClientQueryProperty.parse(property);
  }

  /**
   * Returns true only when the condition changed the params; any other operator, value type or
   * property returns false.
   */
  @Override
  public boolean handleParamExpression(final DatabaseClientQueryProperty property, final ComparisonKind operation,
      final Object value) {
    LOGGER.trace("paramExpression: {}, {}, {}{}",
        property,
        operation,
        value,
        value == null ? "" : " (" + value.getClass().getSimpleName() + ")");

    switch (property) {
      case ADDRESS:
        // Only the first Equal or In condition fills the address set; later ones stay in the
        // remaining expression, so several conditions narrow the filter.
        if (!params.getAddresses().isEmpty()) {
          return false;
        }
        if (operation == ComparisonKind.Equal && value instanceof String) {
          return params.getAddresses().add((String)value);
        }
        if (operation == ComparisonKind.In && value instanceof List<?>) {
          // The set is empty at this point, so any non-empty list is consumed, while an empty list
          // returns false.
          return params.getAddresses().addAll((List<String>)value);
        }
        break;
      case TIME:
        if (value instanceof ZonedDateTime) {
          final ZonedDateTime zonedDateTime = (ZonedDateTime)value;
          switch (operation) {
            case Greater:
              // Start and end are inclusive, so strict bounds shift by one millisecond: Time >
              // 10:00:00.000 becomes a start of 10:00:00.001, and Time < 11:00:00.000 becomes an
              // end of 10:59:59.999. A second bound of the same kind is refused by the set-once
              // setters and returns false.
              return params.setStartTime(zonedDateTime.plus(1, ChronoUnit.MILLIS));
            case GreaterOrEqual:
              return params.setStartTime(zonedDateTime);
            case Lower:
              return params.setEndTime(zonedDateTime.minus(1, ChronoUnit.MILLIS));
            case LowerOrEqual:
              return params.setEndTime(zonedDateTime);
            default:
              break;
          }
        }
        break;
      default:
        break;
    }

    return false;
  }

  @Override
  public boolean isParamProperty(final DatabaseClientQueryProperty property) {
    return PARAM_PROPERTIES.contains(property);
  }
}
