/*
 * Stand-in for the maker's usage-telemetry client class of the same name (no registry serves it):
 * the telemetry settings. Times are in seconds.
 */
package com.telletix.swip;

import java.security.cert.PKIXParameters;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class SwipConfiguration {

    private String swipFolder;
    private String uploadServer;
    private String downloadServer;
    private volatile String userEmail;
    private volatile String userGuid;
    private String customerId;
    private volatile boolean optIn;
    private boolean evaluation;
    private boolean production;
    private boolean configDownloadForced;
    private String requestUserAgent;
    private List<Module> modules = Collections.emptyList();
    private Supplier<Connection> databaseConnectionSupplier;
    private SwipDataPreprocessor swipPreprocessor;
    private Supplier<PKIXParameters> pkixParametersSupplier;
    private int collectionInterval;
    private int collectionInitialDelay;
    private int uploadRetryInterval;
    private int uploadRetryInitialDelay;
    private int failuresToThrottleCollection;
    private int failuresToStopCollection;
    private int throttledCollectionIntervalMultiplication;

    private SwipConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSwipFolder() {
        return swipFolder;
    }

    public String getUploadServer() {
        return uploadServer;
    }

    public String getDownloadServer() {
        return downloadServer;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public boolean isOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public boolean isConfigDownloadForced() {
        return configDownloadForced;
    }

    public List<Module> getModules() {
        return modules;
    }

    public int getCollectionInterval() {
        return collectionInterval;
    }

    public int getCollectionInitialDelay() {
        return collectionInitialDelay;
    }

    public int getUploadRetryInterval() {
        return uploadRetryInterval;
    }

    public int getUploadRetryInitialDelay() {
        return uploadRetryInitialDelay;
    }

    public static final class Builder {

        private final SwipConfiguration configuration = new SwipConfiguration();

        private Builder() {
        }

        public Builder withSwipFolder(String swipFolder) {
            configuration.swipFolder = swipFolder;
            return this;
        }

        public Builder withUploadServer(String uploadServer) {
            configuration.uploadServer = uploadServer;
            return this;
        }

        public Builder withDownloadServer(String downloadServer) {
            configuration.downloadServer = downloadServer;
            return this;
        }

        public Builder withUserEmail(String userEmail) {
            configuration.userEmail = userEmail;
            return this;
        }

        public Builder withUserGuid(String userGuid) {
            configuration.userGuid = userGuid;
            return this;
        }

        public Builder withCustomerId(String customerId) {
            configuration.customerId = customerId;
            return this;
        }

        public Builder withOptIn(boolean optIn) {
            configuration.optIn = optIn;
            return this;
        }

        public Builder withEvaluation(boolean evaluation) {
            configuration.evaluation = evaluation;
            return this;
        }

        public Builder withProduction(boolean production) {
            configuration.production = production;
            return this;
        }

        public Builder withConfigDownloadForced(boolean configDownloadForced) {
            configuration.configDownloadForced = configDownloadForced;
            return this;
        }

        public Builder withRequestUserAgent(String requestUserAgent) {
            configuration.requestUserAgent = requestUserAgent;
            return this;
        }

        public Builder withModules(List<Module> modules) {
            configuration.modules = Collections.unmodifiableList(new ArrayList<>(modules));
            return this;
        }

        public Builder withDatabaseConnectionSupplier(Supplier<Connection> databaseConnectionSupplier) {
            configuration.databaseConnectionSupplier = databaseConnectionSupplier;
            return this;
        }

        public Builder withSwipPreprocessor(SwipDataPreprocessor swipPreprocessor) {
            configuration.swipPreprocessor = swipPreprocessor;
            return this;
        }

        public Builder withPkixParametersSupplier(Supplier<PKIXParameters> pkixParametersSupplier) {
            configuration.pkixParametersSupplier = pkixParametersSupplier;
            return this;
        }

        public Builder withCollectionInterval(int seconds) {
            configuration.collectionInterval = seconds;
            return this;
        }

        public Builder withCollectionInitialDelay(int seconds) {
            configuration.collectionInitialDelay = seconds;
            return this;
        }

        public Builder withUploadRetryInterval(int seconds) {
            configuration.uploadRetryInterval = seconds;
            return this;
        }

        public Builder withUploadRetryInitialDelay(int seconds) {
            configuration.uploadRetryInitialDelay = seconds;
            return this;
        }

        public Builder withFailuresToThrottleCollection(int failures) {
            configuration.failuresToThrottleCollection = failures;
            return this;
        }

        public Builder withFailuresToStopCollection(int failures) {
            configuration.failuresToStopCollection = failures;
            return this;
        }

        public Builder withThrottledCollectionIntervalMultiplication(int factor) {
            configuration.throttledCollectionIntervalMultiplication = factor;
            return this;
        }

        public SwipConfiguration build() {
            if (configuration.swipFolder == null) {
                throw new IllegalStateException("The SWIP folder is required.");
            }
            return configuration;
        }
    }
}
