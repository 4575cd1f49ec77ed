/*
 * Orders monitored databases for the main table by the chosen column and direction. Each database
 * is wrapped in a sort-key object chosen by buildSortValueObject, which snapshots the values it
 * needs. The keys go into a TreeMap, and its iteration order becomes the result. Every key's
 * compareTo first asks the column-specific compareImpl, then breaks ties by VM link (only in
 * virtualization mode), then by name ignoring case, then by id. All keys in one sort come from the
 * same sorter and column, so each compareImpl can cast the other key to its own class.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusCounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseSorter {

    /**
     * Fixed for the life of the sorter; every key it builds reads these values, so one sorter
     * yields one consistent ordering.
     */
    private final MainController.MainTableSortBy sortBy;
    private final MainController.SortOrder sortOrder;
    private final IgniteProduct productMode;

    public DatabaseSorter(MainController.MainTableSortBy sortBy, MainController.SortOrder sortOrder, IgniteProduct productMode) {
        super();
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
        this.productMode = productMode;
    }

    /**
     * Returns a new array in sorted order; the input array is not reordered.
     */
    public MonitoredDatabase[] sort(MonitoredDatabase[] databases) {

        Collection<MonitoredDatabase> databaseCollection = sort(Arrays.asList(databases));
        return databaseCollection.toArray(new MonitoredDatabase[databaseCollection.size()]);
    }

    /**
     * Keys that compare equal replace one another in the TreeMap, so a database whose column
     * value, link flag, name and id all match an earlier one is kept only once. The result is a
     * new list, and the input is not modified.
     */
    public List<MonitoredDatabase> sort(List<MonitoredDatabase> databases){

        Map<DefaultSortValueObject, MonitoredDatabase> db_map_instance = new TreeMap<DefaultSortValueObject, MonitoredDatabase>();
        for (MonitoredDatabase db : databases)
        {
            DefaultSortValueObject ics = buildSortValueObject(db);
            db_map_instance.put(ics, db);
        }
        return new ArrayList<MonitoredDatabase>(db_map_instance.values());
    }

    /**
     * A sortBy value not listed falls to the default key, which, like DB, orders only by the
     * tie-breakers in compareTo. DISK combines the disk and disk-device alarm levels into one key.
     */
    private DefaultSortValueObject buildSortValueObject(MonitoredDatabase db)
    {
        switch (sortBy)
        {
        case MONITOR_STATUS: return new MonitorStatusSortValueObject(db);
        case DB: return new DefaultSortValueObject(db);
        case CPU: return new AlarmLevelSortValueObject(db, db.getAlarmLevelForCPU(productMode));
        case DISK: return new AlarmLevelSortValueObject(db, db.getAlarmLevelForDisk(productMode), db.getAlarmLevelForDiskDevices(productMode));
        case HOST: return new VmCurrentHostNameSortValueObject(db);
        case MEM: return new AlarmLevelSortValueObject(db, db.getAlarmLevelForMemory(productMode));
        case NET: return new AlarmLevelSortValueObject(db, db.getAlarmLevelForNetwork(productMode));
        case QUERIES: return new QueriesValueObject(db);
        case SESS: return new AlarmLevelSortValueObject(db, db.getAlarmLevelForSession(productMode));
        case ALERT: return new AlertStatusSortValueObject(db, db.getAlertStatus().getHighestStatus());
        case TYPE: return new DatabaseTypeSortValueObject(db);
        case VM_CPU: return new VmCpuSortValueObject(db);
        case VM_MEM: return new VmMemSortValueObject(db);
        case WAIT_TIME: return new WaitTimeDatabaseTypeSortValueObject(db);
        default: return new DefaultSortValueObject(db);
        }
    }

    /**
     * Base key. Its compareImpl returns 0, so on its own it sorts by the tie-breakers only.
     */
    private class DefaultSortValueObject implements Comparable<DefaultSortValueObject>
    {
        protected Integer id;
        protected String databaseName;
        protected boolean linkedToVm;
        protected boolean isVirtualization;

        DefaultSortValueObject(MonitoredDatabase instance)
        {
            id = instance.getId();
            databaseName = instance.getName();
            linkedToVm = instance.isLinkedToVirtualMachine();
            // Stored on each key but taken from the sorter's product mode, so it is the same for
            // every key in one sort.
            isVirtualization = productMode == IgniteProduct.VIRTUALIZATION;
        }

        /**
         * When the column ties, the VM-link flag decides first in virtualization mode. Next comes
         * the name ignoring case, reversed for DSC. Last comes the id, always ascending, so two
         * distinct ids never compare equal.
         */
        @Override
        public final int compareTo(DefaultSortValueObject o)
        {
            int t = compareImpl(o);
            if (t == 0)
            {
                if(isVirtualization)
                    t = compareBooleans(linkedToVm, o.linkedToVm);

                if (t == 0)
                {
                    t = databaseName.compareToIgnoreCase(o.databaseName);
                    if (t == 0){
                        t = id.compareTo(o.id);
                    }
                    else if (sortOrder == MainController.SortOrder.DSC)
                    {
                        t *= -1;
                    }
                }
            }
            return t;
        }

        /**
         * Gives -1 when only b1 is true, before direction correction, so true sorts ahead of
         * false.
         */
        int compareBooleans(boolean b1, boolean b2)
        {
            int c = 0;

            if(b1 == b2){
                c = 0;
            } else if (b1){
                c = -1;
            } else {
                c = 1;
            }

            return getCorrectedSortOrder(c);
        }

        /**
         * The larger value sorts first before correction. For example, 80.0 against 20.0 gives -1,
         * so under the base rule the 80 database comes first in ASC, and DSC flips it.
         */
        int compareDoubles(double b1, double b2)
        {
            int c = 0;

            if(b1 > b2){
                c = -1;
            } else if (b1 < b2){
                c = 1;
            }

            return getCorrectedSortOrder(c);
        }

        int compareImpl(DefaultSortValueObject o) {return 0;}
        /**
         * Subclasses override this to change which direction flips their comparison.
         */
        protected int getCorrectedSortOrder(int compareValue)
        {
            if (MainController.SortOrder.DSC == sortOrder)
                return compareValue * -1;
            else
                return compareValue;
        }


    }

    class MonitorStatusSortValueObject extends DefaultSortValueObject {
        protected MonitorStatus dbStatus;

        MonitorStatusSortValueObject(MonitoredDatabase instance) {
            super(instance);
            dbStatus = instance.getMonitorStatus();
        }

        /**
         * Orders by the enum constant's name text ignoring case, not by its declaration order. DSC
         * swaps the operands instead of negating the result.
         */
        @Override
        public int compareImpl(DefaultSortValueObject o) {
            String otherStatus = ((MonitorStatusSortValueObject) o).dbStatus.name();
            String thisStatus = dbStatus.name();
            if (MainController.SortOrder.DSC == sortOrder) {
                return otherStatus.compareToIgnoreCase(thisStatus);
            } else
                return thisStatus.compareToIgnoreCase(otherStatus);
        }

    }

    /**
     * Sort key for a single alarm level. CPU, memory, network, sessions and disk use it, and the
     * queries key extends it.
     */
    class AlarmLevelSortValueObject extends DefaultSortValueObject
    {
        protected AlarmLevel alarmLevel = AlarmLevel.UNKNOWN;

        AlarmLevelSortValueObject(MonitoredDatabase instance, AlarmLevel alarmLevel)
        {
            super(instance);
            this.alarmLevel = alarmLevel;
        }

        // This supports sorting based on two different attributes of an instance
        AlarmLevelSortValueObject(MonitoredDatabase instance, AlarmLevel diskAlarmLevel, AlarmLevel devicesAlarmLevel)
        {
            super(instance);
            // Keeps the more severe of the disk and device levels. When isMoreSevere reports the
            // disk level is not more severe, including when the levels are equal, the device level
            // is used.
            this.alarmLevel = diskAlarmLevel.isMoreSevere(devicesAlarmLevel) ? diskAlarmLevel : devicesAlarmLevel;
        }

        @Override
        public int compareImpl(DefaultSortValueObject o)
        {
            AlarmLevelSortValueObject aso = (AlarmLevelSortValueObject)o;
            return compareAlarmLevel(alarmLevel, aso.alarmLevel);
        }

        /**
         * Inverted from the base rule: ASC negates the comparison and DSC keeps it.
         */
        @Override
        protected int getCorrectedSortOrder(int compareValue)
        {
            if (MainController.SortOrder.ASC == sortOrder)
                return compareValue * -1;
            else
                return compareValue;
        }

        /**
         * Applies the direction correction to compareSeverityOrderTo and reduces the result to -1,
         * 0 or 1.
         */
        protected int compareAlarmLevel(AlarmLevel thisValue, AlarmLevel otherValue)
        {
            int t=0;
            t = getCorrectedSortOrder(thisValue.compareSeverityOrderTo(otherValue));
            if (t > 0) t=1;
            else if (t < 0) t=-1;
            return t;
        }

    }

    /**
     * Ranks databases by monitoring and alerting state, and within alerting databases by their
     * highest alert status.
     */
    class AlertStatusSortValueObject extends DefaultSortValueObject
    {
        protected AlertStatus status;
        private final MonitorStatus monitorStatus;
        private final boolean isAlertingEnabled;
        private final boolean isDemoMode;
        private final AlertStatusCounts alertStatus;

        AlertStatusSortValueObject(MonitoredDatabase instance, AlertStatus status)
        {
            super(instance);
            this.status = status;

            isAlertingEnabled = instance.isAlertingEnabled();
            isDemoMode = instance.getRepository().isDemoMode();
            monitorStatus = instance.getMonitorStatus();
            alertStatus = instance.getAlertStatus();
        }

        /**
         * Subtracts the two scores and corrects the sign; scores lie between -1000 and an enum
         * ordinal plus one, so the subtraction cannot overflow. For example, a database with
         * active alerts at a status of ordinal 2 scores 3, and one with no active alerts scores
         * -10. The difference of 13 becomes -13 in ASC, so the alerting database comes first.
         */
        @Override
        public int compareImpl(DefaultSortValueObject o) {
            AlertStatusSortValueObject other = (AlertStatusSortValueObject) o;
            int otherOrder = computeOrder(other);
            int myOrder = computeOrder(this);

            return getCorrectedSortOrder(myOrder - otherOrder);
        }

        /**
         * Scores are -1000 when the database is neither running nor in demo mode, and -100 when it
         * is running with alerting off outside demo mode. They are -10 when alerting or demo mode
         * applies but no alert is active, and otherwise the status ordinal plus one. Every branch
         * assigns, so the starting -9999 is always replaced. The parameter shares the field's
         * name, so status.status is the scored key's AlertStatus.
         */
        private int computeOrder(AlertStatusSortValueObject status)
        {
            int orderNumber = -9999;
            // Demo mode is read from the scored object, so each score follows its own repository's
            // flag.
            if (status.monitorStatus == MonitorStatus.RUNNING || status.isDemoMode)
            {
                if (status.isAlertingEnabled || status.isDemoMode)
                {
                    if (status.alertStatus.getActiveAlertIds().isEmpty())
                    {
                        orderNumber = -10;
                    }
                    else
                    {
                        orderNumber = status.status.ordinal() + 1;
                    }

                } else
                {
                    orderNumber = -100;
                }
            } else
            {
                orderNumber = -1000;
            }
            return orderNumber;
        }

        /**
         * As with alarm levels, ASC negates, so higher scores, and with them databases with active
         * alerts, lead in ASC.
         */
        @Override
        protected int getCorrectedSortOrder(int compareValue)
        {
            if (sortOrder == MainController.SortOrder.ASC)
                return compareValue * -1;
            else
                return compareValue;
        }
    }

    /**
     * Sorts by tuning alarm level. A database that is not RUNNING keeps UNKNOWN, so all
     * non-running databases share one level and fall to the tie-breakers among themselves.
     */
    class QueriesValueObject extends AlarmLevelSortValueObject
    {

        QueriesValueObject(MonitoredDatabase instance)
        {
            super(instance, AlarmLevel.UNKNOWN);
            if(instance.getMonitorStatus() == MonitorStatus.RUNNING)
                this.alarmLevel = instance.getTuningAlarmLevel();
        }

        public int compareImpl(DefaultSortValueObject o)
        {
            AlarmLevelSortValueObject aso = (AlarmLevelSortValueObject)o;
            return compareAlarmLevel(alarmLevel, aso.alarmLevel);
        }
    }

    class VmCurrentHostNameSortValueObject extends DefaultSortValueObject {
        protected String vmCurrentHostName;

        VmCurrentHostNameSortValueObject(MonitoredDatabase instance) {
            super(instance);
            vmCurrentHostName = instance.getVirtualMachineCurrentHostName();
        }

        @Override
        public int compareImpl(DefaultSortValueObject o) {
            String otherVmCurrentHostName = ((VmCurrentHostNameSortValueObject) o).vmCurrentHostName;
            return getCompareByVirtualMachineCurrentHostName(vmCurrentHostName, otherVmCurrentHostName);
        }

        /**
         * Null host names become empty strings, which sort ahead of every non-empty name in ASC
         * and after them in DSC.
         */
        private int getCompareByVirtualMachineCurrentHostName(String thisValue, String otherValue) {

            if (thisValue == null) thisValue = "";
            if (otherValue == null) otherValue = "";

            if (MainController.SortOrder.DSC == sortOrder) {
                return otherValue.compareToIgnoreCase(thisValue);
            }
            return thisValue.compareToIgnoreCase(otherValue);
        }

    }

    class DatabaseTypeSortValueObject extends DefaultSortValueObject
    {
        protected DatabaseVersion dbVersion;
        protected String dbDisplay;

        DatabaseTypeSortValueObject(MonitoredDatabase instance)
        {
            super( instance );
            dbVersion = instance.getDatabaseVersion();
            dbDisplay = instance.getTypeDisplayString();
        }

        /**
         * Databases of different types order by the type's display-name comparison; the type
         * objects are compared by reference. Databases of the same type order by version and then
         * by the display string, compared case-sensitively. DSC negates whichever result applies.
         */
        @Override
        public int compareImpl(DefaultSortValueObject o)
        {
            DatabaseTypeSortValueObject tvo = (DatabaseTypeSortValueObject)o;
            DatabaseVersion otherDbVersion = tvo.dbVersion;

            int t = 0;
            if (dbVersion.getDatabaseType() != otherDbVersion.getDatabaseType())
            {
                t = dbVersion.getDatabaseType().compareByDisplayName(otherDbVersion.getDatabaseType());
            }
            else
            {
                t = dbVersion.compareTo(otherDbVersion);
                if (t == 0)
                {
                    String otherDbDisplay = tvo.dbDisplay;
                    // this is to handle same version different version strings
                    t = (dbDisplay).compareTo(otherDbDisplay);
                }
            }

            if (MainController.SortOrder.DSC == sortOrder)
                return t * -1;
            return t;
        }

    }

    class VmCpuSortValueObject extends DefaultSortValueObject
    {
        protected double vmCpuUsagePercentValue;

        VmCpuSortValueObject(MonitoredDatabase instance)
        {
            super(instance);
            this.vmCpuUsagePercentValue = instance.getVmCpuUsagePercentValue();
        }

        /**
         * Through compareDoubles, higher CPU usage sorts first in ASC.
         */
        public int compareImpl(DefaultSortValueObject o)
        {
            double otherCpu = ((VmCpuSortValueObject)o).vmCpuUsagePercentValue;
            return compareDoubles(vmCpuUsagePercentValue, otherCpu);
        }
    }

    class VmMemSortValueObject extends DefaultSortValueObject
    {
        protected double vmMemoryGrantedInGBValue;

        VmMemSortValueObject(MonitoredDatabase instance)
        {
            super(instance);
            this.vmMemoryGrantedInGBValue = instance.getVmMemoryGrantedInGBValue();
        }

        /**
         * Through compareDoubles, more granted memory sorts first in ASC.
         */
        public int compareImpl(DefaultSortValueObject o)
        {
            double otherMem = ((VmMemSortValueObject)o).vmMemoryGrantedInGBValue;
            return compareDoubles(vmMemoryGrantedInGBValue, otherMem);
        }
    }

    /**
     * When the database has no meter group, dbWaitTime stays null and meterGroupId stays 0; the
     * active meter group is read only when a meter group exists.
     */
    class WaitTimeDatabaseTypeSortValueObject extends DefaultSortValueObject
    {
        private Double dbWaitTime;
        private int meterGroupId;
        private final boolean dbIsRunning;

        WaitTimeDatabaseTypeSortValueObject(MonitoredDatabase instance)
        {
            super( instance );
            this.dbIsRunning = instance.getMonitorStatus() == MonitorStatus.RUNNING;
            DatabaseMeterGroup meter = instance.getDatabaseMeterGroup();
            if(meter != null)
            {
                dbWaitTime = meter.getCurrentWaitTime();
                meterGroupId = instance.getActiveMeterGroup().getGroup();
            }
        }

        /**
         * A missing wait time decides first: keys without one sort ahead in ASC and behind in DSC,
         * and two missing values tie. Next, the higher meter group leads in ASC. Then, when both
         * databases are running, the higher wait time leads in ASC. Any remaining case returns an
         * uncorrected 0 and falls to the tie-breakers in compareTo. For example, meter groups 3
         * and 1 give -1, so the group-3 database comes first in ASC.
         */
        @Override
        public int compareImpl(DefaultSortValueObject o)
        {
            int t = 0;

            Double dbWaitTime1 = dbWaitTime;
            Double dbWaitTime2 = ((WaitTimeDatabaseTypeSortValueObject)o).dbWaitTime;

            if (dbWaitTime1 == null || dbWaitTime2 == null)
            {
                if (dbWaitTime1 != null && dbWaitTime2 == null)
                {
                    t = 1;
                }
                else if (dbWaitTime1 == null && dbWaitTime2 != null)
                {
                    t = -1;
                }
                return getCorrectedSortOrder(t);
            }

            int meter1 = meterGroupId;
            int meter2 = ((WaitTimeDatabaseTypeSortValueObject)o).meterGroupId;

            // if meters are different - pick one on higher meter
            // if meters are the same pick one with higher wait time
            if (meter1 > meter2)
            {
                t = -1;
                return getCorrectedSortOrder(t);
            }
            else if (meter1 < meter2)
            {
                t = 1;
                return getCorrectedSortOrder(t);
            }

            boolean isRunning1 = dbIsRunning;
            boolean isRunning2 = ((WaitTimeDatabaseTypeSortValueObject)o).dbIsRunning;

            // Wait times are compared only when both databases are running; otherwise the two tie
            // here whatever their values.
            if (isRunning1 && isRunning2)
            {
                if (dbWaitTime1 > dbWaitTime2)
                {
                    t = -1;
                    return getCorrectedSortOrder(t);
                }
                else
                if (dbWaitTime1 < dbWaitTime2)
                {
                    t = 1;
                    return getCorrectedSortOrder(t);
                }
                return 0;
            }
            return 0;
        }

    }

}
