/*
 * Receives application events through the NonBlockingEventConsumer callback and, for each
 * TimedEvent, asks the GroupingStrategyFactory for a strategy and runs its processGrouping. Other
 * event types are ignored, and setGroupingStrategyFactory must be called before the first timed
 * event arrives.
 */
package com.zaltadex.idc.grouping;

import com.zaltadex.idc.springevents.NonBlockingEventConsumer;
import com.zaltadex.idc.springevents.TimedEvent;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.context.ApplicationEvent;

/**
 * This class is responsible for performing automatic grouping related logic.
 */
public class AutoGroupingService implements NonBlockingEventConsumer.Callback<ApplicationEvent> {

    private GroupingStrategy groupingStrategy;
    private GroupingStrategyFactory groupingStrategyFactory;

    public void setGroupingStrategyFactory(GroupingStrategyFactory groupingStrategyFactory) {
        this.groupingStrategyFactory = groupingStrategyFactory;
    }

    @Override
    public void processApplicationEvent(ApplicationEvent event) {
        if (event instanceof TimedEvent) {
            // The field is overwritten on every timed event, with null when the factory supports
            // no strategy for it, and getGroupingStrategy reads back this last value.
            groupingStrategy = groupingStrategyFactory.getGroupingStrategyForEvent((TimedEvent) event);
            if (groupingStrategy != null) {
                groupingStrategy.processGrouping();
            }
        }
    }

    @VisibleForTesting
    GroupingStrategy getGroupingStrategy() {
        return groupingStrategy;
    }
}
