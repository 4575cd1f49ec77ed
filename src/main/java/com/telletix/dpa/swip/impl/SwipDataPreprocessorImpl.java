package com.telletix.dpa.swip.impl;

import com.telletix.swip.SwipDataPreprocessor;
import com.telletix.swip.SwipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SwipDataPreprocessor} using helper classes to do the pre-processing of SWIP data in each particular category.
 *
 */
public class SwipDataPreprocessorImpl implements SwipDataPreprocessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwipDataPreprocessorImpl.class);

    private SwipProductInfoCollector swipProductInfoCollector;
    private SwipDatabaseInfoCollector swipDatabaseInfoCollector;
    private SwipCounterCollector swipCounterCollector;
    private boolean postgreSqlLoggingEnabled;

    /**
     * Private so that instances can only come from Builder, whose build() checks that every
     * required collector was set.
     */
    private SwipDataPreprocessorImpl() {
        // can be instantiated only from Builder
    }

    /**
     * Pre-populates SWIP data currently stored in DPA database.
     *
     * @throws SwipException On any critical error.
     */
    @Override
    public void prepopulateSwipData() throws SwipException {
        // collect product info
        try {
            // Each stage catches its own failure, so one failing collector does not stop the
            // others and this method never actually throws SwipException.
            swipProductInfoCollector.collectData();
        } catch (Exception e) {
            LOGGER.error("SWIP pre-processing of product info failed.", e);
        }

        // collect database info data
        try {
            swipDatabaseInfoCollector.collectData();
        } catch (Exception e) {
            LOGGER.error("SWIP pre-processing of database info failed.", e);
        }

        // collect counter data
        try {
            swipCounterCollector.collectData(postgreSqlLoggingEnabled);
        } catch (Exception e) {
            LOGGER.error("SWIP pre-processing of counters failed.", e);
        }
    }

    /**
     * Builder class for creation of {@link SwipDataPreprocessor}.
     *
     */
    public static class Builder {

        /**
         * Fields are set directly on the instance; build() then hands it over and nulls this
         * reference, so the builder can be used only once.
         */
        private SwipDataPreprocessorImpl instance = new SwipDataPreprocessorImpl();

        /**
         * Sets a {@link SwipProductInfoCollector} class to SWIP data preprocessor.
         *
         * @param swipProductInfoCollector Instance of product info collector.
         * @return This builder to support fluent api pattern.
         */
        public Builder setSwipProductInfoCollector(SwipProductInfoCollector swipProductInfoCollector) {
            instance.swipProductInfoCollector = swipProductInfoCollector;
            return this;
        }

        /**
         * Sets a {@link SwipDatabaseInfoCollector} class to SWIP data preprocessor.
         *
         * @param swipDatabaseInfoCollector Instance of database info collector.
         * @return This builder to support fluent api pattern.
         */
        public Builder setSwipDatabaseInfoCollector(SwipDatabaseInfoCollector swipDatabaseInfoCollector) {
            instance.swipDatabaseInfoCollector = swipDatabaseInfoCollector;
            return this;
        }

        /**
         * Sets a {@link SwipCounterCollector} class to SWIP data preprocessor.
         *
         * @param swipCounterCollector Instance of SWIP counter collector.
         * @return This builder to support fluent api pattern.
         */
        public Builder setSwipCounterCollector(SwipCounterCollector swipCounterCollector) {
            instance.swipCounterCollector = swipCounterCollector;
            return this;
        }

        /**
         * Set whether DPA currently has PostgreSQL text matching statistics logging enabled, so that the preprocessor can collect such statistics.
         *
         * @param postgreSqlLoggingEnabled Whether DPA currently has PostgreSQL text matching statistics logging enabled.
         * @return This builder to support fluent api pattern.
         */
        public Builder setPostgreSqlLoggingEnabled(boolean postgreSqlLoggingEnabled) {
            // Optional; it defaults to false, so PostgreSQL matching statistics are skipped unless
            // this is set.
            this.instance.postgreSqlLoggingEnabled = postgreSqlLoggingEnabled;
            return this;
        }

        /**
         * Builds the SWIP pre-processor instance. The instance of builder class must be discarded after this method call.
         *
         * @return SWIP data pre-processor instance.
         */
        public SwipDataPreprocessor build() {
            // Checked first, since the field checks below would otherwise throw
            // NullPointerException on a second call.
            if (this.instance == null) {
                throw new IllegalStateException("build() already invoked");
            }
            if (this.instance.swipProductInfoCollector == null) {
                throw new IllegalStateException("SWIP Product Info Collector was not set");
            }
            if (this.instance.swipDatabaseInfoCollector == null) {
                throw new IllegalStateException("SWIP Database Info Collector was not set");
            }
            if (this.instance.swipCounterCollector == null) {
                throw new IllegalStateException("SWIP Counter Collector was not set");
            }

            SwipDataPreprocessorImpl instance = this.instance;
            // Clearing the reference stops later setters from changing the returned instance; they
            // throw NullPointerException instead.
            this.instance = null;
            return instance;
        }

    }
}
