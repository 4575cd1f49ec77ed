/*
 * Takes a one-time snapshot of JVM memory in the constructor: heap and non-heap usage from the
 * platform MemoryMXBean, garbage collection count and time summed over all collectors, and a heap
 * status obtained from the database manager through DiagnosticsUtils. Getters return the stored
 * values or simple derived ones, such as free bytes and percentages with one decimal. Nothing is
 * refreshed after construction, so current figures need a new instance.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.web.utils.DiagnosticsUtils;
import com.zaltadex.iwc.web.utils.HeapMemoryStatus;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryBean {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Formats a ratio as a percentage with at most one decimal, so 0.4567 becomes 45.7%.
     */
    private DecimalFormat df = new DecimalFormat("##.#%");
    private long heapMemoryInit;
    private long heapMemoryUsed;
    private long heapMemoryCommitted;
    /**
     * Under the MemoryUsage contract max is -1 when no limit is defined, and the getters based on
     * max then return negative values.
     */
    private long heapMemoryMax;
    private long nonHeapMemoryInit;
    private long nonHeapMemoryUsed;
    private long nonHeapMemoryCommitted;
    private long nonHeapMemoryMax;
    private long gcCount;
    private long gcTime;
    private HeapMemoryStatus hmStatus;

    MemoryBean(DatabaseManager databaseManager) {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // Heap Memory Usage        
        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
        this.heapMemoryInit = heapMemoryUsage.getInit();
        this.heapMemoryUsed = heapMemoryUsage.getUsed();
        this.heapMemoryCommitted = heapMemoryUsage.getCommitted();
        this.heapMemoryMax = heapMemoryUsage.getMax();

        // Non-Heap Memory Usage        
        MemoryUsage nonHeapMemoryUsage = memoryBean.getNonHeapMemoryUsage();
        this.nonHeapMemoryInit = nonHeapMemoryUsage.getInit();
        this.nonHeapMemoryUsed = nonHeapMemoryUsage.getUsed();
        this.nonHeapMemoryCommitted = nonHeapMemoryUsage.getCommitted();
        this.nonHeapMemoryMax = nonHeapMemoryUsage.getMax();

        // Garbage Collection count and time        
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Under the GarbageCollectorMXBean contract a collector reports -1 for an undefined
            // count or time, and that value is added here as it is.
            this.gcCount += gc.getCollectionCount();
            this.gcTime += gc.getCollectionTime();
        }

        // Heap Memory Status
        this.hmStatus = DiagnosticsUtils.getMemoryHeapUtilsUsingDbMgr(databaseManager).getStatus();
    }

    public long getHeapInit() {
        return this.heapMemoryInit;
    }

    public long getHeapUsed() {
        return this.heapMemoryUsed;
    }

    public long getHeapCommitted() {
        return this.heapMemoryCommitted;
    }

    public long getHeapMax() {
        return this.heapMemoryMax;
    }

    public long getHeapCommittedFree() {
        return this.heapMemoryCommitted - this.heapMemoryUsed;
    }

    /**
     * Room left before reaching the maximum: max minus used.
     */
    public long getHeapMaxFree() {
        return this.heapMemoryMax - this.heapMemoryUsed;
    }

    public String getUsedPercentOfCommitted() {
        // Example: 300 MB used of 400 MB committed gives 0.75, shown as 75%.
        double percent = (double) this.heapMemoryUsed / (double) this.heapMemoryCommitted;
        return df.format(percent);
    }

    public String getUsedPercentOfMax() {
        double percent = (double) this.heapMemoryUsed / (double) this.heapMemoryMax;
        return df.format(percent);
    }

    public String getCommittedPercentOfMax() {
        double percent = (double) this.heapMemoryCommitted / (double) this.heapMemoryMax;
        return df.format(percent);
    }

    public long getNonHeapInit() {
        return this.nonHeapMemoryInit;
    }

    public long getNonHeapUsed() {
        return this.nonHeapMemoryUsed;
    }

    public long getNonHeapCommitted() {
        return this.nonHeapMemoryCommitted;
    }

    public long getNonHeapMax() {
        return this.nonHeapMemoryMax;
    }

    public long getNonHeapCommittedFree() {
        return this.nonHeapMemoryCommitted - this.nonHeapMemoryUsed;
    }

    public long getGcCollectionCount() {
        return this.gcCount;
    }

    public String getGcCollectionTime() {
        return formatTime(this.gcTime);
    }

    public HeapMemoryStatus getHeapMemoryStatus() {
        return this.hmStatus;
    }

    private String formatTime(long ms) {
        // Hours are shown only from one hour (3,600,000 ms) up; 90,000 ms, for example, uses the
        // minutes-and-seconds pattern.
        boolean showHours = (ms >= 1000 * 60 * 60);
        String format = showHours ? "(HH:MI:SS)" : "(MI:SS)";
        return DateTimeUtils.dateDifferenceInTime(0, ms, true, false, true, true, showHours, format);
    }
}
