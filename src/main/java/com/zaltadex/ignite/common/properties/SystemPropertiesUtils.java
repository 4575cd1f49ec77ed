package com.zaltadex.ignite.common.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for accessing values stored in System Properties. Provides helper
 * methods to access typed values in a safe way.
 */
public class SystemPropertiesUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemPropertiesUtils.class);

  private SystemPropertiesUtils() {
    // This is an utility class and should not be instantiated
  }

  /**
   * Get a double value from System Properties based on the given key. If specified
   * key is not found in System Properties, the default value is returned.
   * <p>
   * <b>NOTE:</b> If key is found, but the value cannot be parsed to a valid
   * double value an appropriate message is logged and the default value is used.
   *
   * @param propertyKey  Key to be used to pull the value from System Properties.
   * @param defaultValue Default value to return if key does not exist in System
   *                     Properties
   * @return Either the value specified in System Properties or the default value,
   * if no key found or the value cannot be parsed to double value.
   */
  public static double getDoubleProperty(String propertyKey, double defaultValue) {
    double doubleValue = defaultValue;
    // Only a missing key falls back silently; a present but unparsable value also falls back, but
    // is logged.
    String strValue = System.getProperty(propertyKey);
    if (strValue != null) {
      try {
        doubleValue = Double.parseDouble(strValue);
      } catch (NumberFormatException e) {
        LOGGER.error("{} property cannot be parsed to double value (was: {}), using default: {}",
            propertyKey, strValue, defaultValue, e);
      }
    }

    return doubleValue;
  }

  /**
   * Get a boolean value from System Properties based on the given key. If
   * specified key is not found in System Properties, or its value is blank, the
   * default value is returned.
   * <p>
   * <b>NOTE:</b> Any non-blank value other than "true" (ignoring case) is
   * treated as {@code false}.
   *
   * @param propertyKey  Key to be used to pull the value from System Properties.
   * @param defaultValue Default value to return if key does not exist in System
   *                     Properties
   * @return Either the value specified in System Properties or the default value,
   * if no key found or the value is blank.
   */
  public static boolean getBooleanProperty(String propertyKey, boolean defaultValue) {
    String strValue = System.getProperty(propertyKey);
    // Blank means default, but any other non-"true" text such as "yes" gives false.
    return (strValue != null && !strValue.trim().isEmpty()) ? Boolean.parseBoolean(strValue) : defaultValue;
  }

  /**
   * Get an integer value from System Properties based on the given key. If
   * specified key is not found in System Properties, the default value is
   * returned.
   * <p>
   * <b>NOTE:</b> If key is found, but the value cannot be parsed to a valid
   * integer value an appropriate message is logged and the default value is used.
   *
   * @param propertyKey  Key to be used to pull the value from System Properties.
   * @param defaultValue Default value to return if key does not exist in System
   *                     Properties
   * @return Either the value specified in System Properties or the default value,
   * if no key found or the value cannot be parsed to int value.
   */
  public static int getIntProperty(String propertyKey, int defaultValue) {
    int intValue = defaultValue;
    String strValue = System.getProperty(propertyKey);
    if (strValue != null) {
      try {
        // Surrounding spaces make parsing fail, e.g. " 5" logs an error and returns the default.
        intValue = Integer.parseInt(strValue);
      } catch (NumberFormatException e) {
        LOGGER.error("{} property cannot be parsed to int value (was: {}), using default: {}",
            propertyKey, strValue, defaultValue, e);
      }
    }

    return intValue;
  }

  /**
   * Get an array of properties from specified source. The source can be any
   * {@link Properties} instance and are subsequently filtered based on given
   * prefix. The property names are assumed to comply with the following
   * convention:
   *
   * <pre>{@code <prefix>.<array-index>[.<any-other-info>]}</pre>
   *
   * <p>
   * The result is represented by a sorted {@link TreeMap} that uses the
   * array-index as the key to the collection.
   *
   * @param prefix     Prefix to filter properties by to return a subset of the
   *                   whole source properties.
   * @param properties Source for the properties to be used to process and
   *                   determine the array of values to be returned.
   * @return An instance of {@link TreeMap} that contains the filtered and sorted
   * set of properties. See definition in this method's description.
   */
  public static TreeMap<Integer, List<String>> getArrayProperties(@NotNull String prefix,
                                                                  @NotNull Properties properties) {
    // The prefix is quoted so dots or other regex characters in it match literally. E.g. prefix
    // "db" matches "db.0.url" and "db.12", but not "db.x" or "dbx.1".
    Pattern pattern = Pattern.compile(Pattern.quote(prefix) + "\\.(?<id>\\d+).*");
    TreeMap<Integer, List<String>> props = new TreeMap<>();

    // Filter the properties by prefix and group them per specified (<array-index>)
    properties.stringPropertyNames().forEach(p -> {
      Matcher m = pattern.matcher(p);
      if (m.matches()) {
        // Digits beyond int range make Integer.valueOf throw NumberFormatException, which is not
        // caught and aborts the whole call.
        Integer id = Integer.valueOf(m.group("id"));
        // Leading zeros collapse, so "db.01.a" and "db.1.b" share index 1.
        props.computeIfAbsent(id, l -> new ArrayList<>()).add(p);
      }
    });

    // Sort list of properties for each array index
    props.values().forEach(Collections::sort);

    return props;
  }

  /**
   * Wrapper method for
   * {@link #getArrayProperties(String, Properties)} using {@link System#getProperties()} as the source.
   * @see #getArrayProperties(String, Properties)
   *
   * @param prefix Prefix to filter properties by to return a subset of the whole source properties.
   * @return An instance of {@link TreeMap} that contains the filtered and sorted set of properties.
   */
  public static Map<Integer, List<String>> getArraySystemProperties(@NotNull String prefix) {
    // Works on a snapshot of names taken at call time; properties added later are not seen.
    return getArrayProperties(prefix, System.getProperties());
  }

}
