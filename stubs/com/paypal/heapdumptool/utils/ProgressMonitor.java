/*
 * Stand-in for com.paypal.heapdumptool.utils.ProgressMonitor of the heap dump tool (not served by
 * the registry): told how many bytes have been processed.
 */
package com.paypal.heapdumptool.utils;

import com.paypal.heapdumptool.sanitizer.DataSize;

import org.slf4j.Logger;

@FunctionalInterface
public interface ProgressMonitor {

    void onProgress(long numBytesProcessed);

    /**
     * Logs the bytes processed each time another stepSize has gone by.
     */
    static ProgressMonitor numBytesProcessedMonitor(DataSize stepSize, Logger logger) {
        long step = Math.max(1, stepSize.toBytes());
        long[] next = {step};
        return numBytesProcessed -> {
            if (numBytesProcessed >= next[0]) {
                logger.info("Processed {} MB", numBytesProcessed / (1024 * 1024));
                next[0] = (numBytesProcessed / step + 1) * step;
            }
        };
    }
}
