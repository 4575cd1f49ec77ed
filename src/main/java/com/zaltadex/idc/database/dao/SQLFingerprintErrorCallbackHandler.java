/*
 * Callback type that SQLFingerprintErrorDao.processStoredErrors takes; it exposes initialize, a
 * per-error process method and destroy.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.service.digest.AggregatedQueryFingerprinterError;

public interface SQLFingerprintErrorCallbackHandler {
    void initialize();
    void process(AggregatedQueryFingerprinterError error);
    void destroy();
}
