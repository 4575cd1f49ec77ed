package com.zaltadex.idc.database.service;

import javax.jms.MessageListener;

/**
 * Service that performs plan polls for a monitored database.
 */
public interface PlanPollService extends Service, MessageListener
{
    /**
     * Names of plan poll parameters.
     */
    public static final String PLANPOLL_ENABLED = "PLANPOLL_ENABLED";
    public static final String PLANPOLL_TOP_LIMIT = "PLANPOLL_TOP_LIMIT";
    public static final String PLANPOLL_FETCH_SIZE = "PLANPOLL_FETCH_SIZE";
    public static final String PLANPOLL_BATCH_SIZE = "PLANPOLL_BATCH_SIZE";
    public static final String PLANPOLL_INTERVAL_MILLIS = "PLANPOLL_INTERVAL_MILLIS";

    /**
     * Performs a plan poll.
     * @throws Exception
     */
    long doPP() throws Exception;

    /**
     * Interval between plan polls, in milliseconds.
     */
    int getPlanPollIntervalMillis();

    /**
     * @return whether the monitored database supports execution plan poll
     */
    boolean isPlanPollSupported();
}
