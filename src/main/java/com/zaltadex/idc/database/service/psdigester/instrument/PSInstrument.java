package com.zaltadex.idc.database.service.psdigester.instrument;

/**
 * A single element within performance schema instruments that will need to be enabled if they are not already
 */
public interface PSInstrument {

    /**
     * Returns the text used to describe the setting
     */
    String getName();

    /**
     * Get the setting to determine if an instrument matching the pattern is enabled
     */
    String getIsInstrumentEnabledSQL();

    /**
     * Get the statement to be used to enable an instrument matching the pattern
     */
    String getEnableInstrumentSQL();

    /**
     * Get statement to disable an instrument matching the pattern.
     */
    String getDisableInstrumentSQL();

    /**
     * Reflects if the item must be enabled
     */
    boolean enable();

}
