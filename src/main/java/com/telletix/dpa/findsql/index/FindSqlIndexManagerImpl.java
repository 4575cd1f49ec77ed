/*
 * Keeps at most one SearcherManager and one IndexWriter per database id for each of the text and
 * dimension indexes, in concurrent maps filled lazily from directories that IndexConfig resolves.
 * Searchers come from SearcherManager.acquire, so each must go back through the matching release
 * method with the same id. releaseSearchManagers and releaseAllResources remove entries before
 * closing them, so the next get builds a fresh one. IOExceptions from opening, acquiring,
 * releasing or refreshing become DpaException with SERVICE_UNAVAILABLE, while close failures are
 * only logged.
 */
package com.telletix.dpa.findsql.index;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.findsql.index.config.IndexConfig;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindSqlIndexManagerImpl implements FindSqlIndexManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlIndexManagerImpl.class);

  private final ConcurrentMap<Integer, SearcherManager> textIndexSearcherManagers;
  private final ConcurrentMap<Integer, SearcherManager> dimensionIndexSearcherManagers;
  private final ConcurrentMap<Integer, IndexWriter> textIndexWriters;
  private final ConcurrentMap<Integer, IndexWriter> dimensionIndexWriters;
  /**
   * One ReentrantLock per database id; releaseAllResources leaves this map untouched, so a lock
   * obtained before a release still guards the same id afterwards.
   */
  private final ConcurrentMap<Integer, Lock> locks;

  private final IndexConfig config;

  public FindSqlIndexManagerImpl(IndexConfig config) {
    this.config = config;

    textIndexSearcherManagers = new ConcurrentHashMap<>();
    dimensionIndexSearcherManagers = new ConcurrentHashMap<>();
    textIndexWriters = new ConcurrentHashMap<>();
    dimensionIndexWriters = new ConcurrentHashMap<>();

    locks = new ConcurrentHashMap<>();
  }

  @Override
  public IndexConfig getConfig() {
    return config;
  }

  @Override
  public IndexSearcher getTextIndexSearcher(int databaseId) throws IOException {
    return getIndexSearcher(databaseId, textIndexSearcherManagers, this::openTextIndexDirectory);
  }

  @Override
  public IndexSearcher getDimensionIndexSearcher(int databaseId) throws IOException {
    return getIndexSearcher(databaseId, dimensionIndexSearcherManagers, this::openDimensionIndexDirectory);
  }

  @Override
  public void releaseTextIndexSearcher(int databaseId, IndexSearcher searcher) {
    releaseIndexSearcher(databaseId, textIndexSearcherManagers, searcher);
  }

  @Override
  public void releaseDimensionIndexSearcher(int databaseId, IndexSearcher searcher) {
    releaseIndexSearcher(databaseId, dimensionIndexSearcherManagers, searcher);
  }

  @Override
  public void refreshTextIndexSearcher(int databaseId) {
    refreshTextIndexSearcher(databaseId, textIndexSearcherManagers);
  }

  @Override
  public void refreshDimensionIndexSearcher(int databaseId) {
    // The private refreshTextIndexSearcher overload works on whichever map it is given; here that
    // is the dimension managers.
    refreshTextIndexSearcher(databaseId, dimensionIndexSearcherManagers);
  }

  @Override
  public IndexWriter getTextIndexWriter(int databaseId) {
    return getIndexWriter(databaseId, textIndexWriters, this::openTextIndexDirectory);
  }

  @Override
  public IndexWriter getDimensionIndexWriter(int databaseId) {
    return getIndexWriter(databaseId, dimensionIndexWriters, this::openDimensionIndexDirectory);
  }

  @Override
  public void releaseAllResources(int databaseId) {
    // Searcher managers are closed before the writers; each map entry is removed before it is
    // closed, so a concurrent get cannot receive an instance that is about to be closed.
    releaseSearchManagers(databaseId);

    IndexWriter textIndexWriter = textIndexWriters.remove(databaseId);
    IndexWriter dimensionIndexWriter = dimensionIndexWriters.remove(databaseId);

    closeIndexWriter(textIndexWriter);
    closeIndexWriter(dimensionIndexWriter);
  }

  @Override
  public void releaseSearchManagers(int databaseId) {
    SearcherManager textIndexSearcher = textIndexSearcherManagers.remove(databaseId);
    SearcherManager dimensionIndexSearcher = dimensionIndexSearcherManagers.remove(databaseId);

    closeSearcherManager(textIndexSearcher);
    closeSearcherManager(dimensionIndexSearcher);
  }

  @Override
  public Lock getLock(int databaseId) {
    // computeIfAbsent makes every thread asking for the same id get the same lock instance.
    return locks.computeIfAbsent(databaseId, k -> new ReentrantLock());
  }

  @Override
  public Directory openTextIndexDirectory(int databaseId) {
    Directory dir;
    try {
      dir = FSDirectory.open(config.getTextIndexDirectory(databaseId));
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
    return dir;
  }

  @Override
  public Directory openDimensionIndexDirectory(int databaseId) {
    Directory dir;
    try {
      dir = FSDirectory.open(config.getDimensionIndexDirectory(databaseId));
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
    return dir;
  }

  @Override
  public IndexWriterConfig getIndexWriterConfig() {
    // A new config on each call, because Lucene binds an IndexWriterConfig to the one IndexWriter
    // it is given.
    return new IndexWriterConfig(config.getPerFieldAnalyzer());
  }

  private IndexSearcher getIndexSearcher(int databaseId,
                                         final ConcurrentMap<Integer, SearcherManager> searcherManagers,
                                         final Function<Integer, Directory> dirOpenerFunc) throws IOException {
    // If createSearchManager returns null because no index has been committed yet, computeIfAbsent
    // stores nothing, so the next call tries again. A DpaException thrown inside it also leaves
    // the map unchanged.
    var searcherManager = searcherManagers.computeIfAbsent(databaseId, k -> createSearchManager(databaseId, dirOpenerFunc));

    // acquire increments the reader's reference count; it stays open until the matching release,
    // even after a refresh swaps in a newer reader. A null return means the index does not exist
    // yet.
    return searcherManager != null ? searcherManager.acquire() : null;
  }

  private SearcherManager createSearchManager(int databaseId, Function<Integer, Directory> dirOpenerFunc) {
    SearcherManager searchManager;
    try {
      // A null SearcherFactory makes Lucene build plain IndexSearchers.
      searchManager = new SearcherManager(dirOpenerFunc.apply(databaseId), null);
    } catch (IndexNotFoundException e) {
      // Thrown when the directory holds no commit yet; returning null keeps the missing index from
      // being an error.
      return null;
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
    return searchManager;
  }

  private void releaseIndexSearcher(int databaseId,
                                    ConcurrentMap<Integer, SearcherManager> searcherManagers,
                                    IndexSearcher searcher) {
    // A null manager means releaseSearchManagers ran after this searcher was acquired, or no index
    // existed when it was requested.
    SearcherManager searchManager = searcherManagers.get(databaseId);
    if (searchManager == null) {
      try {
        if (searcher != null) {
          // no manager left to release to, so close the searcher's reader directly
          searcher.getIndexReader().close();
        }
      } catch (IOException e) {
        throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                               HttpStatus.SERVICE_UNAVAILABLE, e);
      }
      return;
    }

    try {
      // Decrements the reference count taken by acquire, so a reader replaced by maybeRefresh can
      // close once all its users have released it.
      searchManager.release(searcher);
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
  }

  private void refreshTextIndexSearcher(int databaseId, ConcurrentMap<Integer, SearcherManager> searcherManagers) {
    SearcherManager searchManager = searcherManagers.get(databaseId);
    // With no manager there is nothing to refresh; the next get opens a manager on the current
    // commit anyway.
    if (searchManager == null) {
      return;
    }

    try {
      // maybeRefresh returns at once if another thread is already refreshing. Only searchers
      // acquired afterwards see the newer commit.
      searchManager.maybeRefresh();
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
  }

  private IndexWriter getIndexWriter(int databaseId,
                                     ConcurrentMap<Integer, IndexWriter> indexWriters,
                                     Function<Integer, Directory> dirOpenerFunc) {
    // compute runs atomically per key and replaces a writer that has been closed with a new one.
    // If createIndexWriter throws, the existing mapping stays as it was.
    return indexWriters.compute(databaseId,
        (key, writer) -> (writer == null || !writer.isOpen()) ? createIndexWriter(databaseId, dirOpenerFunc) : writer);
  }

  private IndexWriter createIndexWriter(int databaseId, Function<Integer, Directory> dirOpenerFunc) {
    IndexWriter indexWriter;
    try {
      // Lucene's write lock allows one open writer per directory, so keeping one writer per id
      // matters; a lock failure is an IOException and becomes a DpaException here.
      indexWriter = new IndexWriter(dirOpenerFunc.apply(databaseId), getIndexWriterConfig());
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    }
    return indexWriter;
  }

  /**
   * Close errors are logged, not thrown, so releaseAllResources still closes the remaining
   * managers and writers.
   */
  private void closeSearcherManager(SearcherManager searcherManager) {
    try {
      if (searcherManager != null) {
        searcherManager.close();
      }
    } catch (IOException e) {
      LOGGER.error("Error when closing SearcherManager.", e);
    }
  }

  /**
   * Same as for searcher managers: a failed close is logged so the other writer still gets closed.
   */
  private void closeIndexWriter(IndexWriter indexWriter) {
    try {
      if (indexWriter != null) {
        indexWriter.close();
      }
    } catch (IOException e) {
      LOGGER.error("Error when closing IndexWriter.", e);
    }
  }

}
