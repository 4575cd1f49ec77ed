/*
 * Read-only Performance Schema setup lookups: every PSConfig, and for one
 * PerformanceSchemaConfigAlias its consumers and instruments.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.database.service.psdigester.PSConfig;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumers;
import com.zaltadex.idc.database.service.psdigester.instrument.PSInstrument;

import java.util.List;

public interface PerformanceSchemaDigesterService {

	List<PSConfig> getAllConfigs();

	/**
	 * Consumers come back as one PSConsumers object, instruments as a list.
	 */
	PSConsumers getAllConsumersByConfig(PerformanceSchemaConfigAlias configType);

	List<PSInstrument> getAllInstrumentsByConfig(PerformanceSchemaConfigAlias configType);
}
