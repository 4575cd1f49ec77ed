/*
 * Loads the config template XML from the classpath once, in a static initializer, and answers
 * lookups by config alias against that shared list. Each lookup scans the list in order and takes
 * the first config whose name equals the alias name, ignoring case. When none matches, it returns
 * an empty consumers object or an empty instrument list instead of null.
 */
package com.zaltadex.idc.database.service.psdigester;

import com.zaltadex.idc.database.service.PerformanceSchemaDigesterService;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumers;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumersImpl;
import com.zaltadex.idc.database.service.psdigester.instrument.PSInstrument;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class PerformanceSchemaDigesterServiceImpl implements PerformanceSchemaDigesterService {

	private static final String TEMPLATE_FILE_NAME = "resources/database/MySQL/psConfigTemplate.xml";

	private static List<PSConfig> psConfigList;

	static {

		// The resource is found through this class's class loader, and try-with-resources closes
		// the stream once unmarshalling ends, whether it succeeds or throws.
		try (InputStream is =
				PerformanceSchemaDigesterServiceImpl
						.class.getClassLoader().getResourceAsStream(TEMPLATE_FILE_NAME)) {

			final JAXBContext context = JAXBContext.newInstance(PSConfigs.class);
			final Unmarshaller unmarshaller = context.createUnmarshaller();
			final PSConfigs templates = (PSConfigs) unmarshaller.unmarshal(is);

			psConfigList = templates.getPerformanceSchemaTemplateList();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading or parsing leaves an empty list, so every lookup below
			// finds no match instead of failing on a null list.
			psConfigList = Collections.emptyList();
		}
	}

	@Override
	public List<PSConfig> getAllConfigs() {
		return psConfigList;
	}

	@Override
	public PSConsumers getAllConsumersByConfig(final PerformanceSchemaConfigAlias configAlias) {

		for (PSConfig template : psConfigList) {

			if (template.getName().equalsIgnoreCase(configAlias.name())) {
				return template.getConsumers();
			}
		}
		return new PSConsumersImpl();
	}

	@Override
	public List<PSInstrument> getAllInstrumentsByConfig(final PerformanceSchemaConfigAlias configAlias) {

		List<PSInstrument> instruments = new ArrayList<>();

		for (PSConfig template : psConfigList) {

			if (template.getName().equalsIgnoreCase(configAlias.name())) {
				instruments = template.getInstruments();
				break;
			}
		}
		// The result is read-only whether it is the matched config's instruments or the fresh
		// empty list; an alias named WAIT matches a config named "wait".
		return Collections.unmodifiableList(instruments);
	}
}
