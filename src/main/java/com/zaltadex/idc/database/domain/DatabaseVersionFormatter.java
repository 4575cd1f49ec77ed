/*
 * Turns a DatabaseVersion and an edition into a display string, usually a product name plus a
 * trimmed version number. getInstance must run first: it loads an XML classpath resource of
 * per-type version ranges and an enabled flag into static state, once for the life of the class.
 * Until that happens, formatting returns only the cleaned version string. After loading, a
 * concurrent cache is checked first. Rules then run by database type: configured ranges for Oracle
 * and SQL Server, fix-pack handling for DB2 and edition parsing for PostgreSQL. Non-null results
 * are stored in the cache, and the cleaned raw version is the last fallback.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.ManagedDatabase;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseVersionFormatter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseVersionFormatter.class);
    /**
     * Matches the whole edition only when it is one word, or exactly three words, of word
     * characters separated by single spaces, such as "PostgreSQL". Text with dots or other
     * punctuation fails and is sent to the edition parser.
     */
    private static final Pattern postgreSqlEditionFormattedPattern = Pattern.compile("(\\w+|\\w+ \\w+ \\w+)");
    /**
     * Keyed by the type code followed by the version string and the edition. Only non-null results are cached.
     */
    private static final Map<String, String> formattedVersionTable = new ConcurrentHashMap<>();
    /**
     * Filled once by initialize and only read afterwards. Lookups scan it in file order, so the
     * first matching entry wins.
     */
    private static final List<FormattedDatabaseVersion> databaseVersionList = new ArrayList<>();
    private static final String DB2_FIX_PAK_ABBR = " FP ";
    private static DatabaseVersionFormatter instance = null;
    /**
     * Set true after the first load attempt even when that attempt failed. A missing or broken
     * file therefore leaves formatting active with an empty range list.
     */
    private static boolean initialized = false;
    /**
     * Takes the file's enabled attribute. When false, every call skips formatting and caching and
     * returns only the cleaned version string.
     */
    private static boolean useFormatter = true;
    
    private DatabaseVersionFormatter() {
    }

    /**
     * Creates the instance and loads the file only on the first call. Later calls return that same
     * instance and ignore their filePath, so the first path wins.
     */
    public synchronized static DatabaseVersionFormatter getInstance(String filePath) {
        if (instance == null) {
            instance = new DatabaseVersionFormatter();
            DatabaseVersionFormatter.initialize(filePath);
        }
        return instance;
    }

    /**
     * Return the formatted version string using ManagedDatabase
     * @param database ManagedDatabase
     * @return the formatted version string
     */
    public static String getFormattedVersionString(ManagedDatabase database) {
        // A non-empty precomputed display string on the managed database takes priority. Only a
        // null or empty one leads to formatting the version and edition here.
        String version = database.getVersionDisplay();
        if (StringUtils.isNotEmpty(version)) {
            return version;
        } else {
            return getFormattedVersionStringLegacy(database.getDatabaseVersion(), database.getEditionString());
        }
    }

    /**
     * Return the formatted version string for a database version and edition.
     * @param version the DatabaseVersion object
     * @param editionString edition name
     * @return the formatted version string
     */
    public static String getFormattedVersionStringLegacy(DatabaseVersion version, String editionString) {
        String formattedVersionString = null;
        if (version != null) {
            if (useFormatter && initialized) {
                DatabaseType dbType = version.getDatabaseType();
                // The key is the type code, then the version string, then "|" and the edition, as
                // in typeCode + "12.0.2000|Enterprise". A null edition becomes the text "null", so
                // it gets its own cache entry.
                String key = dbType.getTypeCode() + version.getVersionString() + "|" + editionString;
                formattedVersionString = formattedVersionTable.get(key);
                if (formattedVersionString == null) {
                    switch (dbType) {
                        case ORACLE:
                        case SQLSERVER: {
                            // Look for a configured min/max range containing this version
                            for (FormattedDatabaseVersion dbVer : databaseVersionList) {
                                if (dbType != dbVer.getDatabaseType()) {
                                    continue;
                                }

                                DatabaseVersion min = new DatabaseVersion(
                                        dbType, dbVer.minVersion);
                                DatabaseVersion max = new DatabaseVersion(
                                        dbType, dbVer.maxVersion);
                                int[] mins = min.getVersionNumbers();
                                int[] maxs = max.getVersionNumbers();

                                // The bounds are parsed with the same database type as the version
                                // and passed as number arrays to the Version comparisons. The
                                // first same-type entry that satisfies both ends sets the text.
                                if (version.equalsOrGreater(mins)
                                        && version.equalsOrLess(maxs)) {
                                    formattedVersionString = dbVer.formattedVersionString;
                                    break;
                                }
                            }

                            // Fall through, this DB version did not match any of the min/max ranges
                            if (formattedVersionString == null) {
                                StringBuilder databaseVersionBuilder = new StringBuilder();
                                databaseVersionBuilder.append(dbType.getDisplayName())
                                        .append(" ")
                                        .append(getDatabaseVersionString(version));
                                formattedVersionString = databaseVersionBuilder.toString();
                            }
                            break;
                        }

                        case AZURESQLDB: {
                            // The Azure cases return directly, so their result is never cached and
                            // shows no version number, only the product label plus any edition.
                            String formattedVersionStringAzure = "Azure SQL DB";
                            if (editionString != null) {
                                formattedVersionStringAzure += " " + editionString;
                            }

                            return formattedVersionStringAzure;
                        }

                        case AZURESQLMI: {
                            String formattedVersionStringAzure = "Azure SQL MI";
                            if (editionString != null) {
                                formattedVersionStringAzure += " " + editionString;
                            }

                            return formattedVersionStringAzure;
                        }

                        case DB2: {
                            int idx;
                            StringBuilder databaseVersionBuilder;

                            // Example: "11.5 FixPak 0" is cut to "11.5". The idx > 0 test leaves
                            // the string whole when the marker is absent.
                            if ("0".equals(version.getFixPackNumber())) {
                                // The DB2 fixpak number is zero, so drop "FixPak ..." from the end of the version string
                                databaseVersionBuilder = new StringBuilder();
                                String versionString = getDatabaseVersionString(version);
                                idx = versionString.indexOf(DatabaseVersion.DB2_FIX_PAK);
                                if (idx > 0) {
                                    versionString = versionString.substring(0, idx);
                                }
                                databaseVersionBuilder.append(dbType.getDisplayName())
                                        .append(" ")
                                        .append(versionString);
                                formattedVersionString = databaseVersionBuilder.toString();
                            } else {
                                // Insert " FP " as an abbreviation for DB2_FIX_PAK ("FixPak")
                                databaseVersionBuilder = new StringBuilder();
                                // Example: "11.5 FixPak 4" becomes "11.5 FP 4". A version with no
                                // fix pack has nothing to replace and passes through unchanged.
                                databaseVersionBuilder.append(dbType.getDisplayName())
                                        .append(" ")
                                        .append(getDatabaseVersionString(version).replace(DatabaseVersion.DB2_FIX_PAK, DB2_FIX_PAK_ABBR));
                                formattedVersionString = databaseVersionBuilder.toString();
                            }

                            break;
                        }

                        case POSTGRESQL: {
                            StringBuilder databaseVersionBuilder;
                            // An edition that is already formatted is used as is, otherwise it is parsed first
                            if (editionString == null || postgreSqlEditionFormattedPattern.matcher(editionString).matches()) {
                                databaseVersionBuilder = new StringBuilder();
                                databaseVersionBuilder.append(editionString == null ? dbType.getDisplayName() : editionString)
                                        .append(" ")
                                        .append(getDatabaseVersionString(version));
                            } else {
                                String postgreSqlEditionFormatted = PostgreSqlVersionUtils.parsePostgreSqlEdition(editionString);
                                databaseVersionBuilder = new StringBuilder();
                                databaseVersionBuilder.append(postgreSqlEditionFormatted)
                                        .append(" ")
                                        .append(getDatabaseVersionString(version));
                            }
                            formattedVersionString = databaseVersionBuilder.toString();
                            break;
                        }

                        case MYSQL:
                        case MARIADB:
                        case SYBASE: {
                            StringBuilder databaseVersionBuilder = new StringBuilder();
                            databaseVersionBuilder.append(dbType.getDisplayName())
                                    .append(" ")
                                    .append(getDatabaseVersionString(version));
                            formattedVersionString = databaseVersionBuilder.toString();
                            break;
                        }
                        // Types without a rule leave the text null, so nothing is cached and the
                        // cleaned version string is returned below.
                        default:
                            break;
                    }

                    if (formattedVersionString != null) {
                        // The cache is never evicted and grows by one entry for each distinct
                        // combination of type, version and edition.
                        formattedVersionTable.put(key, formattedVersionString);
                    }
                }
            }
        }

        // Without a version there is nothing to fall back to, so null is returned.
        if (formattedVersionString == null && version != null) {
            // Also covers disabled or not-yet-initialized formatting and types that have no rule.
            return getDatabaseVersionString(version);
        }

        return formattedVersionString;
    }

    /**
     * DB2 strings keep their fix-pack text intact. Every other type has trailing zero components
     * trimmed.
     */
    private static String getDatabaseVersionString(DatabaseVersion version) {
        if (version.getDatabaseType() == DatabaseType.DB2) {
            return version.getVersionString();
        }

        return cleanUpZeros(version.getVersionString());
    }

    public static String cleanUpZeros(String version) {
        StringBuilder builder = new StringBuilder(version);
        int minorIndex = builder.indexOf(".");
        int lastDelimiter = builder.lastIndexOf(".");
        try {
            // Build version string dropping trailing zeros (ie: One.zero.zero)
            while (lastDelimiter > 0 && Integer.parseInt(builder.substring(lastDelimiter + 1)) <= 0 && lastDelimiter != minorIndex) {
                builder.setLength(lastDelimiter);
                lastDelimiter = builder.lastIndexOf(".");
            }
        } catch (Exception e) {
            //  Ignore - can only do non-numeric by manipulating the string
        }
        return builder.toString();
    }

    private static synchronized void initialize(String filePath) {
        // Reads the path as a classpath resource, not from the file system. try-with-resources
        // closes the stream.
        try (InputStream in = DatabaseVersionFormatter.class.getClassLoader().getResourceAsStream(filePath);) {
            if (in == null) {
                throw new FileNotFoundException("Can't find file " + filePath);
            }
            
            JAXBContext jc = JAXBContext.newInstance(
                    new Class[] { DatabaseVersionList.class });
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            DatabaseVersionList dbvl = (DatabaseVersionList) unmarshaller
                    .unmarshal(in);
            // With no databaseVersion elements the list stays null and addAll throws. The enabled
            // flag below is then not applied, and the catch only logs a warning.
            databaseVersionList.addAll(dbvl.getList());
            useFormatter = dbvl.enabled;
        } catch (Exception e) {
            // Every failure, including the missing-resource exception thrown above, is only
            // logged. initialized is still set below.
            LOGGER.warn("Error creating DatabaseVersionFormatter, will use unformatted strings instead. {}", e.getMessage());
        }
        initialized = true;
    }

    @XmlRootElement(name = "databaseVersionList")
    private static class DatabaseVersionList {

        /**
         * Stays true when the root element has no enabled attribute.
         */
        @XmlAttribute
        private boolean enabled = true;
        
        @XmlElement(name = "databaseVersion")
        private List<FormattedDatabaseVersion> list;

        public List<FormattedDatabaseVersion> getList() {
            return list;
        }
    }

    @XmlRootElement(name = "databaseVersion")
    private static class FormattedDatabaseVersion {
        /**
         * Version bounds are kept as raw text and parsed again into DatabaseVersion objects on
         * every range lookup.
         */
        @XmlElement(required = true)
        String dbType;

        @XmlElement(required = true)
        String minVersion;

        @XmlElement(required = true)
        String maxVersion;

        @XmlElement(required = true)
        String formattedVersionString;

        @XmlTransient
        private DatabaseType databaseType;

        /**
         * Converts dbType on the first call and keeps the result. A null conversion result is
         * retried on each later call.
         */
        protected DatabaseType getDatabaseType() {
            if (databaseType == null) {
                databaseType = DatabaseType.fromString(dbType);
            }
            
            return databaseType;
        }
        
        @Override
        public String toString() {
            return "dbType: " + dbType + ", minVersion=" + minVersion + ", maxVersion=" + maxVersion + ", formattedVersionString=" + formattedVersionString;
        }
    }
}
