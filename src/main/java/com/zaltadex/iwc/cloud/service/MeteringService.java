/*
 * Declares the operation that sends pending usage metering data, failing with
 * UsageMeteringException.
 */
package com.zaltadex.iwc.cloud.service;

import com.zaltadex.iwc.cloud.exception.UsageMeteringException;

public interface MeteringService {

    void sendMeteringData() throws UsageMeteringException;

}
