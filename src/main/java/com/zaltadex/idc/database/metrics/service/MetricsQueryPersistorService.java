/*
 * Drains the MetricsResult arrays that MetricsQueryExecutorService sends to the queue, flattens
 * them and inserts them through MetricsDao in batches, then records a METRICS_PERSIST timing event
 * with the row count. init must run before persist, since it reads the database id and the batch
 * size parameter. The two list fields are reusable buffers emptied at the end of each persist
 * call.
 */
package com.zaltadex.idc.database.metrics.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.LookupDao;
import com.zaltadex.idc.database.metrics.dao.MetricsDao;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.database.service.support.JmsServiceSupport;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * The receiving and processing class which takes over from the MetricsQueryExecutorService and starts to prepare the data before persisting. Note the
 * receiving takes the MetricsResult[] which was received from MetricsExecutorService via the queue, thus providing the same info.
 *
 */
public class MetricsQueryPersistorService extends JmsServiceSupport implements InitializingBean {
    protected LookupDao lookupDao;
    protected MetricsDao metricsDao;

    /**
     * Holds every array received in the current persist call; it is read only after the queue is
     * empty.
     */
    private ArrayList<MetricsResult[]> receivedListOfMetricsResultArrays;
    /**
     * Results not yet inserted; emptied after each batch insert.
     */
    private ArrayList<MetricsResult> metricsResultList;

    // batchSize initially set to zero. It is set inside the init() method.
    private int batchSize;
    private long startTime;
    private long rowCount;
    private Integer databaseId;

    public MetricsQueryPersistorService() {
        receivedListOfMetricsResultArrays = new ArrayList<MetricsResult[]>(10);
        metricsResultList = new ArrayList<MetricsResult>(1000);
    }

    @Override
    public void init() throws Exception {
        super.init();
        databaseId = getMonitoredDatabaseProperties().getId();
        batchSize = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.METRICS_BATCH_SIZE).getInteger();
    }

    public LookupDao getLookupDao() {
        return lookupDao;
    }

    public void setLookupDao(LookupDao lookupDao) {
        this.lookupDao = lookupDao;
    }

    public MetricsDao getMetricsDao() {
        return metricsDao;
    }

    public void setMetricsDao(MetricsDao metricsDao) {
        this.metricsDao = metricsDao;
    }

    /**
     * Synchronized because every call shares the buffers, startTime and rowCount fields.
     */
    public synchronized void persist() {
        startTime = TimingService.getStartTime();
        try {
            rowCount = 0;

            try {
                Object MetricsResultArray;

                // receive() returning null marks an empty queue and ends the drain.
                while ((MetricsResultArray = receive()) != null) {
                    receivedListOfMetricsResultArrays.add((MetricsResult[]) MetricsResultArray);
                }

                int arrayCount = receivedListOfMetricsResultArrays.size();

                for (int arrayCtr = 0; arrayCtr < arrayCount; arrayCtr++) {
                    MetricsResult[] metricsResultArray = receivedListOfMetricsResultArrays.get(arrayCtr);
                    int metricsResultArrayCount = metricsResultArray.length;
                    for (int resultCtr = 0; resultCtr < metricsResultArrayCount; resultCtr++) {
                        metricsResultList.add(metricsResultArray[resultCtr]);

                        // Flush when the pending list reaches batchSize: with batchSize 500 and
                        // 1200 results, two inserts of 500 happen here and 200 remain for the
                        // final insert. A batchSize of zero or less never matches, since the list
                        // holds at least one result at this point, so everything goes in the final
                        // insert.
                        if (metricsResultList.size() == batchSize) {
                            insertMetricsResultBatch(metricsResultList);
                        }

                        rowCount++;
                    }
                }
                if (!metricsResultList.isEmpty()) {
                    insertMetricsResultBatch(metricsResultList);
                }
            } finally {
                // Runs even when an insert fails, so results received but not yet inserted are
                // dropped rather than carried into the next call.
                clearLists();
            }
        } finally {
            // Records timing even on failure, with the rows counted up to that point.
            TimingService.end(TimingEvent.METRICS_PERSIST, startTime, databaseId, rowCount);
        }
    }

    private void insertMetricsResultBatch(List<MetricsResult> list) {
        getMetricsDao().insertMetricsResultBatch(list);
        list.clear();
    }

    private void clearLists() {
        receivedListOfMetricsResultArrays = Utils.clearArrayList(receivedListOfMetricsResultArrays);
        metricsResultList = Utils.clearArrayList(metricsResultList);
    }
}
