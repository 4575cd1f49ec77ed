/*
 * Contract for one consumer: an enable flag plus SQL to check, enable and disable it.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

public interface PSConsumer {

	boolean enable();

	String getIsInstrumentEnabledSQL();

	String getEnableInstrumentSQL();

	String getDisableInstrumentSQL();
}
