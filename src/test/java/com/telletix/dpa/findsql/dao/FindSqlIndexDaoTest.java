/*
 * Builds small in-memory Lucene indexes with FindSqlIndexDao and reads them back through
 * ValuesSourcesCollector. The first test writes hourly dimension documents, then checks that wait
 * times are summed per SQL hash under a dimension filter and that each distinct hour is listed
 * once. The second writes text documents, then checks what the deletions report and what remains.
 * Each writer is closed, or a reader is opened from it, before searching, so the reader sees the
 * added documents.
 */
package com.telletix.dpa.findsql.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.dpa.findsql.collector.ValuesSourcesCollector;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.ScoredSql;
import com.telletix.dpa.findsql.domain.TextData;
import com.telletix.dpa.findsql.index.config.IndexConfig;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.Test;

class FindSqlIndexDaoTest {

    private final FindSqlIndexDao indexDao = new FindSqlIndexDao();

    /**
     * Builds one dimension row. Timestamp converts the hour to epoch milliseconds in the default
     * time zone, and only the PROGRAM dimension is set.
     */
    private static DimensionData dimension(long sqlHash, LocalDateTime hour, double waitTime, long program) {
        EnumMap<FindSqlDimension, Long> dimensions = new EnumMap<>(FindSqlDimension.class);
        dimensions.put(FindSqlDimension.PROGRAM, program);
        return new DimensionData(sqlHash, Timestamp.valueOf(hour).getTime(), waitTime, dimensions);
    }

    @Test
    void waitTimesAddUpPerSqlAndHoursAreListedOnce() throws Exception {
        LocalDateTime ten = LocalDateTime.of(2024, 3, 1, 10, 0);
        try (ByteBuffersDirectory directory = new ByteBuffersDirectory()) {
            // Closing this writer before the reader opens commits the three documents. Otherwise
            // DirectoryReader.open(directory) would find no commit to read.
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
                indexDao.addDimensionDocument(writer, dimension(1L, ten, 1.5, 7L));
                indexDao.addDimensionDocument(writer, dimension(1L, ten.plusHours(1), 2.0, 8L));
                indexDao.addDimensionDocument(writer, dimension(2L, ten, 4.0, 7L));
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);

                // Documents whose program is 7 or 8 are grouped by SQL hash. A ScoredSql is
                // created for each new hash, and each document's wait time is added to it.
                Map<Long, ScoredSql> scored = ValuesSourcesCollector.groupByKeyAndCollectComputeGroups(searcher,
                        IndexConfig.DimField.queryOnSearchDimension(FindSqlDimension.PROGRAM, Set.of(7L, 8L)),
                        IndexConfig.DimField.FIELD_SQL_HASH.valueSource(), IndexConfig.DimField.FIELD_WAIT_TIME.valueSource(),
                        ScoredSql::new, ScoredSql::addWaitTime);

                // Hash 1 has rows in both hours, so 1.5 + 2.0 = 3.5; hash 2 has only 4.0. The
                // delta absorbs floating-point rounding.
                assertEquals(3.5, scored.get(1L).getWaitTimeSum(), 1e-9);
                assertEquals(4.0, scored.get(2L).getWaitTimeSum(), 1e-9);
                // Two rows share the ten o'clock hour but it is listed once, and the hours come
                // back in ascending order.
                assertEquals(List.of(ten, ten.plusHours(1)), indexDao.getUniqueHours(searcher));
            }
        }
    }

    @Test
    void deletingTextsCountsTheDocumentsOfTheHashes() throws Exception {
        // The reader below is opened from the writer itself. It therefore sees the uncommitted
        // additions and deletions without the writer being closed.
        try (ByteBuffersDirectory directory = new ByteBuffersDirectory();
             IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            indexDao.addTextDocument(writer, TextData.builder(1L).appendSqlText("select 1").build());
            indexDao.addTextDocument(writer, TextData.builder(1L).appendSqlText("select 1 from dual").build());
            indexDao.addTextDocument(writer, TextData.builder(2L).appendSqlText("select 2").withNumberOfTextUpdates(3).build());

            // Both text documents of hash 1 are deleted and counted, giving 2.
            assertEquals(2, indexDao.deleteTextDocumentBySqlHash(writer, 1L));
            // Hash 1 has nothing left and hash 5 was never added, so the batch delete reports 0.
            assertEquals(0, indexDao.deleteTextDocumentsBySqlHashes(writer, Set.of(1L, 5L)));

            try (DirectoryReader reader = DirectoryReader.open(writer)) {
                Map<Long, Integer> texts = new HashMap<>();
                // Each remaining document puts its SQL hash and text update count into the map.
                new IndexSearcher(reader).search(new MatchAllDocsQuery(), new ValuesSourcesCollector<>(
                        IndexConfig.TextsField.FIELD_SQL_HASH.valueSource(),
                        IndexConfig.TextsField.FIELD_TEXT_UPDATED.valueSource(), texts::put));
                // Only hash 2 remains, with the update count of 3 set by its builder.
                assertEquals(Map.of(2L, 3), texts);
            }
        }
    }
}
