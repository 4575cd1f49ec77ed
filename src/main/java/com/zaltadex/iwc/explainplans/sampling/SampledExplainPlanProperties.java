/*
 * Explain-plan properties for sampled plans: the constructor passes everything to
 * ExplainPlanProperties, which may throw ExplainPlanException, and isLivePlan always reports
 * false.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;

/**
 * ExplainPlanProperties implementation for sampled plans, which are never live plans.
 */
public class SampledExplainPlanProperties extends ExplainPlanProperties
{
    public SampledExplainPlanProperties(MonitoredDatabase database, String sqlText, String executeSQLText, 
                                        boolean createIndexCandidates) throws ExplainPlanException
    {
        super(database, sqlText, executeSQLText, createIndexCandidates);
    }

    @Override
    public boolean isLivePlan()
    {
        return false;
    }
}
