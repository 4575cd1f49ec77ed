/*
 * Overrides only plan-hash assignment for Postgres summary polls. Each wait event's SQL hash is
 * sent with the CONPPT_ prefix to the wait-event DAO, and its answer becomes the event's plan
 * hash.
 */
package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.domain.SQLWaitEvent;

public class PostgreSummaryPollService extends AbstractSummaryPollService {

    @Override
    protected void setPlanHashValueForWaitEvent(SQLWaitEvent sqlWaitEvent) {
        Long sqlHash = sqlWaitEvent.getSqlHash();
        Long generatedPlanHash = getPlanHashValueForPostgres(sqlHash, "CONPPT_");
        logger.trace("For selected sqlHash [{}]  , PlanHash is {}", sqlHash, generatedPlanHash);
        sqlWaitEvent.setPlanHash(generatedPlanHash);

    }

    private Long getPlanHashValueForPostgres(Long sqlHash, String prefix) {
        return getSqlWaitEventDao().getPlanHashValue(sqlHash, prefix);
    }
}
