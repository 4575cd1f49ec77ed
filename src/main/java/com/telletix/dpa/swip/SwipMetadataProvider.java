package com.telletix.dpa.swip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Gets additional SWIP metadata from the vendor's service, like, whether the user in a given geolocation can be opted in automatically or not.
 */
public class SwipMetadataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwipMetadataProvider.class);
    private final SwipInfoServer SWIP_INFO_SERVER;
    private CompletableFuture<SwipAutoOptInPolicy> autoOptInPolicy;

    private RestTemplate restTemplate;

    public SwipMetadataProvider() {
        this(SwipInfoServer.PRODUCTION);
    }

    public SwipMetadataProvider(SwipInfoServer swipInfoServer) {
        SWIP_INFO_SERVER = swipInfoServer;
    }

    /**
     * This method shall be called before {@link #getAutoOptInPolicyForGeolocation()} is first called. It kicks off a background thread
     * determining whether the user is automatically allowed/disallowed to opt in. In case the first call to
     * {@link #getAutoOptInPolicyForGeolocation()} happens before the background thread finishes its execution, the method will wait only up to
     * 100 milliseconds before returning {@link SwipAutoOptInPolicy#UNKNOWN}.
     */
    public synchronized void initializeOnBackground() {
        // Only the first call starts the fetch; later calls do nothing. Synchronization stops two
        // threads from each creating a future.
        if (autoOptInPolicy == null) {
            autoOptInPolicy = new CompletableFuture<>();
            Thread thread = new Thread(SwipMetadataProvider.class.getSimpleName() + "-init") {
                @Override
                public void run() {
                    SwipAutoOptInPolicy swipAutoOptInPolicy;
                    try {
                        // A null AllowOIP value fails on unboxing, and a null response fails on
                        // get. Both fall into the catch and yield UNKNOWN.
                        swipAutoOptInPolicy = fetchSwipInfo().allowSwip ? SwipAutoOptInPolicy.ALLOWED : SwipAutoOptInPolicy.NOT_ALLOWED;
                    } catch (Exception e) {
                        swipAutoOptInPolicy = SwipAutoOptInPolicy.UNKNOWN;
                        String errorMessage = "Failed to determine whether SWIP auto opt-in is allowed.";
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(errorMessage, e);
                        } else {
                            LOGGER.info("{} Cause is: {}", errorMessage, e.toString());
                        }
                    }
                    // The future is always completed, with UNKNOWN on failure, so waiters are
                    // never left pending on errors.
                    autoOptInPolicy.complete(swipAutoOptInPolicy);
                    LOGGER.info("SWIP auto opt-in policy is set to [{}].", swipAutoOptInPolicy);
                }
            };
            // As a daemon thread, a slow HTTP call does not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Checks if the SWIP auto opt-in is allowed or not. Blocks up to 100 milliseconds if {@link #initializeOnBackground()} is being called first
     * time and the backing thread is slow to initialize.
     */
    public SwipAutoOptInPolicy getAutoOptInPolicyForGeolocation() {
        // This reads the field without synchronization. The future it sees was assigned before the
        // thread started.
        if (autoOptInPolicy == null) {
            throw new IllegalStateException("This instance of " + getClass().getSimpleName() + " has not been initialized.");
        }
        try {
            // After completion this returns at once. Before completion each caller waits at most
            // 100 ms and gets UNKNOWN, with no caching, so a later call may see the real value.
            return autoOptInPolicy.get(100, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("Timed out while trying to determine whether SWIP auto opt-in is allowed. {}", e.toString());
            return SwipAutoOptInPolicy.UNKNOWN;
        } catch (InterruptedException | CancellationException | ExecutionException e) {
            LOGGER.warn("Unexpectedly failed to determine whether SWIP auto opt-in is allowed.", e);
            return SwipAutoOptInPolicy.UNKNOWN;
        }
    }

    /**
     * Checks if SWIP server is reachable or not. Blocks up to 100 milliseconds if {@link #initializeOnBackground()} is being called first time and
     * the backing thread is slow to initialize.
     * 
     * @return {@code true} if SWIP server is reachable or {@code false} in case it is not
     */
    public boolean isSwipServerReachable() {
        // Reachability is inferred from the policy. NOT_ALLOWED still counts as reachable, and
        // only a failed or slow fetch gives false.
        return getAutoOptInPolicyForGeolocation() != SwipAutoOptInPolicy.UNKNOWN;
    }

    @VisibleForTesting
    SwipInfoResponse fetchSwipInfo() {
        Map<String, String> postRequestParams = new HashMap<>();
        postRequestParams.put("query-source", "swip");
        LOGGER.trace("Querying Example Corp server at [{}] with POST data [{}] for SWIP info.", SWIP_INFO_SERVER.getUrl(), postRequestParams);
        @SuppressWarnings("unchecked")
        Map<String, Object> response = restTemplate.postForObject(SWIP_INFO_SERVER.getUrl(), postRequestParams, Map.class);
        LOGGER.trace("Response of the server is: {}", response);
        // The casts assume JSON types. A Status value that is not an Integer or a non-list
        // ErrorMessages throws ClassCastException, which the caller maps to UNKNOWN.
        return new SwipInfoResponse((Boolean) response.get("AllowOIP"), (Integer) response.get("Status"),
                (List<?>) response.get("ErrorMessages"));
    }

    public enum SwipAutoOptInPolicy {
        /**
         * UNKNOWN denies auto opt-in just like NOT_ALLOWED; only isSwipServerReachable tells the
         * two apart.
         */
        ALLOWED(true), NOT_ALLOWED(false), UNKNOWN(false);
        private final boolean autoOptIntAllowed;

        SwipAutoOptInPolicy(boolean autoOptIntAllowed) {
            this.autoOptIntAllowed = autoOptIntAllowed;
        }

        public boolean isAutoOptInAllowed() {
            return autoOptIntAllowed;
        }
    }

    public enum SwipInfoServer {
        PRODUCTION("https://api.vendor.example/v1/downloads/bootstrapper/oipinfo"),
        QA("https://qa-api.vendor.example/v1/downloads/bootstrapper/oipinfo");

        private final String url;

        SwipInfoServer(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A helper class holding the parsed response from SWIP server. The class visibility is package private to allow direct
     * instantiation of such object from unit tests.
     */
    @VisibleForTesting
    static class SwipInfoResponse {
        final Boolean allowSwip;
        final Integer status;
        final List<?> errorMessages;

        public SwipInfoResponse(Boolean allowSwip, Integer status, List<?> errorMessages) {
            this.allowSwip = allowSwip;
            this.status = status;
            this.errorMessages = errorMessages;
        }
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
}
