package com.zaltadex.iwc.diagnostics.service;

import com.zaltadex.iwc.diagnostics.StatsInfo;
import com.zaltadex.iwc.diagnostics.SystemInfo;
import com.zaltadex.iwc.diagnostics.TimingInfo;

import java.util.Optional;

/**
 * This interface provides behavior to collect and write diagnostic
 * information to the Health Log.
 *
 */
public interface DiagnosticsService {
    
    /**
     * Writes health diagnostic information (system, time and state (stats)) to the 
     * Health Log.
     */
    void writeDiagnosticLog();

    /**
     * Writes system diagnostic information to the 
     * Health Log.
     * 
     * @param si the system diagnostic information
     */
    void writeDiagnosticSystemInfoLog(Optional<SystemInfo> si);
    
    /**
     * Writes time diagnostic information to the 
     * Health Log.
     * 
     * @param ti the timing diagnostic information
     */
    void writeDiagnosticTimingInfoLog(Optional<TimingInfo> ti);
    
    /**
     * Writes state diagnostic information to the 
     * Health Log.
     * 
     * @param si the statistics (state) diagnostic information
     */
    void writeDiagnosticStatsInfoToLog(Optional<StatsInfo> si);
    
    /**
     * Retrieves the system diagnostic information.
     * 
     * @return the System diagnostic information
     */
    SystemInfo getSystemInfo();

    /**
     * Retrieves the timing diagnostic information.
     * 
     * @return the timing diagnostic information
     */
    TimingInfo getTimingInfo();

    /**
     * Retrieves the stats diagnostic information.
     * 
     * @return the stats diagnostic information
     */
    StatsInfo getStatsInfo();
    
}
