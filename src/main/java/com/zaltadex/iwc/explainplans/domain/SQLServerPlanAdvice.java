/*
 * Immutable holder for one piece of plan advice: its text, its type and, when known, the plan hash
 * and id it belongs to.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

public class SQLServerPlanAdvice implements PlanAdvice
{
    private long planHashValue;
    private int id;
    private AdviceType adviceType;
    private String advice;
    
    /**
     * Used by the XML advice factory. The plan hash and id stay at 0 here.
     */
    public SQLServerPlanAdvice(String advice, AdviceType adviceType)
    {
        this.advice = advice;
        this.adviceType = adviceType;
    }
    
    public SQLServerPlanAdvice(long planHashValue, int id, String advice, AdviceType adviceType)
    {
        this.planHashValue = planHashValue;
        this.id = id;
        this.advice = advice;
        this.adviceType = adviceType;
    }

    public long getPlanHashValue()
    {
        return planHashValue;
    }

    public int getId()
    {
        return id;
    }

    public String getAdviceString()
    {
        return advice;
    }

    public String getEscapedAdviceString()
    {
        return StringUtils.escapeHTML(advice);
    }

    public AdviceType getAdviceType()
    {
        return adviceType;
    }
    
    /**
     * The type's description is read here, so advice built with a null type throws when it is
     * printed.
     */
    public String toString()
    {
        return "planHashValue=" + planHashValue + ", id=" + id + ", adviceType="
                + adviceType.getDescription() + ", advice=" + advice;
    }
    
}
