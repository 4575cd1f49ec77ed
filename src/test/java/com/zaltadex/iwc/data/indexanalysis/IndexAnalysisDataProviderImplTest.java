/*
 * Gives the index analysis provider one Oracle high-IO plan that holds a full table scan and an
 * index range scan set to half the table's rows, and checks that the range scan's percent of table
 * rows comes back unchanged. Parameter lookups resolve to their defaults, and the DAO proxy picks
 * its answer by method name.
 */
package com.zaltadex.iwc.data.indexanalysis;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.data.indexanalysis.dao.IndexAnalysisDao;
import com.zaltadex.iwc.data.indexanalysis.domain.HighIOPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanStep;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlPlan;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IndexAnalysisDataProviderImplTest {

    @Test
    void planWhoseFullScanReadsNoRowsKeepsTheStepPercents() {
        MonitoredDatabase database = new MonitoredDatabase(null, new ManagedDatabase() {
            @Override
            public Integer getId() {
                return 1;
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.ORACLE;
            }
        });
        HighIOPlan plan = new HighIOPlan(201);
        // Step 1 is the full scan, with 0 where the range scan below has 5, which is the zero-row
        // case the test is named for.
        plan.addStep(new PlanStep(1, "TABLE ACCESS", "FULL", 0, false, false, false, false, null), 1.0);
        PlanStep rangeScan = new PlanStep(2, "INDEX", "RANGE SCAN", 5, false, false, false, false, null);
        // 0.5 is the value the assertion expects back after the provider processes the plan.
        rangeScan.setPercentOfTableRows(0.5);
        plan.addStep(rangeScan, 1.0);
        IndexAnalysisDataProviderImpl provider = new IndexAnalysisDataProviderImpl();
        // Every parameter lookup returns the default of the Parameter passed as the second
        // argument.
        provider.setParameterService(proxy(IgniteParameterService.class, (method, args) -> ((Parameter) args[1]).getDefaultValueObject()));
        // getHighIOPlans gives the single plan, advice per plan hash is an empty mutable map, and
        // any other call gets an immutable empty map. A call whose return type is not a Map would
        // fail with ClassCastException.
        provider.setIndexAnalysisDao(proxy(IndexAnalysisDao.class, (method, args) -> switch (method) {
            case "getHighIOPlans" -> List.of(plan);
            case "getAdviceForSqlPerPlanHash" -> new HashMap<>();
            default -> Map.of();
        }));

        // The 7, 101 and current time reach only the stub DAO, which ignores them.
        List<SqlPlan> plans = provider.getSqlPlans(database, 7, 101, ZonedDateTime.now());

        // Step 2 is found by its step number. The test fails if that step was dropped or its 0.5
        // was changed.
        assertEquals(0.5, plans.get(0).getSteps().stream().filter(step -> step.getStepNumber() == 2).findFirst().get().getPercentOfTableRows());
    }
}
