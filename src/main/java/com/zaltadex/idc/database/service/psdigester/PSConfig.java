/*
 * Holds one named configuration that JAXB reads from XML. It has a required name attribute, an
 * optional wrapped list of instrument elements and a required consumers element. The digester
 * service matches the name against a config alias to hand out the consumers or instruments.
 */
package com.zaltadex.idc.database.service.psdigester;

import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumersImpl;
import com.zaltadex.idc.database.service.psdigester.instrument.PSInstrument;
import com.zaltadex.idc.database.service.psdigester.instrument.PSInstrumentImpl;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "performanceSchemaConfig")
public class PSConfig {

	@XmlAttribute(required = true)
	private String name;

	@XmlElementWrapper(name = "instruments")
	@XmlElement(name = "instrument", type = PSInstrumentImpl.class)
	private List<PSInstrumentImpl> instruments;

	@XmlElement(name = "consumers", required = true)
	private PSConsumersImpl consumers;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the consumers
	 */
	public PSConsumersImpl getConsumers() {
		return consumers;
	}

	/**
	 * @return the instruments
	 */
	public List<PSInstrument> getInstruments() {
		// Returns a read-only view typed as the interface, so callers can read entries but cannot
		// add or remove them; unmodifiableList accepts a list of a subtype, so no copy is needed
		// to widen PSInstrumentImpl to PSInstrument.
		return Collections.unmodifiableList(instruments);
	}

}
