/*
 * Builds one row per monitored database in the repository for a database-instance query.
 * generateTuples maps each requested column to a DatabaseInstanceQueryProperty, and
 * getPropertyValue fills it from the database object. For Oracle databases the connection string
 * is first parsed by OracleConnectionStringParser, and its HOST, PORT, SERVICE_NAME and SID
 * entries take precedence over the stored fields. Version and suffix are split from the version
 * string at the first character that is not a digit or a dot, and empty results become DBNull.
 */
package com.telletix.dpa.swis.dataprovider.databaseinstance;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EnumTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatabaseInstance DataProvider
 *
 */
public class DatabaseInstanceDataProvider extends BaseDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseInstanceDataProvider.class);

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties) {
        LOGGER.trace("createRelation");

        return generateTuples(requestedProperties);
    }

    private List<ITuple> generateTuples(final Iterable<IProperty> requestedProperties) {
        final Repository repository = getRepository();
        final List<ITuple> result = new ArrayList<>();

        Tuple template = createTupleForProperties(requestedProperties);
        int columnCount = template.getFieldCount();
        DatabaseInstanceQueryProperty[] propertyArray =
            translateProperties(requestedProperties, DatabaseInstanceQueryProperty.getMapping(), new DatabaseInstanceQueryProperty[columnCount]);

        for (MonitoredDatabase db : repository.getDatabases()) {

            Tuple tuple = new Tuple(template);

            // A non-Oracle database keeps an empty map, so every getOrDefault below falls back to
            // the database's own field.
            Map<String, String> oracleProps = Collections.emptyMap();
            if (db.getDatabaseType() == DatabaseType.ORACLE) {
                oracleProps = OracleConnectionStringParser.parseOracleConnectionString(db.getOracleConnectionString());
            }

            for(int i = 0; i < columnCount; i++) {
                // An empty Optional, whether from a null field, a missing group, an unparsable
                // group id or an unmatched property, is written as DBNull.Value.
                Object value = getPropertyValue(db, oracleProps, propertyArray[i]).orElse(DBNull.Value);
                tuple.set(i, value);
            }

            result.add(tuple);
        }

        return result;
    }

    private Optional<Object> getPropertyValue(final MonitoredDatabase db, final Map<String, String> oracleProps,
                                     final DatabaseInstanceQueryProperty databaseInstanceQueryProperty) {
        switch (databaseInstanceQueryProperty) {
            case DATABASE_INSTANCE_ID:
                return Optional.of(db.getId());
            case GROUP_ID:
                // A database without a group, or whose group id is not numeric, yields an empty
                // value instead of failing the row; the parse failure is only logged.
                if(db.getGroup() != null) {
                    try {
                        return Optional.of(Integer.valueOf(db.getGroup().getId()));
                    } catch (NumberFormatException e) {
                        LOGGER.warn("Failed to parse Id of MonitoredDatabase: {}", db.toString(), e);
                    }
                }
                return Optional.empty();
            case NAME:
                return Optional.of(db.getName());
            case HOST:
                // A value found in the parsed descriptor wins; the stored host name is used only
                // when the descriptor has no HOST entry, and the same rule holds for port, service
                // name and SID below.
                return Optional.ofNullable(oracleProps.getOrDefault(OracleConnectionStringParser.HOST, db.getHostName()));
            case IP:
                return Optional.ofNullable(db.getIPAddress());
            case PORT:
                return Optional.ofNullable(oracleProps.getOrDefault(OracleConnectionStringParser.PORT, db.getPort()));
            case TYPE:
                return Optional.of(db.getDatabaseType().getString());
            case VERSION:
                return getDatabaseVersion(db);
            case VERSION_SUFFIX:
                return getDatabaseVersionSuffix(db);
            case DEFAULT_DATABASE:
                return Optional.ofNullable(db.getDefaultDatabase());
            case SERVICE_NAME:
                return Optional.ofNullable(oracleProps.getOrDefault(OracleConnectionStringParser.SERVICE_NAME, db.getServiceName()));
            case ORACLE_SID:
                return Optional.ofNullable(oracleProps.getOrDefault(OracleConnectionStringParser.SID, db.getOracleSID()));
            case MONITOR_STATUS:
                return Optional.ofNullable(EnumTransformer.monitorStatusToSwisStatus(db.getMonitorStatus()));
            case OVERALL_ALARM_LEVEL:
                return Optional.ofNullable(EnumTransformer.getOverallSwisLevel(db));
        }
        return Optional.empty();
    }

    private Optional<Object> getDatabaseVersion(final MonitoredDatabase monitoredDatabase) {
        final String version = monitoredDatabase.getDatabaseVersionAsString();
        // indexOfAnyBut returns the first position of a character outside digits and dots, or -1
        // when every character is a digit or a dot.
        final int versionEndIndex = StringUtils.indexOfAnyBut(version, "1234567890.");

        String result;
        // For "19.3.0.0.0 Standard" the index is 10, giving "19.3.0.0.0"; with index -1 or 0 the
        // whole string is kept.
        if (versionEndIndex > 0)
            result = version.substring(0, versionEndIndex);
        else
            result = version;

        // Cutting before a suffix can leave a dot, as "12.1.beta" first gives "12.1." and then
        // "12.1".
        if (result.endsWith("."))
            result = result.substring(0, result.length() - 1); // Remove trailing "."

        return Optional.of(result);
    }

    private Optional<Object> getDatabaseVersionSuffix(final MonitoredDatabase monitoredDatabase) {
        final String version = monitoredDatabase.getDatabaseVersionAsString();
        int suffixStartIndex = StringUtils.indexOfAnyBut(version, "1234567890.");

        String result;
        // Index 0 (the version starts with a letter) and -1 (only digits and dots) both give no
        // suffix, which the caller writes as DBNull.
        if (suffixStartIndex > 0) {
            result = version.substring(suffixStartIndex);
        } else {
            result = null;
        }

        // Remove the leading space of the suffix, e.g. "1.2.3 EE" -> "EE"
        if (null != result && result.startsWith(" ")) {
            result = result.substring(1);
        }

        return Optional.ofNullable(result);
    }
}
