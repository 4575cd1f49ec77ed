package com.zaltadex.idc.iostats.service;

/**
 * Rolls collected IO data up into hourly and daily summaries.
 */
public interface IOSummarizerService {

    void rollupHour();

    void rollupDay();
}
