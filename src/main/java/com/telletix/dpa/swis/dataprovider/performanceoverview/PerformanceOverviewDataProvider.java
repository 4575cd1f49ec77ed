/*
 * Builds one performance overview row per monitored database in the repository, with no filtering.
 * createRelation passes the requested properties to generateTuples. That method builds a template
 * row and resolves each column to a PerformanceOverviewQueryProperty. For every database it fills
 * a fresh row from that database's wait-time meter data and per-resource alarm levels. Values that
 * come out null are stored as DBNull.Value.
 */
package com.telletix.dpa.swis.dataprovider.performanceoverview;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.waittime.meter.MeterGroup;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EnumTransformer;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceOverviewDataProvider extends BaseDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataProvider.class);

    /**
     * The entity argument is not used, so the result depends only on the requested properties and
     * the repository's current databases.
     */
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> propertyList) {
        LOGGER.trace("createRelation");
        return generateTuples(propertyList);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> properties) {
        Repository repository = getRepository();

        List<ITuple> tuples = new ArrayList<>();

        // pre-create the row to copy from
        Tuple row = createTupleForProperties(properties);
        // rowSize is the column count shared by the template row and mappedProperties, so the loop
        // below uses one idx for both the enum slot and the field it fills.
        int rowSize = row.getFieldCount();

        // Each slot holds the constant whose SWIS name matches the property in that column
        // position, found through the name-to-constant map.
        PerformanceOverviewQueryProperty[] mappedProperties =
                translateProperties(properties, PerformanceOverviewQueryProperty.getMapping(),
                        new PerformanceOverviewQueryProperty[rowSize]);

        // This product is passed to every alarm-level lookup below, so all levels in a row come
        // from the same product.
        IgniteProduct product = IgniteProduct.PERFORMANCE;

        // For each database...
        for (MonitoredDatabase database : repository.getDatabases()) {
            // Each database gets its own Tuple built from the template, so a row filled for one
            // database is not the object reused for the next.
            Tuple databaseRow = new Tuple(row);

            // These stay null when the database has no meter group, and then reach the row as
            // DBNull.Value.
            Integer category = null;
            Double waitTimeSeconds = null;
            ZonedDateTime waitTimeEnd = null;

            if (database.getDatabaseMeterGroup() != null) {
                MeterGroup activeMeterGroup =
                        database.getActiveMeterGroup();
                // A meter group can exist without an active group, in which case category stays
                // null while the wait time and end time are still filled.
                category = (activeMeterGroup != null) ? activeMeterGroup.getGroup() : null;
                waitTimeSeconds = database.getDatabaseMeterGroup().getCurrentWaitTime();
                waitTimeEnd = DateTimeUtils.zdtFromDate(database.getDatabaseMeterGroup().getEndTime());
            }

            AlarmLevel diskAlarmLevel = database.getAlarmLevelForDisk(product);
            AlarmLevel diskDeviceAlarmLevel = database.getAlarmLevelForDiskDevices(product);
            // Keeps whichever of the disk and disk-device levels has the lower severity order;
            // e.g. orders 1 and 3 pick the level with order 1. On a tie the comparison is false,
            // so the disk level wins.
            AlarmLevel diskLevel = (diskDeviceAlarmLevel.getSeverityOrder() < diskAlarmLevel.getSeverityOrder()) ? diskDeviceAlarmLevel : diskAlarmLevel;

            for (int idx = 0; idx < rowSize; ++idx) {
                Object value = null;
                switch (mappedProperties[idx]) {
                    case DATABASE_ID:
                        value = database.getId();
                        break;
                    case WAIT_TIME_SECONDS:
                        value = waitTimeSeconds;
                        break;
                    case WAIT_TIME_CATEGORY:
                        value = category;
                        break;
                    case WAIT_TIME_ALARM_LEVEL:
                        // Derived from category rather than from an alarm, so it is computed from
                        // a null category whenever there is no meter group or no active group.
                        value = EnumTransformer.categoryToSwisLevel(category);
                        break;
                    case WAIT_TIME_END:
                        value = waitTimeEnd;
                        break;
                    case QUERIES_ALARM_LEVEL:
                        value = EnumTransformer.alarmLevelToSwisLevel(database.getProblemAlarmLevel(product));
                        break;
                    case CPU_ALARM_LEVEL:
                        value = EnumTransformer.alarmLevelToSwisLevel(database.getAlarmLevelForCPU(product));
                        break;
                    case MEMORY_ALARM_LEVEL:
                        value = EnumTransformer.alarmLevelToSwisLevel(database.getAlarmLevelForMemory(product));
                        break;
                    case DISK_ALARM_LEVEL:
                        value = EnumTransformer.alarmLevelToSwisLevel(diskLevel);
                        break;
                    case SESSION_ALARM_LEVEL:
                        value = EnumTransformer.alarmLevelToSwisLevel(database.getAlarmLevelForSession(product));
                        break;
                    case OVERALL_ALARM_LEVEL:
                        // Takes the whole database rather than one alarm level.
                        value = EnumTransformer.getOverallSwisLevel(database);
                        break;
                }
                // Replacing null with DBNull.Value makes every empty cell an explicit database
                // null rather than a Java null.
                if (value == null) {
                    value = DBNull.Value;
                }
                databaseRow.set(idx, value);
            }
            // An empty repository yields an empty list.
            tuples.add(databaseRow);
        }
        return tuples;
    }
}
