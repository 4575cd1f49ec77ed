/*
 * Wraps the ordered list of steps of one SQL Server XML plan; two plans are equal when their step
 * lists are equal.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SqlServerXmlPlan {
    
    private final List<SqlServerXmlPlanStepData> planSteps;
    
    public SqlServerXmlPlan(final List<SqlServerXmlPlanStepData> planSteps) {
        this.planSteps = planSteps;
    }
    
    /**
     * A null list reads as empty; otherwise callers get a read-only view that still reflects later
     * changes to the list passed to the constructor.
     */
    public List<SqlServerXmlPlanStepData> getPlanSteps() {
        if (this.planSteps == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(this.planSteps);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SqlServerXmlPlan that = (SqlServerXmlPlan) o;
        return Objects.equals(planSteps, that.planSteps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(planSteps);
    }
}
