/*
 * Dispatches one query-condition value to caller-supplied callbacks according to the comparison
 * kind and the value's runtime type. It returns true only when a callback ran and reported true.
 * The Consumer overloads wrap their consumer in a predicate that always answers true, so with them
 * the result says whether the condition had a supported shape. Supported shapes are Equal with a
 * value of the exact type, In with a collection whose elements are all of that type, and ordering
 * comparisons on ZonedDateTime. Any other combination returns false without invoking a callback.
 */
package com.telletix.dpa.swis.dataprovider.utils;

import com.telletix.data.query.expressions.ComparisonKind;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class QueryParamConditionUtils {

  private QueryParamConditionUtils() {}

  public static boolean handleIntegerCondition(Object value, ComparisonKind comparisonKind, Consumer<Integer> equalConsumer) {
    return handleIntegerCondition(value, comparisonKind, convertConsumerToPredicate(equalConsumer));
  }

  public static boolean handleIntegerCondition(Object value, ComparisonKind comparisonKind, Predicate<Integer> equalPredicate) {
    // A Long or Short value, or any kind other than Equal, returns false, so the caller can treat
    // the condition as unhandled.
    if (comparisonKind == ComparisonKind.Equal && value instanceof Integer) {
      return equalPredicate.test((Integer) value);
    }
    return false;
  }

  /**
   * For In, every element must be non-null and exactly Integer. An empty collection qualifies,
   * because allMatch on an empty stream is true.
   */
  public static boolean handleIntegerCollectionCondition(Object value,
      ComparisonKind comparisonKind, Predicate<Integer> equalPredicate, Predicate<Collection<Integer>> inPredicate) {
    if (comparisonKind == ComparisonKind.Equal && value instanceof Integer) {
      return equalPredicate.test((Integer) value);
    }
    if (comparisonKind == ComparisonKind.In && isValidCollection(value, Integer.class)) {
      return inPredicate.test((Collection<Integer>) value);
    }
    return false;
  }

  public static boolean handleStringCondition(Object value, ComparisonKind comparisonKind, Consumer<String> equalConsumer) {
    return handleStringCondition(value, comparisonKind, convertConsumerToPredicate(equalConsumer));
  }

  public static boolean handleStringCondition(Object value, ComparisonKind comparisonKind, Predicate<String> equalPredicate) {
    if (comparisonKind == ComparisonKind.Equal && value instanceof String) {
      return equalPredicate.test((String) value);
    }
    return false;
  }

  public static boolean handleStringCollectionCondition(Object value, ComparisonKind comparisonKind,
      Predicate<String> equalPredicate, Predicate<Collection<String>> inPredicate) {
    if (comparisonKind == ComparisonKind.Equal && value instanceof String) {
      return equalPredicate.test((String) value);
    }
    if (comparisonKind == ComparisonKind.In && isValidCollection(value, String.class)) {
      return inPredicate.test((Collection<String>) value);
    }
    return false;
  }

  public static boolean handleDoubleCondition(Object value, ComparisonKind comparisonKind, Consumer<Double> equalConsumer) {
    return handleDoubleCondition(value, comparisonKind, convertConsumerToPredicate(equalConsumer));
  }

  public static boolean handleDoubleCondition(Object value, ComparisonKind comparisonKind, Predicate<Double> equalPredicate) {
    if (comparisonKind == ComparisonKind.Equal && value instanceof Double) {
      return equalPredicate.test((Double) value);
    }
    return false;
  }

  public static boolean handleDateTimeCondition(Object value, ComparisonKind comparisonKind,
      Consumer<ZonedDateTime> greatherConsumer, Consumer<ZonedDateTime> lowerConsumer) {
    return handleDateTimeCondition(value, comparisonKind, convertConsumerToPredicate(greatherConsumer), convertConsumerToPredicate(lowerConsumer));
  }

  /**
   * Greater and GreaterOrEqual both pass the unchanged instant to greatherPredicate, and Lower and
   * LowerOrEqual both pass it to lowerPredicate, so strict and inclusive bounds reach the callback
   * identically. Equal and In return false.
   */
  public static boolean handleDateTimeCondition(Object value, ComparisonKind comparisonKind,
      Predicate<ZonedDateTime> greatherPredicate, Predicate<ZonedDateTime> lowerPredicate) {
    if (value instanceof ZonedDateTime) {
      ZonedDateTime dateTime = (ZonedDateTime) value;
      switch (comparisonKind) {
        case Greater:
        case GreaterOrEqual:
          return greatherPredicate.test(dateTime);
        case Lower:
        case LowerOrEqual:
          return lowerPredicate.test(dateTime);
        default:
          return false;
      }
    }
    return false;
  }

  public static boolean handleDateTimeConditionWithShift(Object value, ComparisonKind comparisonKind,
      Consumer<ZonedDateTime> greatherConsumer, Consumer<ZonedDateTime> lowerConsumer) {
    return handleDateTimeConditionWithShift(value, comparisonKind, convertConsumerToPredicate(greatherConsumer), convertConsumerToPredicate(lowerConsumer));
  }

  /**
   * Turns strict bounds into inclusive ones by shifting one millisecond. Greater than 10:00:00.000
   * reaches greatherPredicate as 10:00:00.001, and Lower than 10:00:00.000 reaches lowerPredicate
   * as 09:59:59.999.
   */
  public static boolean handleDateTimeConditionWithShift(Object value, ComparisonKind comparisonKind,
      Predicate<ZonedDateTime> greatherPredicate, Predicate<ZonedDateTime> lowerPredicate) {
    if (value instanceof ZonedDateTime) {
      ZonedDateTime dateTime = (ZonedDateTime) value;
      switch (comparisonKind) {
        case Greater:
          return greatherPredicate.test(dateTime.plus(1, ChronoUnit.MILLIS));
        case GreaterOrEqual:
          return greatherPredicate.test(dateTime);
        case Lower:
          return lowerPredicate.test(dateTime.minus(1, ChronoUnit.MILLIS));
        case LowerOrEqual:
          return lowerPredicate.test(dateTime);
        default:
          break;
      }
    }
    return false;
  }

  /**
   * The predicate returns true after every accept, so handled conditions are always reported as
   * true.
   */
  private static <E> Predicate<E> convertConsumerToPredicate(Consumer<E> consumer) {
    return value -> {
      consumer.accept(value);
      return true;
    };
  }

  /**
   * Compares classes with equals, so a subclass instance makes the whole collection invalid, and a
   * single null element does too.
   */
  private static boolean isValidCollection(Object value, Class type) {
    return value instanceof Collection
        && ((Collection<?>) value).stream()
            .allMatch(e -> e != null && e.getClass().equals(type));
  }

}
