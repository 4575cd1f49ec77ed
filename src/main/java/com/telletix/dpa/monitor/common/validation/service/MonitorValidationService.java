/*
 * Contract that validates a monitoring connection and returns a MonitorValidationResult with
 * status, missing requirements and any credentials failure.
 */
package com.telletix.dpa.monitor.common.validation.service;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.monitor.common.validation.domain.MonitorValidationResult;

public interface MonitorValidationService {

    MonitorValidationResult validate(ConnectionProperties connectionProperties);
}
