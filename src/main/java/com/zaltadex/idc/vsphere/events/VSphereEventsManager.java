package com.zaltadex.idc.vsphere.events;

import com.zaltadex.idc.vsphere.events.service.VSphereEventsPollService;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereEventsManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereEventsManager.class);

	private VSphereServer server;
	private VSphereEventsPollService vsphereEventsPollService;
	/**
	 * Set before the first processing pass, so that pass's check inside run() sees true.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Keeps passes for this manager one at a time; a caller that cannot get the lock skips its
	 * pass.
	 */
	private ReentrantLock processingLock = new ReentrantLock();

    /**
     * @return the vsphereEventsPollService
     */
    public VSphereEventsPollService getVsphereEventsPollService() {
        return vsphereEventsPollService;
    }

    /**
     * @param vsphereEventsPollService the vsphereEventsPollService to set
     */
    public void setVsphereEventsPollService(
            final VSphereEventsPollService vsphereEventsPollService) {
        this.vsphereEventsPollService = vsphereEventsPollService;
    }
    
    /**
     * Start up the service and set the associated {@link VSphereServer}. 
     * 
     * @param server
     * @throws Exception
     */
    public void startup(final VSphereServer server) throws Exception {
        // Check then set is not atomic, so concurrent startups can both get through.
        if (!running.get()) {
            this.server = server;
            vsphereEventsPollService.startup();
            running.set(true);
            // process the latest events for the first run
            processLatestEvents(false, true);
        }
    }

    /**
     * Shut down the service.
     */
    public void shutdown() {
        if (running.get()) {
            vsphereEventsPollService.shutdown();
            running.set(false);
        }
    }
    
    /**
     * Shuts the service down.
     */
    public void destroy() {
        shutdown();
    }

    /**
     * Processes the latest vSphere events, either on a new thread or on the
     * calling thread depending on the async flag. Nothing is processed unless
     * the service is running and the processing lock is free.
     */
    public void processLatestEvents(boolean async, final boolean checkInventoryFirst) {
        // Guards calls made before startup has set the server.
        if (server == null) {
            LOGGER.info("Cannot process latest events as the VSphereServer has not been set");
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                if (running.get()) {
                    try {
                        // Does not wait; if another pass holds the lock, this one is dropped and
                        // not queued.
                        if (processingLock.tryLock()) {
                            final String prefix = "processing latest events for server ";
                            if (LOGGER.isTraceEnabled()) {
                                final String postfix = checkInventoryFirst ? ", checking inventory first" :"";
                                LOGGER.trace(prefix + "({}){}", server.getId(), postfix);
                            }
                            
                            boolean processed = vsphereEventsPollService.processLatestEvents(server, checkInventoryFirst);
                            LOGGER.trace("processed latest events = {}", processed);
                        }
                        else {
                            LOGGER.trace("Can't get lock to process latest events, will try again later");
                        }
                    }
                    finally {
                        // Guarded because the finally also runs when tryLock failed.
                        if (processingLock.isHeldByCurrentThread()) {
                            processingLock.unlock();
                        }
                    }
                }
            }
        };

        if (async) {
            // Starts a fresh thread for each async call, named after the server id.
            new Thread(runnable, "vsphereEventProcessor-" + server.getId()).start();
        }
        else {
            runnable.run();
        }

    }
}
