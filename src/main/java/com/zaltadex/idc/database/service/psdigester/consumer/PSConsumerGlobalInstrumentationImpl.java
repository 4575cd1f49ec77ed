/*
 * Consumer for the global_instrumentation row of performance_schema.setup_consumers, with its
 * enable flag taken from an XML attribute.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consumers")
public class PSConsumerGlobalInstrumentationImpl implements PSConsumer {

	@XmlAttribute(required = true)
	private String enable;

	@Override
	public boolean enable() {

		// parseBoolean is true only for "true" in any letter case; a missing or other value such
		// as "yes" gives false.
		return Boolean.parseBoolean(enable);
	}

	@Override
	public String getIsInstrumentEnabledSQL() {

		// A non-zero count means the row reads YES in any letter case.
		return "SELECT COUNT(*) FROM performance_schema.setup_consumers " +
				"WHERE NAME = 'global_instrumentation' AND UPPER(ENABLED) = 'YES'";
	}

	@Override
	public String getEnableInstrumentSQL() {

		// The NO filter makes the update change no row when the consumer is already on, so it can
		// be run repeatedly.
		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'YES' " +
				"WHERE NAME = 'global_instrumentation' AND UPPER(ENABLED) = 'NO'";
	}

	@Override
	public String getDisableInstrumentSQL() {

		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'NO' " +
				"WHERE NAME = 'global_instrumentation' AND UPPER(ENABLED) = 'YES'";
	}

}
