/*
 * Loads keywords.json from the classpath once, when the class initializes, into a map from keyword
 * text to the mappings that say for which server flavors and versions it is a keyword.
 * looksLikeKeyword uppercases a token's text, looks it up, and reports whether any mapping accepts
 * the requested type and version. It backs the keyword uppercasing done by the token filters. The
 * map is static and shared, so every caller sees the same keyword set.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MySqlKeywords {

  private static final String DEFAULT_KEYWORD_FILE = "keywords.json";
  private static final Logger logger = LoggerFactory.getLogger(MySqlKeywords.class);

  // must be initialized before keywordMap, which is parsed using it
  private static final Set<MySQLKeywordMapping> DEFAULT_KEYWORD_MAPPING = Set.of(
      new MySQLKeywordMapping(
          MySQLType.MYSQL,
          Set.of(
              new MySQLKeywordVersionInterval()
          )
      ),
      new MySQLKeywordMapping(
          MySQLType.MARIADB,
          Set.of(
              new MySQLKeywordVersionInterval()
          )
      )
  );

  /**
   * Built during static initialization; when parsing fails the map is empty, and looksLikeKeyword
   * then returns false for every token.
   */
  private static final Map<String, Set<MySQLKeywordMapping>> keywordMap =
      readAndParseKeywordFile(DEFAULT_KEYWORD_FILE);

  private static Map<String, Set<MySQLKeywordMapping>> readAndParseKeywordFile(String keywordFileName) {
    String keywordsJSON = "";

    try (
        InputStream is = MySqlKeywords.class.getClassLoader().getResourceAsStream(keywordFileName);
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(isr)
    ) {
      // Lines are rejoined with the platform separator only to rebuild a single JSON string for
      // Jackson.
      keywordsJSON = reader.lines()
          .collect(Collectors.joining(System.lineSeparator()));
    } catch (IOException e) {
      logger.trace("Failed reading MySQL keywords file");
    }
    return parseKeywordJSON(keywordsJSON);
  }

  public static Map<String, Set<MySQLKeywordMapping>> parseKeywordJSON(String keywordsJSON) {
    ObjectMapper mapper = new ObjectMapper();
    TypeFactory typeFactory = mapper.getTypeFactory();
    // The file is read as an object whose keys are keyword strings and whose values are arrays of
    // mapping objects; Jackson builds them through the @JsonCreator constructor of
    // MySQLKeywordMapping.
    final CollectionType collectionType = typeFactory.constructCollectionType(
        Set.class, MySQLKeywordMapping.class
    );
    final MapType mapType = typeFactory.constructMapType(
        HashMap.class, typeFactory.constructType(String.class), collectionType
    );
    Map<String, Set<MySQLKeywordMapping>> keywordsMap;

    try {
      keywordsMap = mapper.readValue(keywordsJSON, mapType);
    } catch (IOException e) {
      logger.trace("Failed parsing MySQL keyword file : {}", e.getLocalizedMessage());
      return Collections.emptyMap();
    }
    // A keyword listed with an empty array gets the default mapping set, one MYSQL and one MARIADB
    // mapping with default intervals, so it matches every server type.
    keywordsMap.replaceAll((key, value) -> value.isEmpty() ? DEFAULT_KEYWORD_MAPPING : value);

    return keywordsMap;
  }

  public static boolean looksLikeKeyword(String str, MySQLType mySQLType, int mySQLVersion) {
    String keywordUppercase = str.toUpperCase();
    // Lookup uses the uppercased text, so only uppercase keys in the file can ever match.
    if (!keywordMap.containsKey(keywordUppercase)) {
      return false;
    }
    Set<MySQLKeywordMapping> keywordMappings = keywordMap.get(keywordUppercase);
    // Returns true if at least one mapping passes both the type check and the version check.
    return keywordMappings.stream()
        .filter(mapping -> mapping.isTypeCompatible(mySQLType))
        .filter(mapping -> mapping.isVersionCompatible(mySQLVersion))
        .map(match -> Boolean.TRUE)
        .findAny()
        .orElse(Boolean.FALSE)
        ;
  }

  /**
   * Returns the live map that looksLikeKeyword reads, not a copy.
   */
  public static Map<String, Set<MySQLKeywordMapping>> getKeywordMap() {
    return keywordMap;
  }
}
