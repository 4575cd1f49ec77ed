/*
 * Groups the three consumers a config carries: global, thread and statement digest.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

public interface PSConsumers {

	PSConsumer getGlobalConsumer();

	PSConsumer getThreadConsumer();

	PSConsumer getStatementDigestConsumer();
}
