package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.idc.database.domain.Deadlock;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Map;

/**
 * Interface for consumption of parsed deadlocks and affected {@link Parameter database parameters}.
 * 
 */
public interface DeadlockConsumer
{

    /**
     * Receives parsed deadlock to be consumed together with the values of affected Database settings.
     * 
     * @param deadlock
     *            the deadlock that was detected to be consumed.
     * @param condprms
     *            affected {@link Parameter database parameters} - map of parameter key to {@link ParameterValue
     *            parameter value}. A null value means the parameter is to be removed.
     */
    void consumeDeadlockAndAdjustDatabaseParameters(Deadlock deadlock, Map<Parameter, ParameterValue> condprms);

    /**
     * Adjust the provided {@link Parameter database parameters} - intended to be used by sub-classes to adjust
     * parameters independently of {@link #consumeDeadlockAndAdjustDatabaseParameters(Deadlock, Map)} method.
     * 
     * @param condprms
     *            affected {@link Parameter database parameters} - map of parameter key to {@link ParameterValue
     *            parameter value}. A null value means the parameter is to be removed.
     */
    void adjustDatabaseParameters(Map<Parameter, ParameterValue> condprms);
}
