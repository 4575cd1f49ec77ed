/*
 * Abstract base holding a metrics query's configuration: SQL, schedule timing, target, metric
 * names and supported databases, with query type and execution left to subclasses through
 * MetricsQuery. setSql normalizes the text once, and getSql rewrites it on each call from the
 * MetricsContext. Metric names are built lazily from the comma-separated name and the branch and
 * cached on first read, so a later setName or setBranch leaves them unchanged. supportsDatabase
 * checks the supportedDatabases entries against a monitored database's type, version and
 * parameters.
 */
package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * The purpose of DatabaseMetricsQuery is to record how to translate the results
 * of the command to the metrics table from specific metrics monitored database.
 */
public abstract class DatabaseMetricsQuery implements MetricsQuery {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * One counter shared by every instance of every subclass, so each new instance gets the next
     * internalId, starting at 1.
     */
    private static AtomicInteger internalIdGenerator = new AtomicInteger(0);
    
    /**
     * Assigned at construction; clone copies this field, so a clone carries the same internalId as
     * its source.
     */
    protected Integer internalId = internalIdGenerator.incrementAndGet();
    /**
     * Stays -1 until setQueryID assigns the metrics table ID; MetricsResult.toString leaves out
     * any queryID below 0.
     */
    protected Long queryID = -1L;
    protected MetricsQueryTarget queryTarget = MetricsQueryTarget.MONITORED_DATABASE;
    protected String rawSql; 
    protected String sql;
    protected int frequency = 60;
    protected int startDelay;
    protected int queryTimeout;
    protected String branch = "IGNITE";
    protected String name;
    protected String[] namesArray;
    protected MetricName metricsName;
    protected MetricName[] metricsNameArray;
    protected List<SupportedDatabase> supportedDatabases = new ArrayList<SupportedDatabase>();
    private boolean enabled = true;
   
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public MetricsQueryTarget getQueryTarget() {
        return queryTarget;
    }
    
    public void setQueryTarget(MetricsQueryTarget queryTarget) {
        this.queryTarget = queryTarget;
    }
    
    /**
     * Enum.valueOf needs the exact constant name, such as "REPOSITORY"; any other text throws
     * IllegalArgumentException.
     */
    public void setTarget(String target) {
        this.queryTarget = MetricsQueryTarget.valueOf(target);
    }

    /** Unique ID generated for each query instance */
    @Override
    public Integer getInternalID() {
        return internalId;
    }
    
    /** ID that is used in the metrics tables */
    @Override
    public Long getQueryID() {
        return queryID;
    }
    
    public void setQueryID(Long queryID) {
        this.queryID = queryID;
    }
    
    /** Returns the query to be executed against the database.  If the query
     * is dynamic the query text is dynamically produced based on various properties.
     * 
     * @param context
     * @return query to be executed against the database
     */
    public String getSql(MetricsContext context) {
        String query = sql;
        if (query != null) {
            // The placeholder holds no regex metacharacters, so replaceAll matches it literally;
            // quoteReplacement keeps a '$' or '\' in the instance name from being read as a group
            // reference.
            if (query.contains("<instance_name>")) {
                String instanceName = context.getMonitoredDatabaseProperties().getNamedInstance();
                query = query.replaceAll("<instance_name>", Matcher.quoteReplacement(instanceName));
            }
            if (context.getDatabaseType() == DatabaseType.DB2) {
                ParameterValue db2MonitorSingleDatabase = context.getMonitoredDatabaseProperties()
                        .getParameter(Parameter.DB2_MONITOR_SINGLE_DB);
                // A missing or empty DB2_MONITOR_SINGLE_DB parameter counts as false and leaves
                // the query unchanged.
                boolean isDb2MonitorSingleDatabase = db2MonitorSingleDatabase != null
                        && !db2MonitorSingleDatabase.isEmpty() ? db2MonitorSingleDatabase.getBoolean() : false;
                if (isDb2MonitorSingleDatabase) {
                    query = Db2Utils.convertQueryToSingleDb(query);
                }
            }
        }
        return query;
    }
    
    /** Sets the sql.  Trims and removes terminating ';' and replaces \n, \r, \t with a single space */
    public void setSql(String sql) {
        if (sql != null) {
            // rawSql keeps the text exactly as given; on null only sql is cleared, and rawSql
            // keeps its earlier value.
            this.rawSql = sql;
            String query = sql.trim();
            // Only one ';' is removed, after trimming, so "SELECT 1;;" keeps one.
            if (query.endsWith(";"))
                query = query.substring(0, query.length() - 1);
            // Example: "SELECT a\n\tFROM t ;" loses its ';' to give "SELECT a\n\tFROM t ", which
            // collapses to "SELECT a FROM t ", keeping the space that stood before the ';'.
            sql = query.replaceAll("\\r", " ").replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("\\s+", " ");
        }
        this.sql = sql;
    }
    
    public String getRawSql() {
    	return rawSql;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
    
    @Override
    public int getStartDelay() {
        return startDelay;
    }
    
    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }
    
    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }
    
    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }
    
    @Override
    public String getBranch() {
        return branch;
    }
    
    public void setBranch(String branch) {
        this.branch = branch;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String[] getNames() {
        // Built once from getName() split at commas; StringTokenizer skips empty tokens but keeps
        // spaces, so "cpu, io,,mem" gives "cpu", " io" and "mem".
        if (namesArray == null) {
            List<String> ar = new ArrayList<>();
            StringTokenizer strTok = new StringTokenizer(getName(), ",");
            while (strTok.hasMoreTokens()) {
                ar.add(strTok.nextToken());
            }
            namesArray = ar.toArray(new String[ar.size()]);
        }
        return namesArray;
    }
    
    @Override
    public MetricName getMetricsName() {
        if (metricsName == null) {
            MetricName tmp = new MetricName(getName(), getBranch());
            metricsName = tmp; 
        }
        return metricsName;
    }
    
    @Override
    public MetricName[] getMetricsNames() {
        if (metricsNameArray == null) {
            String[] names = getNames();
            // One MetricName per token of getNames, in the same order, each with the branch read
            // at the first call.
            metricsNameArray = new MetricName[names.length];
            for (int i = 0; i < names.length; i++) {
                MetricName tmp = new MetricName(names[i], getBranch());
                metricsNameArray[i] = tmp;
            }
        }
        return metricsNameArray;
    }
    
    public void addSupportedDatabase(SupportedDatabase supportedDatabase) {
        supportedDatabases.add(supportedDatabase);
    }
    
    /** Get the supported databases for this query */
    @Override
    public List<SupportedDatabase> getSupportedDatabases() {
        return supportedDatabases;
    }
    
    /** Check if this query is supported against a particular database 
     * 
     * Handle more dynamic scenarios where different queries can be run based on
     * certain database properties.
     * 
     * @return true if this query is supported against a particular database
     */
    @Override
    public boolean supportsDatabase(MonitoredDatabasePropertyProvider databasePropertyProvider) {
        Assert.notNull(databasePropertyProvider, "must provide databasePropertyProvider");
        
        DatabaseVersion dbVersion = databasePropertyProvider.getDatabaseVersion();
        // Checked before the type and the list, so a missing version gives false even when
        // supportedDatabases is empty.
        if (dbVersion == null)
            return false;
        
        DatabaseType dbType = databasePropertyProvider.getDatabaseType();
        Assert.notNull(dbType, "must provide database type");
        
        int supportedDatabaseCount = supportedDatabases.size();
        // An empty list accepts any database that reports a version.
        if (supportedDatabaseCount == 0)
            return true;

        // Entries are tried in order, and only those whose type equals dbType ignoring case count.
        // A matching exclusion ends the check with false, an entry outside its version bounds is
        // skipped, and the first entry within its bounds decides by its required parameters, so
        // later entries are never read. Example: entries DB2 with minimum 11.1 then DB2 without
        // bounds, database DB2 10.5: the first is skipped and the second decides.
        for (int i = 0; i < supportedDatabaseCount; i++) {
            final SupportedDatabase supportedDatabase = supportedDatabases.get(i);
            if (dbType.toString().equalsIgnoreCase(supportedDatabase.getDatabaseType())) {
                // An exclusion matches when any of its listed values equals the database's current
                // value for that parameter, ignoring case.
                if (supportedDatabase.getExcludedParameters().stream().anyMatch(not -> {
                    ParameterValue notParameter = databasePropertyProvider.getParameter(not.getParameter());
                    return not.getValues().stream().anyMatch(
                        notValue -> notValue.equalsIgnoreCase(notParameter.getValue()));
                    })) {
                    return false;
                }
                
                boolean maxMeets = true;
                String maximumVersion = supportedDatabase.getMaximumVersion(); 
                if (StringUtils.hasText(maximumVersion)) {
                    // Each bound is parsed as a DatabaseVersion of the same type and compared
                    // through equalsOrLess or equalsOrGreater; a blank bound counts as met.
                    maxMeets = dbVersion.equalsOrLess(new DatabaseVersion(dbType, maximumVersion).getVersionNumbers());
                }
                
                boolean minMeets = true;
                String minimumVersion = supportedDatabase.getMinimumVersion();
                if (StringUtils.hasText(minimumVersion)) {
                    minMeets = dbVersion.equalsOrGreater(new DatabaseVersion(dbType, minimumVersion).getVersionNumbers());
                }                
                if (!minMeets || !maxMeets) {
                    continue;
                }
                // Every required parameter must have its current value among its listed values,
                // ignoring case; with no required parameters allMatch returns true.
                return supportedDatabase.getRequiredParameters().stream().allMatch(req -> {
                    ParameterValue reqParameter = databasePropertyProvider.getParameter(req.getParameter());
                    return req.getValues().stream().anyMatch(
                        reqValue -> reqValue.equalsIgnoreCase(reqParameter.getValue()));
                });
            }
        }

        // Reached when no entry has the database's type or every entry of that type fails its
        // version bounds.
        return false;
    }
    
    public boolean isValidValue(MetricsContext context, MetricName metricName, Long value) {
        if (value == null)
            return false;
        // Percent metrics, as the context's metric instance service reports them, must lie in 0 to
        // 100 inclusive; any other non-null value, negative included, is accepted.
        if (context.isMetricsPercent(metricName)) {
            return 0 <= value && value <= 100;
        }
        return true;
    }
    
    public Timestamp getAverageTimestamp(long time1, long time2) {
        // Halving each time before adding keeps the sum within long range; integer division can
        // lose up to 1 ms, e.g. times 3 and 4 give 1 + 2 = 3.
        return new Timestamp((time1 / 2) + (time2 / 2));
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares supportedDatabases and any cached
        // name arrays with its source; MetricsQuery extends Cloneable, so this does not throw.
        return super.clone();
    }

}
