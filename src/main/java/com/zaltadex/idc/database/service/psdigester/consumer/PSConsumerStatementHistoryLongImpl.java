/*
 * Consumer for the events_statements_history_long row of performance_schema.setup_consumers, built
 * in code from a boolean rather than read from XML.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

public class PSConsumerStatementHistoryLongImpl implements PSConsumer {

	private final String enable;

	public PSConsumerStatementHistoryLongImpl(final boolean enable) {

		// The flag is kept as a string like the XML-bound consumers; new
		// PSConsumerStatementHistoryLongImpl(true) stores "true" and enable() then returns true,
		// false round-trips the same way.
		this.enable = String.valueOf(enable);
	}

	@Override
	public boolean enable() {

		return Boolean.parseBoolean(enable);
	}

	@Override
	public String getIsInstrumentEnabledSQL() {

		// A non-zero count means the row's ENABLED value is YES in any letter case.
		return "SELECT COUNT(*) FROM performance_schema.setup_consumers " +
				"WHERE NAME = 'events_statements_history_long' AND UPPER(ENABLED) = 'YES'";
	}

	@Override
	public String getEnableInstrumentSQL() {

		// The NO filter means rerunning the update on an enabled row changes nothing.
		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'YES' " +
				"WHERE NAME = 'events_statements_history_long' AND UPPER(ENABLED) = 'NO'";
	}

	@Override
	public String getDisableInstrumentSQL() {

		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'NO' " +
				"WHERE NAME = 'events_statements_history_long' AND UPPER(ENABLED) = 'YES'";
	}
}
