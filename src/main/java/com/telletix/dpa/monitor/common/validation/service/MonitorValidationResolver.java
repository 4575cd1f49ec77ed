/*
 * Contract that validates a monitoring connection and reports the outcome as a wizard-domain
 * UserValidationResult.
 */
package com.telletix.dpa.monitor.common.validation.service;

import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

public interface MonitorValidationResolver {

    UserValidationResult validate(ConnectionProperties connectionProperties);
}
