/*
 * Holds the outcome of sampling one SQL statement's plan on one monitored database: either an
 * ExplainPlan or an error message, plus the schema and database dimensions. The plan hash is
 * derived lazily from whichever outcome is present. equalsPlan combines that hash with the SQL
 * hash and the dimension ids to tell whether the same plan is already known. setPlan and
 * setPlanError set planResultIsError, which drives both hasResults and how the hash is built.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanGenerationException;

public class PlanCollectionResult
{
    private String              id;
    private Integer             databaseId;
    private DatabaseType        databaseType;
    private String              sqlHash;
    /**
     * Once derived it stays cached, and a value given to setPlanHash skips derivation entirely.
     */
    private String              planHash;
    private long                lastCollectionTime;
    private PlanDimension       planSchema;
    private PlanDimension       planDatabase;
    private ExplainPlan         explainPlan;
    private String              planErrorMessage;
    private boolean             planResultIsError;
    
    public PlanCollectionResult(String id, Integer databaseId, DatabaseType databaseType, String sqlHash)
    {
        this.id = id;
        this.databaseId = databaseId;
        this.databaseType = databaseType;
        this.sqlHash = sqlHash;
    }

    public boolean hasResults()
    {
        // True once either a plan or an error outcome has been recorded.
        return this.explainPlan != null || planResultIsError;
    }
    
    public String getId()
    {
        return this.id;
    }
    
    public Integer getMonitoredDatabaseId()
    {
        return this.databaseId;
    }
    
    public DatabaseType getDatabaseType()
    {
        return this.databaseType;
    }
    
    public String getSqlHash()
    {
        return this.sqlHash;
    }
    
    public String getPlanHash()
    {
        // Derivation happens only while the cache is null. A hash cached earlier is kept even if
        // setPlan or setPlanError later changes the outcome.
        if (this.planHash == null)
        {
            if (getPlanResultIsError())
            {
                buildPlanErrorHash();
            }
            else if (this.explainPlan == null)
            {
                // With neither a plan nor an error, "0" is returned without being cached, so a
                // plan set later still gets its own hash.
                return "0";
            }
            else
            {
                this.planHash = this.explainPlan.getPlanHash();
            }
        }
        
        return this.planHash;
    }
    
    /**
     * Removes the statement_id value from plan error messages so that errors
     * on identical SQL with a differing statement_id produce the same hash
     */
    private void buildPlanErrorHash()
    {
        String planErrorHashString = this.planErrorMessage;
        
        int statementIndicatorIndex = this.planErrorMessage.indexOf("explain plan set statement_id='");
        
        if (statementIndicatorIndex > -1)
        {
            // The marker is 31 characters long, so the prefix ends with the opening quote. The
            // search for the closing quote starts one character past it, and the suffix begins at
            // that closing quote. Example: "failed: explain plan set statement_id='a17' for select
            // 1" becomes "failed: explain plan set statement_id='' for select 1".
            String prefixString = this.planErrorMessage.substring(0, statementIndicatorIndex + 31);
            int statementEndIndex = this.planErrorMessage.indexOf("'", statementIndicatorIndex + 32);
            
            if (statementEndIndex > -1)
            {
                planErrorHashString = prefixString + this.planErrorMessage.substring(statementEndIndex);
            }
        }
        
        // When the marker or its closing quote is absent, the whole message is hashed.
        this.planHash = String.valueOf(StringUtils.hashCode64(planErrorHashString));
    }
    
    public void setPlanHash(String planHash)
    {
        this.planHash = planHash;
    }
    
    public void setPlanSchema(PlanDimension planSchema)
    {
        this.planSchema = planSchema;
    }
    
    public PlanDimension getPlanSchema()
    {
        return planSchema;
    }
    
    public String getPlanSchemaName()
    {
        return this.planSchema != null ? this.planSchema.getName() : null;
    }
    
    public String getPlanSchemaId()
    {
        return this.planSchema != null ? this.planSchema.getId() : null;
    }
    
    public void setPlanDatabase(PlanDimension planDatabase)
    {
        this.planDatabase = planDatabase;
    }
    
    public PlanDimension getPlanDatabase()
    {
        return planDatabase;
    }
    
    public String getPlanDatabaseName()
    {
        return this.planDatabase != null ? this.planDatabase.getName() : null;
    }
    
    public String getPlanDatabaseId()
    {
        return this.planDatabase != null ? this.planDatabase.getId() : null;
    }
    
    public void setLastCollectionTime(long lastCollectionTime)
    {
        this.lastCollectionTime = lastCollectionTime;
    }
    
    public long getLastCollectionTime()
    {
        return this.lastCollectionTime;
    }
    
    public void setPlan(ExplainPlan explainPlan)
    {
        this.explainPlan = explainPlan;
        this.planResultIsError = false;
    }
    
    public ExplainPlan getExplainPlan()
    {
        return explainPlan;
    }
    
    public void setPlanError(ExplainPlanGenerationException epgEx)
    {
        // The original database message is preferred. If StringUtils.isEmpty reports it empty, the
        // exception's toString() is stored instead. Any plan already set is kept, but the error
        // flag now decides hashing and hasResults.
        String originalMessage = epgEx.getOriginalErrorMessage();
        
        if (!StringUtils.isEmpty(originalMessage))
        {
            planErrorMessage = originalMessage;
        }
        else
        {
            planErrorMessage = epgEx.toString();
        }
        
        planResultIsError = true;
    }
    
    public String getPlanErrorMessage()
    {
        return planErrorMessage;
    }
    
    public void setPlanResultIsError(boolean planResultIsError)
    {
        this.planResultIsError = planResultIsError;
    }
    
    public boolean getPlanResultIsError()
    {
        return planResultIsError;
    }
    
    public boolean equalsPlan(PlanCollectionResult planCollectionResult)
    {
        // Consider SQL hash, plan schema, plan database and plan hash when looking for a pre-existing plan
        if (!getSqlHash().equals(planCollectionResult.getSqlHash()))
        {
            return false;
        }
        
        if (!StringUtils.equals(this.getPlanSchemaId(), planCollectionResult.getPlanSchemaId()))
        {
            return false;
        }
        
        if (!StringUtils.equals(this.getPlanDatabaseId(), planCollectionResult.getPlanDatabaseId()))
        {
            return false;
        }
     
        return planCollectionResult.getPlanHash().equals(this.getPlanHash());
    }
}
