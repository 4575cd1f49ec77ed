/*
 * Builds the Lucene configuration for the find-SQL indexes: the analyzers used for indexing and
 * parsing, the on-disk directories, and two enums that describe each indexed field. The directory
 * methods chain together as a base location, then a repository GUID hash segment, then a database
 * id segment, then a subfolder. Each field constant holds a type, an optional ValueSource factory
 * and a list of builders; newDocFields runs those builders on one value to produce the
 * IndexableFields to add to a document. The field names listed by TextsField also drive the
 * per-field analyzer map and the multi-field query parser.
 */
package com.telletix.dpa.findsql.index.config;

import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.findsql.analyzer.FindSqlTokenizerFactory;
import com.telletix.dpa.findsql.domain.FindSqlDimension;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.DoubleFieldSource;
import org.apache.lucene.queries.function.valuesource.IntFieldSource;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class IndexConfig {

    private static final String TEXT_INDEX_SUBFOLDER = "sqlTexts";
    private static final String DIMENSION_INDEX_SUBFOLDER = "dimensions";
    private static final String DEFAULT_LUCENE_INDEX_LOCATION =
            "./ignite_config/lucene-index/";
    public static final String LUCENE_INDEX_PROPERTY =
            "com.telletix.dpa.findSql.index.location";

    /**
     * Created once in the constructor and shared by indexing and by every parser from
     * multiFieldQueryParser, so both sides analyze text the same way.
     */
    private final Analyzer perFieldAnalyzer;

    public IndexConfig() {
        CustomAnalyzer analyzer;
        try {
            // Text is split by the find-SQL tokenizer and then lowercased and trimmed, so searches
            // ignore case and surrounding whitespace.
            analyzer = CustomAnalyzer.builder()
                    .withTokenizer(FindSqlTokenizerFactory.class)
                    .addTokenFilter("lowercase")
                    .addTokenFilter("trim")
                    .build();
        } catch (IOException e) {
            // A failure to build the analyzer is turned into an unchecked exception, so a config
            // object is never left without an analyzer.
            throw new IllegalStateException("withTokenizer(FindSqlTokenizerFactory.class)");
        }
        KeywordAnalyzer keywordAnalyzer = new KeywordAnalyzer();
        // sqlHash gets KeywordAnalyzer, so its stored decimal text stays one exact token. Any
        // field missing from this map, such as textUpdated or the dimension fields, falls back to
        // the custom analyzer passed as the default.
        perFieldAnalyzer = new PerFieldAnalyzerWrapper(analyzer,
                Map.of(TextsField.FIELD_SQL_HASH.fieldName(), keywordAnalyzer,
                        TextsField.FIELD_SQL_TEXT.fieldName(), analyzer,
                        TextsField.FIELD_SQL_NAME.fieldName(), analyzer,
                        TextsField.FIELD_PROCEDURE_NAME.fieldName(), analyzer,
                        TextsField.FIELD_ORA_ID.fieldName(), analyzer));
    }

    public Analyzer getPerFieldAnalyzer() {
        return perFieldAnalyzer;
    }

    public QueryParser multiFieldQueryParser() {
        // A new parser is built on every call over all TextsField names in declaration order, so a
        // term with no field prefix is searched in each of them.
        return new MultiFieldQueryParser(TextsField.FIELD_NAMES.toArray(String[]::new), perFieldAnalyzer);
    }

    public Path getTextIndexDirectory(int dbId) {
        return getIndexDirectory(dbId).resolve(TEXT_INDEX_SUBFOLDER);
    }

    public Path getDimensionIndexDirectory(int dbId) {
        return getIndexDirectory(dbId).resolve(DIMENSION_INDEX_SUBFOLDER);
    }

    /**
     * Get index directory specified by user using "com.telletix.dpa.findSql.index.location" property
     * for the given database or we assume, the default location will be used, so from default folder.
     */
    public Path getIndexDirectory(int dbId) {
        // The per-database property is used when present. Otherwise the relative default is used,
        // and it is resolved below.
        String indexDirectory = PropertiesUtils.getPropertyForDatabase(LUCENE_INDEX_PROPERTY, Integer.toString(dbId))
                .orElse(DEFAULT_LUCENE_INDEX_LOCATION);

        return resolveIndexDirectory(dbId, indexDirectory);
    }

    /**
     * Get default index directory.
     */
    public Path getDefaultIndexDirectory() {
        return resolveIndexDirectory(DEFAULT_LUCENE_INDEX_LOCATION);
    }

    /**
     * Get custom index directory, if a lucene-index location is set as a system property.
     */
    public Optional<Path> getCustomIndexDirectory() {
        return Optional.ofNullable(System.getProperty(LUCENE_INDEX_PROPERTY))
                .map(this::resolveIndexDirectory);
    }

    /**
     * A relative location such as the default is resolved through FileUtils against a base that
     * the helper picks. An absolute location is used as it is.
     */
    private Path resolveIndexDirectory(String indexDirectory) {
        Path indexDirectoryResolved = Path.of(indexDirectory);
        if (!indexDirectoryResolved.isAbsolute()) {
            indexDirectoryResolved =
                    FileUtils.getFileFromPathRelativeToTomcatDirectory(IndexConfig.class, indexDirectory).toPath();
        }

        // A hash of the repository GUID is appended, so repositories that share one base folder
        // keep separate indexes.
        return indexDirectoryResolved
                .resolve(RepositoryGUIDLocator.guidHash(RepositoryGUIDLocator.guid()));
    }

    private Path resolveIndexDirectory(int dbId, String indexDirectory) {
        Path indexDirectoryResolved = resolveIndexDirectory(indexDirectory);

        // For example, dbId 7 with the default location gives <resolved base>/<guid hash>/7. The
        // text and dimension methods then add sqlTexts or dimensions.
        return indexDirectoryResolved.resolve(String.valueOf(dbId));
    }

    /**
     * Describes the fields of an indexed SQL text document. Each constant knows its value type and
     * how to turn one value into Lucene fields.
     */
    public enum TextsField implements FieldEnum {
        /**
         * A Long hash is written three times: as a LongPoint for point queries, as doc values for
         * per-document reads, and as stored text so the query parser can match it and the value
         * can be read back.
         */
        FIELD_SQL_HASH("sqlHash", Long.class, LongFieldSource::new,
                List.of(FieldEnum::longPoint, FieldEnum::numericDocValuesFieldForLong, FieldEnum::storedLongTextField)),
        /**
         * These string fields are analyzed but not stored, and they have no ValueSource factory.
         */
        FIELD_SQL_TEXT("sqlText"), FIELD_PROCEDURE_NAME("procedureName"), FIELD_SQL_NAME("sqlName"),
        FIELD_ORA_ID("oracleId"),
        /**
         * An Integer field that is kept only as doc values, so it can be read per document but
         * cannot be searched.
         */
        FIELD_TEXT_UPDATED("textUpdated", Integer.class, IntFieldSource::new,
                List.of(FieldEnum::numericDocValuesFieldForInteger));

        /**
         * Field names are listed in declaration order, for example sqlHash first and textUpdated
         * last.
         */
        public static final List<String> FIELD_NAMES = FieldEnum.fieldNamesList(values());
        /**
         * toUnmodifiableMap throws if two constants share a field name, so names must stay unique
         * within the enum.
         */
        public static final Map<String, TextsField> FIELD_NAMES_MAP = FieldEnum.fromFieldNameMap(values());

        private final String fieldName;
        private final Class<?> type;
        private final Function<String, ValueSource> fieldValueSourceFun;
        private final Function<?, List<IndexableField>> newDocFieldsFun;

        <V> TextsField(String fieldName, Class<V> type, Function<String, ValueSource> fieldValueSourceFun,
                List<Function<FieldEnum, Function<V, IndexableField>>> distributed) {
            // The type parameter V makes every builder in the list accept the same value type that
            // the constant declares.
            this.fieldName = fieldName;
            this.type = type;
            this.fieldValueSourceFun = fieldValueSourceFun;
            this.newDocFieldsFun = distribute(distributed);
        }

        <V> TextsField(String fieldName, Class<V> type,
                List<Function<FieldEnum, Function<V, IndexableField>>> distributed) {
            this(fieldName, type, null, distributed);
        }

        TextsField(String fieldName) {
            // A one-argument constant becomes a String field with a single, not-stored TextField
            // builder and a null ValueSource factory.
            this(fieldName, String.class, List.of(FieldEnum::notStoredTextField));
        }

        @Override
        public String fieldName() {
            return fieldName;
        }

        @Override
        public Class<?> type() {
            return type;
        }

        @Override
        public Function<?, List<IndexableField>> newDocFieldsFun() {
            return newDocFieldsFun;
        }

        @Override
        public ValueSource valueSource() {
            // A new ValueSource is built for this field on each call, using the factory given to
            // the constructor.
            return fieldValueSourceFun.apply(fieldName);
        }
    }

    /**
     * Describes the fields of a dimension document. Most are Long ids written as points and doc
     * values.
     */
    public enum DimField implements FieldEnum {
        FIELD_SQL_HASH("sqlHash"), FIELD_DATE("date"), FIELD_DATABASE("database"),
        FIELD_DB_USER("dbUser"), FIELD_MACHINE("machine"), FIELD_PROGRAM("program"),
        /**
         * A Double field that is kept only as doc values.
         */
        FIELD_WAIT_TIME("waitTime", Double.class, DoubleFieldSource::new,
                List.of(FieldEnum::doubleDocValuesField));

        public static final List<String> FIELD_NAMES = FieldEnum.fieldNamesList(values());
        public static final Map<String, DimField> FIELD_NAMES_MAP = FieldEnum.fromFieldNameMap(values());

        private final String fieldName;
        private final Class<?> type;
        private final Function<String, ValueSource> fieldValueSourceFun;
        private final Function<?, List<IndexableField>> newDocFieldsFun;

        <V> DimField(String fieldName, Class<V> type, Function<String, ValueSource> fieldValueSourceFun,
                List<Function<FieldEnum, Function<V, IndexableField>>> distributed) {
            this.fieldName = fieldName;
            this.type = type;
            this.fieldValueSourceFun = fieldValueSourceFun;
            this.newDocFieldsFun = distribute(distributed);
        }

        DimField(String fieldName) {
            // The default for a dimension field is a Long written as a LongPoint and as
            // NumericDocValues, read back through a LongFieldSource.
            this(fieldName, Long.class, LongFieldSource::new,
                    List.of(FieldEnum::longPoint, FieldEnum::numericDocValuesFieldForLong));
        }

        public static DimField ofSearchDimension(FindSqlDimension dim) {
            return switch (dim) {
                case DATABASE -> FIELD_DATABASE;
                case DB_USER -> FIELD_DB_USER;
                case MACHINE -> FIELD_MACHINE;
                case PROGRAM -> FIELD_PROGRAM;
                // Only four dimensions map to a field. Any other value throws
                // IllegalStateException.
                default -> throw new IllegalStateException("Unexpected value: " + dim);
            };
        }

        public static Query queryOnSearchDimension(FindSqlDimension dim, Set<Long> values) {
            // The query matches documents whose point value for the mapped field equals any id in
            // the set. It works because those fields are indexed with longPoint.
            return LongPoint.newSetQuery(ofSearchDimension(dim).fieldName(), values);
        }

        @Override
        public String fieldName() {
            return fieldName;
        }

        @Override
        public Class<?> type() {
            return type;
        }

        @Override
        public Function<?, List<IndexableField>> newDocFieldsFun() {
            return newDocFieldsFun;
        }

        @Override
        public ValueSource valueSource() {
            return fieldValueSourceFun.apply(fieldName);
        }
    }

    interface FieldEnum {

        /**
         * Builds a lookup from field name to constant.
         */
        static <E extends Enum<E> & FieldEnum> Map<String, E> fromFieldNameMap(E[] values) {
            return Arrays.stream(values)
                    .collect(Collectors.toUnmodifiableMap(FieldEnum::fieldName, Function.identity()));
        }

        static <E extends Enum<E> & FieldEnum> List<String> fieldNamesList(E[] values) {
            return Arrays.stream(values).map(FieldEnum::fieldName).collect(Collectors.toUnmodifiableList());
        }

        String fieldName();

        Class<?> type();

        Function<?, List<IndexableField>> newDocFieldsFun();

        /**
         * Each builder below reads fieldName() when it is applied, so it binds to whichever
         * constant it was created for.
         */
        default Function<String, IndexableField> notStoredTextField() {
            return txt -> new TextField(fieldName(), txt, Field.Store.NO);
        }

        /**
         * The Long is stored as its decimal string, for example 42 becomes the text "42".
         */
        default Function<Long, IndexableField> storedLongTextField() {
            return val -> new TextField(fieldName(), val.toString(), Field.Store.YES);
        }

        default Function<Long, IndexableField> longPoint() {
            return val -> new LongPoint(fieldName(), val);
        }

        default Function<Integer, IndexableField> intPoint() {
            return val -> new IntPoint(fieldName(), val);
        }

        default Function<Long, IndexableField> numericDocValuesFieldForLong() {
            return val -> new NumericDocValuesField(fieldName(), val);
        }

        default Function<Integer, IndexableField> numericDocValuesFieldForInteger() {
            return val -> new NumericDocValuesField(fieldName(), val);
        }

        default Function<Double, IndexableField> doubleDocValuesField() {
            return val -> new DoubleDocValuesField(fieldName(), val);
        }

        default <V> Function<V, List<IndexableField>> distribute(
                List<Function<FieldEnum, Function<V, IndexableField>>> innerFuns) {
            // Each entry is first applied to this constant to get its builder, and that builder is
            // then applied to the value. The output list follows the order of the input list.
            return v ->
                    innerFuns.stream().map(f -> f.apply(this)).map(f -> f.apply(v)).collect(Collectors.toUnmodifiableList());
        }

        default <V> List<IndexableField> newDocFields(V value) {
            // The check compares the value's class with the declared type and throws on a
            // mismatch. For example, an Integer given to sqlHash fails, and a null value throws on
            // getClass.
            Class clazz = type();
            if (!value.getClass().isAssignableFrom(clazz)) {
                throw new IllegalStateException("type '" + type() + "' NOT <= '" + value.getClass() + "'");
            }

            // For example, FIELD_SQL_HASH with 42L yields a LongPoint, a NumericDocValuesField and
            // a stored TextField "42", in that order.
            return ((Function<V, List<IndexableField>>) newDocFieldsFun()).apply(value);
        }

        ValueSource valueSource();
    }
}
