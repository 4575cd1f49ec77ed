/*
 * On repository readiness, notifies each injected listener in list order and then initializes the
 * information service. Both the listener list and the service must be set through the setters
 * beforehand.
 */
package com.telletix.dpa.swis;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.telletix.informationservice.InformationService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedSwisInitializer implements RepositoryReadyListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelayedSwisInitializer.class);

    private InformationService informationService;
    private List<RepositoryReadyListener> repositoryReadyListeners;

    @Override
    public void onRepositoryReady() {
        try {
            LOGGER.info("Initiating delayed start of the TelleTix Information Service");
            for (RepositoryReadyListener repositoryReadyListener : repositoryReadyListeners) {
                repositoryReadyListener.onRepositoryReady();
            }
            LOGGER.info("Initializing the TelleTix Information Service (SWIS)");
            informationService.doInitialize();
        } catch (Exception ex) {
            LOGGER.error("Delayed SWIS initialization failed", ex);
        }
    }

    public void setInformationService(InformationService informationService) {
        this.informationService = informationService;
    }

    public void setRepositoryReadyListeners(List<RepositoryReadyListener> repositoryReadyListeners) {
        this.repositoryReadyListeners = repositoryReadyListeners;
    }
}
