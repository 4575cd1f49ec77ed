/*
 * Consumer for the thread_instrumentation row that also carries nested event entries read from
 * repeated event elements. Each event supplies its own SQL for the current-events row it maps to,
 * while this class's own SQL touches only thread_instrumentation. A caller enabling thread events
 * therefore runs this consumer's statements and then those of each event it wants on.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consumers")
public class PSConsumerThreadInstrumentationImpl implements PSConsumer, PSThread {

	@XmlAttribute(required = true)
	private String enable;

	/**
	 * Repeated event elements; the list stays empty when none appear.
	 */
	@XmlElement(name = "event")
	private List<PSConsumerThreadEvent> events = new ArrayList<>();

	@Override
	public List<PSConsumerThreadEvent> getEvents() {

		// Callers get a read-only view, so they cannot add or remove events through it.
		return Collections.unmodifiableList(events);
	}

	@Override
	public boolean enable() {

		// Only "true" in any letter case enables the consumer; anything else yields false.
		return Boolean.parseBoolean(enable);
	}

	@Override
	public String getIsInstrumentEnabledSQL() {

		return "SELECT COUNT(*) FROM performance_schema.setup_consumers " +
				"WHERE NAME = 'thread_instrumentation' AND UPPER(ENABLED) = 'YES'";
	}

	@Override
	public String getEnableInstrumentSQL() {

		// The NO filter makes the update change no row when it is already enabled.
		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'YES' " +
				"WHERE NAME = 'thread_instrumentation' AND UPPER(ENABLED) = 'NO'";
	}

	@Override
	public String getDisableInstrumentSQL() {

		return "UPDATE performance_schema.setup_consumers SET ENABLED = 'NO' " +
				"WHERE NAME = 'thread_instrumentation' AND UPPER(ENABLED) = 'YES'";
	}
}
