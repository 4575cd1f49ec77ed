/*
 * Mutable metadata for one series of statistics. Each setter returns this, so values can be set in
 * one chain. Until a field is set, the statistic type is null, the weight is 0 and
 * secondaryStatistic is false. There is no equals override, so two instances are equal only when
 * they are the same object.
 */
package com.zaltadex.iwc.data.services.metadata;

import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

/**
 * Contains metadata for a series of stats for a single instance
 */
public class StatsMetadata implements Metadata {

    private static final long serialVersionUID = -1541558083413367735L;

    private SQLStatisticType statisticType;
    private long weight;
    private boolean secondaryStatistic;

    public SQLStatisticType getStatisticType() {
        return statisticType;
    }

    /**
     * Example chain: new StatsMetadata().setStatisticType(t).setWeight(10) gives type t, weight 10
     * and secondaryStatistic false.
     */
    public StatsMetadata setStatisticType(final SQLStatisticType statisticType) {
        this.statisticType = statisticType;
        return this;
    }

    public long getWeight() {
        return weight;
    }

    public StatsMetadata setWeight(final long weight) {
        this.weight = weight;
        return this;
    }

    public boolean isSecondaryStatistic() {
        return secondaryStatistic;
    }

    /**
     * Leaving this unset keeps the default of false.
     */
    public StatsMetadata setSecondaryStatistic(final boolean secondaryStatistic) {
        this.secondaryStatistic = secondaryStatistic;
        return this;
    }

    @Override
    public String toString() {
        return "StatsMetadata{" +
                "statisticType=" + statisticType +
                ", weight=" + weight +
                ", secondaryStatistic=" + secondaryStatistic +
                '}';
    }
}
