/*
 * Consumers element of a config, unmarshalled by JAXB into three required child consumers. Getters
 * narrow the interface return types to the concrete classes, so callers holding this type reach
 * thread events without a cast. A bare new instance, as the service returns for an unknown alias,
 * has all three fields null.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consumers")
public class PSConsumersImpl implements PSConsumers {

	@XmlElement(name = "globalInstrumentation", required = true)
	private PSConsumerGlobalInstrumentationImpl globalConsumer;

	@XmlElement(name = "threadInstrumentation", required = true)
	private PSConsumerThreadInstrumentationImpl threadConsumer;

	@XmlElement(name = "statementsDigest", required = true)
	private PSConsumerStatementDigestImpl statementDigestConsumer;

	@Override
	public PSConsumerGlobalInstrumentationImpl getGlobalConsumer() {
		return globalConsumer;
	}

	@Override
	public PSConsumerThreadInstrumentationImpl getThreadConsumer() {
		return threadConsumer;
	}

	@Override
	public PSConsumerStatementDigestImpl getStatementDigestConsumer() {

		return statementDigestConsumer;
	}
}
