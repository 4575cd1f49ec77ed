/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the listeners a product registers for licence synchronization.
 */
package com.telletix.licensing.gen3.api;

public final class LicenseListeners {

    private final ILicenseSyncAvailableListener syncAvailableListener;
    private final ILicenseSyncCompletedListener syncCompletedListener;
    private final ILicenseSyncFailedListener syncFailedListener;

    private LicenseListeners(Builder builder) {
        this.syncAvailableListener = builder.syncAvailableListener;
        this.syncCompletedListener = builder.syncCompletedListener;
        this.syncFailedListener = builder.syncFailedListener;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public ILicenseSyncAvailableListener getSyncAvailableListener() {
        return syncAvailableListener;
    }

    public ILicenseSyncCompletedListener getSyncCompletedListener() {
        return syncCompletedListener;
    }

    public ILicenseSyncFailedListener getSyncFailedListener() {
        return syncFailedListener;
    }

    public static final class Builder {

        private ILicenseSyncAvailableListener syncAvailableListener;
        private ILicenseSyncCompletedListener syncCompletedListener;
        private ILicenseSyncFailedListener syncFailedListener;

        private Builder() {
        }

        public Builder setLicenseSyncAvailableListener(ILicenseSyncAvailableListener listener) {
            this.syncAvailableListener = listener;
            return this;
        }

        public Builder setLicenseSyncCompletedListener(ILicenseSyncCompletedListener listener) {
            this.syncCompletedListener = listener;
            return this;
        }

        public Builder setSyncFailedListener(ILicenseSyncFailedListener listener) {
            this.syncFailedListener = listener;
            return this;
        }

        public LicenseListeners build() {
            return new LicenseListeners(this);
        }
    }
}
