/*
 * Unmarshals, through JAXB, a consumers element that has an enable attribute and no child
 * elements, and checks that the resulting object reports no events.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class PSConsumerThreadInstrumentationImplTest {

	@Test
	void anElementWithoutEventsHasNoEvents() throws Exception {
		PSConsumerThreadInstrumentationImpl consumer = (PSConsumerThreadInstrumentationImpl) JAXBContext
				.newInstance(PSConsumerThreadInstrumentationImpl.class).createUnmarshaller()
				.unmarshal(new StringReader("<consumers enable=\"true\"/>"));

		// List.of() equals any empty List, so this passes for any empty list but fails on null.
		assertEquals(List.of(), consumer.getEvents());
	}
}
