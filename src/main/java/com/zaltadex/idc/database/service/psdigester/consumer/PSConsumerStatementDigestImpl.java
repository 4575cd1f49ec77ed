/*
 * Consumer for the statements_digest row of performance_schema.setup_consumers, enabled or not by
 * an XML attribute.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consumers")
public class PSConsumerStatementDigestImpl implements PSConsumer {

	@XmlAttribute(required = true)
	private String enable;

	@Override
	public boolean enable() {

		// Only "true" in any letter case yields true; "1", "yes" or an absent attribute yield
		// false.
		return Boolean.parseBoolean(enable);
	}

	@Override
	public String getIsInstrumentEnabledSQL() {

		// Upper-casing ENABLED makes a stored "yes" or "Yes" count as enabled.
		return "SELECT COUNT(*) FROM performance_schema.setup_consumers " +
				"WHERE NAME = 'statements_digest' AND UPPER(ENABLED) = 'YES'";
	}

	@Override
	public String getEnableInstrumentSQL() {

		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'YES' " +
				"WHERE NAME = 'statements_digest' AND UPPER(ENABLED) = 'NO'";
	}

	@Override
	public String getDisableInstrumentSQL() {

		// Filtering on YES leaves an already disabled row untouched, so a repeated call changes
		// nothing.
		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'NO' " +
				"WHERE NAME = 'statements_digest' AND UPPER(ENABLED) = 'YES'";
	}
}
