/*
 * Saves a list of aggregated fingerprint errors and returns an int. It also hands stored errors to
 * a callback handler for processing.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.service.digest.AggregatedQueryFingerprinterError;

import java.util.List;

public interface SQLFingerprintErrorDao {
    int save(List<AggregatedQueryFingerprinterError> fingerprintErrors);

    void processStoredErrors(SQLFingerprintErrorCallbackHandler callbackHandler);
}
