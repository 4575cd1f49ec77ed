/*
 * Contract for a named event: a current flag plus SQL to check, enable or disable it.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

public interface PSEvent {

	String getName();

	boolean enableCurrent();

	String getIsCurrentEnabledSQL();

	String getEnableCurrentSQL();

	String getDisableCurrentSQL();
}
