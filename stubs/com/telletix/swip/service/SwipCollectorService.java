/*
 * Stand-in for the maker's usage-telemetry client class of the same name (no registry serves it).
 * The telemetry servers cannot be reached, so this stand-in collects nothing and sends nothing out;
 * it only keeps its configuration and running state.
 */
package com.telletix.swip.service;

import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.impl.SwipSourceFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SwipCollectorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwipCollectorService.class);

    private final SwipConfiguration swipConfiguration;
    private volatile boolean running;

    private SwipCollectorService(SwipConfiguration swipConfiguration) {
        this.swipConfiguration = swipConfiguration;
    }

    public static SwipCollectorService getInstance(SwipSourceFactoryImpl sourceFactory, SwipConfiguration swipConfiguration) {
        if (swipConfiguration == null) {
            throw new IllegalArgumentException("swipConfiguration cannot be null");
        }
        return new SwipCollectorService(swipConfiguration);
    }

    public SwipConfiguration getSwipConfiguration() {
        return swipConfiguration;
    }

    public synchronized void start() throws SwipException {
        if (running) {
            throw new SwipException("SWIP service is already running.");
        }
        running = true;
        LOGGER.info("SWIP service started; usage data is not collected or uploaded by this installation.");
    }

    public synchronized void stop() {
        running = false;
    }
}
