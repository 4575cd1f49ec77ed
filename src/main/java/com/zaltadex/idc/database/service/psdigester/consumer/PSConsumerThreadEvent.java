/*
 * Event entry under thread instrumentation, read from XML with a name and a current attribute. The
 * name picks a setup_consumers row: "statement" maps to events_statements_current and "wait" to
 * events_waits_current, ignoring case. Each SQL getter fills that row name into a MessageFormat
 * pattern. When the name maps to neither, the getter logs a warning and returns null, so callers
 * must handle a null statement.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import java.text.MessageFormat;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "threadInstrumentation")
public class PSConsumerThreadEvent implements PSEvent {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@XmlAttribute(required = true)
	private String name;

	@XmlAttribute(required = true)
	private String current;

	/**
	 * @return the current
	 */
	public String getCurrent() {
		return current;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean enableCurrent() {

		// Only "true" in any letter case turns the current consumer on; any other or absent value
		// gives false.
		return Boolean.parseBoolean(current);
	}

	@Override
	public String getEnableCurrentSQL() {

		// In a MessageFormat pattern a doubled single quote becomes one literal quote, so for name
		// "wait" this yields WHERE NAME = 'events_waits_current' AND UPPER(ENABLED) = 'NO'.
		String SGL = "UPDATE performance_schema.setup_consumers " +
				"SET ENABLED = ''YES'' " +
				"WHERE NAME = ''{0}'' " +
				"AND UPPER(ENABLED) = ''NO''";

		String tableEntry = getTableEntryName();

		if (tableEntry != null) {
			return MessageFormat.format(SGL, tableEntry);
		}

		return null;
	}

	@Override
	public String getDisableCurrentSQL() {

		String SQL = "UPDATE performance_schema.setup_consumers " +
				"SET ENABLED = ''NO'' " +
				"WHERE NAME = ''{0}'' " +
				"AND UPPER(ENABLED) = ''YES''";

		String tableEntry = getTableEntryName();

		if (tableEntry != null) {
			return MessageFormat.format(SQL, tableEntry);
		}

		return null;
	}

	@Override
	public String getIsCurrentEnabledSQL() {

		String SQL = "SELECT COUNT(*) FROM performance_schema.setup_consumers " +
				"WHERE NAME = ''{0}'' " +
				"AND UPPER(ENABLED) = ''YES''";

		String tableEntry = getTableEntryName();

		if (tableEntry != null) {
			return MessageFormat.format(SQL, tableEntry);
		}

		return null;
	}

	/**
	 * Every SQL getter calls this once, so an unmatched name logs one warning per call.
	 */
	private String getTableEntryName() {

		if ("statement".equalsIgnoreCase(name)) {

			return "events_statements_current";

		} else if ("wait".equalsIgnoreCase(name)) {

			return "events_waits_current";

		} else {

			logger.warn("The Performance Schema Event name could not be matched to a performance_schema.setup_consumers table entry.");
			return null;
		}
	}
}
