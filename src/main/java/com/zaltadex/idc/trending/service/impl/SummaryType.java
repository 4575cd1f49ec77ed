package com.zaltadex.idc.trending.service.impl;

/**
 * Kinds of summarization, each with the period code stored in the PERIOD column of the summary
 * tables ('T' ten minutes, 'H' hour, 'D' day) and the length of one summarized interval.
 */
public enum SummaryType {
    /**
     * Several constants share a period code, so code that maps back from a period cannot tell them
     * apart.
     */
    TEN_MINUTE_CONSW('T'),
    TEN_MINUTE_METRICS('T'),
    TEN_MINUTE_DEADLOCK('T'),
    TEN_MINUTE_WAIT_TIME('T'),
    HOUR('H'),
    HOUR_DEADLOCK('H'),
    HOUR_DIMENSION('H'),
    DAY('D');

    private static final long TEN_MINUTES_MILLIS = 600000L;
    private static final long HOUR_MILLIS = 3600000L;
    private static final long DAY_MILLIS = 86400000L;

    private final char period;

    SummaryType(char period) {
        this.period = period;
    }

    public char getPeriod() {
        return period;
    }

    /**
     * Length of one interval of this summary type, e.g. 600000 for the ten-minute types.
     */
    public long getTimeInMillis() {
        // Switches on the period code, so types sharing a code share a length. Any code other than
        // 'T' or 'H' counts as a day.
        switch (period) {
        case 'T':
            return TEN_MINUTES_MILLIS;
        case 'H':
            return HOUR_MILLIS;
        default:
            return DAY_MILLIS;
        }
    }
}
