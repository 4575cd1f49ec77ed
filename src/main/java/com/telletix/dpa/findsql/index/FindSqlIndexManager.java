/*
 * Declares per-database access to two Lucene indexes, a text index and a dimension index:
 * searchers that callers acquire, hand back and refresh, writers, raw directory opening, a
 * per-database lock and release of held resources. Every searcher, writer, directory and lock
 * method is keyed by a database id, and the get, release and refresh methods come in text and
 * dimension pairs.
 */
package com.telletix.dpa.findsql.index;

import com.telletix.dpa.findsql.index.config.IndexConfig;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

public interface FindSqlIndexManager {

  IndexConfig getConfig();

  IndexSearcher getTextIndexSearcher(int databaseId) throws IOException;
  IndexSearcher getDimensionIndexSearcher(int databaseId) throws IOException;

  void releaseTextIndexSearcher(int databaseId, IndexSearcher searcher);
  void releaseDimensionIndexSearcher(int databaseId, IndexSearcher searcher);

  void refreshTextIndexSearcher(int databaseId);
  void refreshDimensionIndexSearcher(int databaseId);

  IndexWriter getTextIndexWriter(int databaseId);
  IndexWriter getDimensionIndexWriter(int databaseId);

  void releaseAllResources(int databaseId);
  void releaseSearchManagers(int databaseId);

  Lock getLock(int databaseId);

  Directory openTextIndexDirectory(int databaseId);
  Directory openDimensionIndexDirectory(int databaseId);

  IndexWriterConfig getIndexWriterConfig();

}
