package com.telletix.dpa.findsql.dao;

import com.telletix.dpa.findsql.collector.ValuesSourcesCollector;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.TextData;
import com.telletix.dpa.findsql.index.config.IndexConfig;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Writes and reads the documents of the find-SQL Lucene indexes: one text document per SQL hash
 * in the text index, one document per SQL hash, hour and dimension combination in the dimension
 * index. Field layout comes from IndexConfig.
 */
public class FindSqlIndexDao {

    /**
     * Adds the dimension row; dimensions without a value are left out of the document.
     */
    public void addDimensionDocument(IndexWriter writer, DimensionData dimensionData) throws IOException {
        Document document = new Document();
        addFields(document, IndexConfig.DimField.FIELD_SQL_HASH.newDocFields(dimensionData.getSqlHash()));
        addFields(document, IndexConfig.DimField.FIELD_DATE.newDocFields(dimensionData.getDate()));
        addFields(document, IndexConfig.DimField.FIELD_WAIT_TIME.newDocFields(dimensionData.getWaitTime()));
        // Each dimension with a value gets the fields its search dimension defines; absent values
        // are left out.
        for (Map.Entry<FindSqlDimension, Long> dimension : dimensionData.getDimensions().entrySet()) {
            if (dimension.getValue() != null) {
                addFields(document, IndexConfig.DimField.ofSearchDimension(dimension.getKey()).newDocFields(dimension.getValue()));
            }
        }
        writer.addDocument(document);
    }

    /**
     * Adds the text document of one SQL hash; empty text fields are left out.
     */
    public void addTextDocument(IndexWriter writer, TextData textData) throws IOException {
        Document document = new Document();
        addFields(document, IndexConfig.TextsField.FIELD_SQL_HASH.newDocFields(textData.getSqlHash()));
        addText(document, IndexConfig.TextsField.FIELD_SQL_TEXT, textData.getSqlText());
        addText(document, IndexConfig.TextsField.FIELD_PROCEDURE_NAME, textData.getProcedureName());
        addText(document, IndexConfig.TextsField.FIELD_SQL_NAME, textData.getSqlName());
        addText(document, IndexConfig.TextsField.FIELD_ORA_ID, textData.getOracleId());
        // The update count is always written, including zero.
        addFields(document, IndexConfig.TextsField.FIELD_TEXT_UPDATED.newDocFields(textData.getNumberOfTextUpdates()));
        writer.addDocument(document);
    }

    /**
     * @return how many text documents of the hash were deleted
     */
    public long deleteTextDocumentBySqlHash(IndexWriter writer, long sqlHash) throws IOException {
        return delete(writer, LongPoint.newExactQuery(IndexConfig.TextsField.FIELD_SQL_HASH.fieldName(), sqlHash));
    }

    /**
     * @return how many text documents of the hashes were deleted
     */
    public long deleteTextDocumentsBySqlHashes(IndexWriter writer, Set<Long> sqlHashes) throws IOException {
        // Null or empty returns 0 without opening a reader.
        if (sqlHashes == null || sqlHashes.isEmpty()) {
            return 0;
        }
        return delete(writer, LongPoint.newSetQuery(IndexConfig.TextsField.FIELD_SQL_HASH.fieldName(), sqlHashes));
    }

    /**
     * @return the hours held in the dimension index, oldest first
     */
    public List<LocalDateTime> getUniqueHours(IndexSearcher searcher) throws IOException {
        // Date values are read back as Long epoch milliseconds. Timestamp.toLocalDateTime uses the
        // JVM default time zone, and sorting puts the oldest hour first.
        return ValuesSourcesCollector.collectUnique(searcher, new MatchAllDocsQuery(),
                IndexConfig.DimField.FIELD_DATE.valueSource())
            .stream()
            .map(date -> new Timestamp((Long) date).toLocalDateTime())
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Counts the documents (including those added but not committed) before deleting them.
     */
    private static long delete(IndexWriter writer, Query query) throws IOException {
        long count;
        // A reader opened from the writer sees documents added or deleted but not committed, so
        // those are counted too. It is closed as soon as the count is taken.
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            count = new IndexSearcher(reader).count(query);
        }
        // The count is taken before the delete. When nothing matches, deleteDocuments is not
        // called.
        if (count > 0) {
            writer.deleteDocuments(query);
        }
        return count;
    }

    private static void addText(Document document, IndexConfig.TextsField field, String text) {
        // Null and empty texts are both skipped, so no document holds an empty text field.
        if (text != null && !text.isEmpty()) {
            addFields(document, field.newDocFields(text));
        }
    }

    private static void addFields(Document document, List<IndexableField> fields) {
        fields.forEach(document::add);
    }
}
