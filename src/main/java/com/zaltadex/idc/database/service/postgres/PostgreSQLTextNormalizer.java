/*
 * Turns raw PostgreSQL text into two normalized forms, one used for the SQL hash and one
 * user-friendly, using PostgreSqlNormalizer. Results are cached by the text's hashCode together
 * with the database id. Before normalize is called, the cache manager and the monitored database
 * properties must be set, since the normalizer is built from the database version. The text is cut
 * into fixed-size chunks, and each chunk is parsed, normalized and rendered in turn, with the
 * rendered pieces concatenated. Any failure returns a PostgreSQLText wrapping the raw text.
 */
package com.zaltadex.idc.database.service.postgres;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersionUtils;
import com.telletix.dpa.database.postgresql.PostgreSqlNormalizer;
import com.telletix.dpa.database.postgresql.lexer.exception.ScannerException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.util.Assert;

public class PostgreSQLTextNormalizer
{
  private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLTextNormalizer.class);

  private PostgreSqlNormalizer normalizer;
  private Cache normalizationCache;
  /**
   * Chunk length for splitting; 0 means SPLIT_QUERY_LENGTH_DEFAULT is used.
   */
  private int querySize;

  private static final int SPLIT_QUERY_LENGTH_DEFAULT = 1024;

  public void setCacheManager(CacheManager cacheManager)
  {
    if (cacheManager != null)
    {
      normalizationCache = cacheManager.getCache("normalizationCache");
    }
    // Fails on a null manager, or when the manager has no cache named "normalizationCache".
    Assert.notNull(normalizationCache, "normalizationCache should not be null");
  }

  public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties)
  {
    try
    {
      int dbVersionNumber = DatabaseVersionUtils.getVersionInteger(monitoredDatabaseProperties.getDatabaseVersion());
      normalizer = new PostgreSqlNormalizer(dbVersionNumber);
    }
    catch (Exception e)
    {
      // On failure the normalizer stays null, and parse calls in normalize then fall into the
      // generic exception branch, returning the raw text.
      LOGGER.debug("PostgreSQL keyword file was not loaded correctly.", e);
    }
  }

  public void setQuerySplitSize(int querySplitSize)
  {
    this.querySize = querySplitSize;
  }

  public PostgreSQLText normalize(String sqlText, int dbId)
  {
    LOGGER.trace("Length of Raw SQL :{} for DBID {} ", sqlText.length(),dbId);
    long normalizeStartTime = System.currentTimeMillis();
    // The cache key is the text's hashCode plus dbId, so the same text seen for different
    // databases is cached separately.
    PostgreSQLText postgreSQLTextCache = getFromNormalizationCache(sqlText.hashCode(),dbId);
    if (postgreSQLTextCache != null)
    {
      return postgreSQLTextCache;
    }
    int chunkSize = querySize == 0 ? SPLIT_QUERY_LENGTH_DEFAULT : querySize;
    // Each chunk goes through the normalizer on its own and the outputs are appended in order.
    List<String> chunks = splitStringBySize(sqlText, chunkSize);
    StringBuilder sqlTextNormalizedLiterals = new StringBuilder();
    StringBuilder sqlTextNormalizedLiteralsAndWhitespace = new StringBuilder();

    PostgreSqlNormalizer.RenderedSqlText renderedSqlText;
    List nodes;

    // Pipeline started
    for( String chunk : chunks){
      // Parse
      try
      {
        nodes = normalizer.parse(chunk);
        LOGGER.trace("Parse complete for DBID {} ", dbId);
      }
      catch (ScannerException e)
      {
        LOGGER.debug("ScannerException caught", e);
        // Any failure in any chunk abandons the whole text and returns the raw SQL, uncached, so
        // it is retried on the next call.
        return new PostgreSQLText(sqlText);
      }
      catch (Exception ex)
      {
        LOGGER.error("Unexpected exception during SQL text parsing", ex);
        return new PostgreSQLText(sqlText);
      }

      // Normalise
      try
      {
        nodes = normalizer.normalize(nodes);
        LOGGER.trace("Normalization complete for DBID {} ", dbId);
      }
      catch (Exception ex)
      {
        LOGGER.error("Unexpected exception during SQL text normalization", ex);
        return new PostgreSQLText(sqlText);
      }

      // Render
      try
      {
        renderedSqlText = normalizer.render(nodes);
        LOGGER.trace("Render complete for DBID {} ", dbId);
        sqlTextNormalizedLiterals.append(renderedSqlText.getSqlTextForSqlHash());
        sqlTextNormalizedLiteralsAndWhitespace.append(renderedSqlText.getSqlTextUserFriendly());
      }
      catch (Exception ex)
      {
        LOGGER.error("Unexpected exception during normalized SQL text rendering", ex);
        return new PostgreSQLText(sqlText);
      }
    }
    long normalizeEndTime = System.currentTimeMillis();
    LOGGER.trace("Time taken by normalization process for single Sql text is {} ms for DBID {}" , normalizeEndTime-normalizeStartTime,dbId);
    PostgreSQLText postgreSQLText = new PostgreSQLText(sqlTextNormalizedLiterals.toString(), sqlTextNormalizedLiteralsAndWhitespace.toString());
    putInDatabaseObjectCache(sqlText.hashCode(), dbId, postgreSQLText);
    LOGGER.trace("Sql text put in cache for DBID {}", dbId);
    LOGGER.trace("Length of sql text after normalization :  {} for DBID {} ", sqlTextNormalizedLiterals.length(),dbId);
    // The builders have already been copied into postgreSQLText by toString, so clearing them does
    // not affect the returned value.
    sqlTextNormalizedLiterals.setLength(0);
    sqlTextNormalizedLiteralsAndWhitespace.setLength(0);
    return postgreSQLText;
  }

  /**
   * Makes length / size + 1 slices. For example, length 2500 with size 1024 gives i = 0..2 and
   * chunks of 1024, 1024 and 452 characters.
   */
  private static List<String> splitStringBySize(final String str, final int size) {
    List<String> split = new ArrayList<>();
    for ( int i=0; i <= str.length()/size; i=i+1 ) {
      split.add(str.substring(i*size, Math.min((i + 1) * size, str.length())));
    }
    return split;
  }

  private PostgreSQLText getFromNormalizationCache(long hash, int dbId){
    // SimpleKeyGenerator combines both arguments into one composite key, so hash and dbId must
    // both match for a hit.
    Object key = SimpleKeyGenerator.generateKey(hash, dbId);
    Cache.ValueWrapper valueObject = normalizationCache.get(key);
    return valueObject == null ? null : (PostgreSQLText)valueObject.get();
  }

  private void putInDatabaseObjectCache(long hash, int dbId , PostgreSQLText value){
    Object key = SimpleKeyGenerator.generateKey(hash, dbId);
    normalizationCache.put(key,value);
  }

  @VisibleForTesting
  void setNormalizer(PostgreSqlNormalizer normalizer)
  {
    this.normalizer = normalizer;
  }
}
