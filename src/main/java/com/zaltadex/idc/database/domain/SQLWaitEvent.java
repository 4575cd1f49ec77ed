package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.MappedObjectCounter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

/**
 * One sampled wait for a session and its statement. Many fields come as a text value plus a Long
 * ID. The wait event name can be set directly or worked out from counted candidates.
 */
public class SQLWaitEvent implements Serializable, Cloneable {

    private static final long serialVersionUID = -9221005168089196041L;

    private DatabaseType databaseType;
    private String databaseName;

    private String osUsername;
    private Long osUsernameID;

    private String dbUsername;
    private Long dbUsernameID;

    private String programName;
    private Long programNameID;

    private String sessionID;

    private String machineName;
    private Long machineNameID;

    private Long sqlHash;

    private String waitEvent;
    private Long waitEventID;

    private String waitText;
    private String waitResource;

    private String planHandle;
    private String sqlHandle;
    private Integer statementStartOffset;
    private Integer statementEndOffset;
    private Integer planStatementStartOffset;
    private Integer planStatementEndOffset;
    private Integer lineNumber;

    private StringBuffer sqlText;
    private String rawSqlText;

    private boolean sqlTextTruncated;
    /**
     * Starts true, so an event counts as having SQL text until setHasSqlText(false) is called,
     * even while sqlText is still null.
     */
    private boolean hasSqlText = true;

    private Long primary;
    private Long secondary;
    private Long tertiary;

    private String module;
    private Long moduleID;

    private String action;
    private Long actionID;

    private String procedureName;
    private int procedureNumber;
    private Timestamp timestamp;
    private Long interval;

    private String clientInfo;
    private Long clientInfoID;

    private Long blockee;
    private Long blocker;
    private Long blockingSessionID;

    private Long nativeObjectID;
    private Long objectID;
    private Long planHash;
    private Long fileID;

    private String command;

    private String sqlId;
    private String queryPlanHash;
    private Long queryStartTime;
    private Long queryDbId;

    private String fileName;

    private String tableName;
    private String indexName;

    /**
     * Created per instance; clone() gives the copy its own counter with the same counts.
     */
    private MappedObjectCounter<String> objectCounter = new MappedObjectCounter<String>();
    private HashSet<String> excludedWaitEvents;

    private List<SQLWaitEventThread> threadList;

    /**
     * The excluding wait event should be list of strings i.e "call","endcall".etc
     * 
     * @param excludedWaitEvents the wait events to exclude
     */
    public SQLWaitEvent(DatabaseType databaseType, List<String> excludedWaitEvents) {
        super();
        this.databaseType = databaseType;
        // A null exclusion list becomes an empty set, so getWaitEvent never has to handle a null
        // list from the constructor.
        if (excludedWaitEvents == null)
            excludedWaitEvents = Collections.emptyList();
        // Copied into a HashSet, so later changes to the caller's list have no effect here and
        // each lookup is a set lookup.
        this.excludedWaitEvents = new HashSet<String>(excludedWaitEvents);
    }

    /**
     * 
     * @return the database type
     */
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * sets the database type
     * 
     * @param databaseType
     */
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Get the database name
     * 
     * @return
     */

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Set the database name
     * 
     * @param databaseName
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the blockee
     */
    public Long getBlockee() {
        return blockee;
    }

    /**
     * @param blockee the blockee to set
     */
    public void setBlockee(Long blockee) {
        this.blockee = blockee;
    }

    /**
     * @return the blocker
     */
    public Long getBlocker() {
        return blocker;
    }

    /**
     * @param blocker the blocker to set
     */
    public void setBlocker(Long blocker) {
        this.blocker = blocker;
    }

    /**
     * @return the blocker session
     */
    public Long getBlockingSessionID() {
        return blockingSessionID;
    }

    /**
     * @param blockingSessionID the blocking session id
     */
    public void setBlockingSessionID(Long blockingSessionID) {
        this.blockingSessionID = blockingSessionID;
    }

    /**
     * @return the clientInfo
     */
    public String getClientInfo() {
        return clientInfo;
    }

    /**
     * @param clientInfo the clientInfo to set
     */
    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * @return the timestamp
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the interval
     */
    public Long getInterval() {
        return interval;
    }

    /**
     * @param interval
     */
    public void setInterval(Long interval) {
        this.interval = interval;
    }

    /**
     * @return the dbUsername
     */
    public String getDbUsername() {
        return dbUsername;
    }

    /**
     * @param dbUsername the dbUsername to set
     */
    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    /**
     * @return the machineName
     */
    public String getMachineName() {
        return machineName;
    }

    /**
     * @param machineName the machineName to set
     */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * @param module the module to set
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * @return the osUsername
     */
    public String getOsUsername() {
        return osUsername;
    }

    /**
     * @param osUsername the osUsername to set
     */
    public void setOsUsername(String osUsername) {
        this.osUsername = osUsername;
    }

    /**
     * @return the primary
     */
    public Long getPrimary() {
        return primary;
    }

    /**
     * @param primary the primary to set
     */
    public void setPrimary(Long primary) {
        this.primary = primary;
    }

    /**
     * @return the programName
     */
    public String getProgramName() {
        return programName;
    }

    /**
     * @param programName the programName to set
     */
    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * @return the secondary
     */

    public Long getSecondary() {
        return secondary;
    }

    /**
     * @param secondary the secondary to set
     */
    public void setSecondary(Long secondary) {
        // values of 2^24 and above are reset to 0
        if ((secondary != null) && (secondary >= 0x1000000)) {
            // Replaced with 0 rather than kept or clipped; for example 0x1000000 (16777216) is
            // stored as 0, and 0xFFFFFF is kept. Null passes through as null.
            secondary = 0x000000L;
        }
        this.secondary = secondary;
    }

    /**
     * @return the sessionID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getPlanHandle() {
        return planHandle;
    }

    public void setPlanHandle(String planHandle) {
        this.planHandle = planHandle;
    }

    public String getSqlHandle() {
        return sqlHandle;
    }

    public void setSqlHandle(String sqlHandle) {
        this.sqlHandle = sqlHandle;
    }

    public Integer getStatementStartOffset() {
        return statementStartOffset;
    }

    public void setStatementStartOffset(Integer statementStartOffset) {
        this.statementStartOffset = statementStartOffset;
    }

    public Integer getStatementEndOffset() {
        return statementEndOffset;
    }

    public void setStatementEndOffset(Integer statementEndOffset) {
        this.statementEndOffset = statementEndOffset;
    }

    public Integer getPlanStatementStartOffset() {
        return planStatementStartOffset;
    }

    public void setPlanStatementStartOffset(Integer statementStartOffset) {
        this.planStatementStartOffset = statementStartOffset;
    }

    public Integer getPlanStatementEndOffset() {
        return planStatementEndOffset;
    }

    public void setPlanStatementEndOffset(Integer statementEndOffset) {
        this.planStatementEndOffset = statementEndOffset;
    }

    public void setQueryPlanHash(String queryPlanHash) {
        this.queryPlanHash = queryPlanHash;
    }

    public String getQueryPlanHash() {
        return this.queryPlanHash;
    }

    public void setQueryStartTime(Long queryStartTime) {
        this.queryStartTime = queryStartTime;
    }

    public Long getQueryStartTime() {
        return queryStartTime;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @return the sqlHash
     */
    public Long getSqlHash() {
        return sqlHash;
    }

    /**
     * @param sqlHash the sqlHash to set
     */
    public void setSqlHash(Long sqlHash) {
        this.sqlHash = sqlHash;
    }

    /**
     * @return the tertiary
     */
    public Long getTertiary() {
        return tertiary;
    }

    /**
     * @param tertiary the tertiary to set
     */
    public void setTertiary(Long tertiary) {
        this.tertiary = tertiary;
    }

    /**
     * @return the waitText
     */
    public String getWaitText() {
        return waitText;
    }

    /**
     * @param waitText the waitText to set
     */
    public void setWaitText(String waitText) {
        this.waitText = waitText;
    }

    /**
     * @return the waitResource
     */
    public String getWaitResource() {
        return waitResource;
    }

    /**
     * @param waitResource the waitResource to set
     */
    public void setWaitResource(String waitResource) {
        this.waitResource = waitResource;
    }

    /**
     * 
     * @return actionID
     */
    public Long getActionID() {
        return actionID;
    }

    /**
     * @param actionID
     */
    public void setActionID(Long actionID) {
        this.actionID = actionID;
    }

    /**
     * 
     * @return getDbUsernameID
     */
    public Long getDbUsernameID() {
        return dbUsernameID;
    }

    /**
     * @param dbUsernameID
     */
    public void setDbUsernameID(Long dbUsernameID) {
        this.dbUsernameID = dbUsernameID;
    }

    public Long getMachineNameID() {
        return machineNameID;
    }

    /**
     * @param machineNameID
     */
    public void setMachineNameID(Long machineNameID) {
        this.machineNameID = machineNameID;
    }

    public Long getModuleID() {
        return moduleID;
    }

    /**
     * @param moduleID
     */
    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public String getProcedureName() {
        return procedureName;
    }

    /**
     * @param procedureName
     */
    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    /**
     * @param procedureNumber
     */
    public void setProcedureNumber(int procedureNumber) {
        this.procedureNumber = procedureNumber;
    }

    public int getProcedureNumber() {
        return procedureNumber;
    }

    public Long getOsUsernameID() {
        return osUsernameID;
    }

    /**
     * @param osUsernameID
     */
    public void setOsUsernameID(Long osUsernameID) {
        this.osUsernameID = osUsernameID;
    }

    public Long getProgramNameID() {
        return programNameID;
    }

    /**
     * @param programNameID
     */
    public void setProgramNameID(Long programNameID) {
        this.programNameID = programNameID;
    }

    /**
     * @return the waitEvent
     */
    public String getWaitEvent() {

        // A name set with setWaitEvent always wins over the counted events, and addWaitEvent then
        // refuses further counts.
        if (waitEvent != null) {
            return waitEvent;
        }

        String eventName = null;
        String notExcluded = null;

        // With no explicit name and nothing counted, this returns null.
        if (!objectCounter.isEmpty()) {

            // Candidates come in descending count order, so the first one found that is not
            // excluded is the one with the highest count.
            List<String> events = objectCounter.getObjectList(MappedObjectCounter.SortOrder.DESCENDING);

            // fall back to the most waited for event
            eventName = events.get(0);

            // find an event thats not in excludedWaitEvents
            for (String e : events) {
                // If every candidate is excluded, the loop finds nothing and the most counted
                // event is returned anyway, so the result is non-null whenever anything was
                // counted.
                if (excludedWaitEvents != null) {
                    if (!excludedWaitEvents.contains(e)) {
                        notExcluded = e;
                        break;
                    }
                }
            }
        }

        return (notExcluded != null) ? notExcluded : eventName;
    }

    /**
     * @param waitEvent the waitEvent to set
     */
    public void setWaitEvent(String waitEvent) {
        this.waitEvent = waitEvent;
    }

    /**
     * Counts go into objectCounter and can only be added before a fixed name is set. Once
     * setWaitEvent has set a name, this throws IllegalStateException so counts cannot be silently
     * ignored.
     */
    public void addWaitEvent(String name, int count) {
        if (this.waitEvent != null) {
            throw new IllegalStateException("waitEvent already set");
        }

        objectCounter.add(name, count);
    }

    /**
     * @return the waitEventID
     */
    public Long getWaitEventID() {
        return waitEventID;
    }

    /**
     * @param waitEventID the waitEventID to set
     */
    public void setWaitEventID(Long waitEventID) {
        this.waitEventID = waitEventID;
    }

    public Long getClientInfoID() {
        return clientInfoID;
    }

    public void setClientInfoID(Long clientInfoID) {
        this.clientInfoID = clientInfoID;
    }

    /**
     * @return the nativeObjectID
     */
    public Long getNativeObjectID() {
        return nativeObjectID;
    }

    /**
     * @param nativeObjectID the nativeObjectID to set
     */
    public void setNativeObjectID(Long nativeObjectID) {
        this.nativeObjectID = nativeObjectID;
    }

    /**
     * 
     * @return the objectID
     */
    public Long getObjectID() {
        return objectID;
    }

    /**
     * @param objectID the objectID to set
     */
    public void setObjectID(Long objectID) {
        this.objectID = objectID;
    }

    /**
     * 
     * @return the planHash
     */
    public Long getPlanHash() {
        return planHash;
    }

    /**
     * @param planHash the planHash to set
     */
    public void setPlanHash(Long planHash) {
        this.planHash = planHash;
    }

    /**
     * 
     * @return the fileID
     */
    public Long getFileID() {
        return fileID;
    }

    /**
     * @param fileID the fileID to set
     */
    public void setFileID(Long fileID) {
        this.fileID = fileID;
    }

    /**
     * 
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @param command the command to set
     */
    public void setCommand(String command) {
        this.command = command;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getSqlId() {
        return this.sqlId;
    }

    public void setQueryDbId(Long queryDbId) {
        this.queryDbId = queryDbId;
    }

    public Long getQueryDbId() {
        return this.queryDbId;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 
     * @return the fileName
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * @param tableName the tableName to set
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 
     * @return the tableName
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * @param indexName the indexName to set
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * 
     * @return the indexName
     */
    public String getIndexName() {
        return this.indexName;
    }

    /**
     * returns the sqlText as a String.
     * 
     * @return
     */
    public String getSqlText() {
        if (sqlText != null) {
            return sqlText.toString();
        }

        return null;
    }

    /**
     * sets the sqlText. clears any existing text.
     * 
     * @param s
     */
    public void setSqlText(String s) {

        // Null is ignored and leaves any existing text in place; it does not clear it. There is no
        // way to reset sqlText to null.
        if (s == null) {
            return;
        }

        if (sqlText == null) {
            sqlText = new StringBuffer(s);
        } else {
            // The existing buffer is reused and emptied, so the text is replaced rather than
            // appended.
            sqlText.setLength(0);
            sqlText.append(s);
        }
    }

    /**
     * appends the string to sqlText.
     * 
     * @param s
     */
    public void appendSqlText(String s) {

        if (s == null) {
            return;
        }

        if (sqlText != null) {
            sqlText.append(s);
        } else {
            // With no buffer yet, the first fragment becomes the whole text.
            setSqlText(s);
        }
    }

    /**
     * inserts the string at the given offset in sqlText.
     * 
     * @param s
     * @param offset
     */
    public void insertSqlText(String s, int offset) {

        if (s == null) {
            return;
        }

        if (sqlText != null) {
            // The offset must be between 0 and the current length or StringBuffer throws
            // StringIndexOutOfBoundsException. The offset is not checked when there is no buffer
            // yet; s then becomes the whole text.
            sqlText.insert(offset, s);
        } else {
            setSqlText(s);
        }
    }

    /**
     * returns sql text as it was provided by the source.
     * 
     * @return
     */
    public String getRawSqlText() {
        return rawSqlText;
    }

    /**
     * sets raw sql text
     * 
     * @param rawSqlText
     */
    public void setRawSqlText(String rawSqlText) {
        // Kept apart from sqlText, so changes to sqlText through set, append, insert or prepend
        // never alter it.
        this.rawSqlText = rawSqlText;
    }

    /**
     * pre-pends the string to sqlText.
     * 
     * @param s
     */
    public void prependSqlText(String s) {
        insertSqlText(s, 0);
    }

    /**
     * Returns true if the sqlText has been truncated
     * 
     * @return true if truncated
     */
    public boolean isSqlTextTruncated() {
        return sqlTextTruncated;
    }

    /**
     * sets the truncate state of sqlText.
     * 
     * @param truncated
     */
    public void setSqlTextTruncated(boolean truncated) {
        sqlTextTruncated = truncated;
    }

    /**
     * Set whether this object has sql text
     * 
     * @param hasText
     */
    public void setHasSqlText(boolean hasText) {
        hasSqlText = hasText;
    }

    /**
     * True if this has sql text
     * 
     * @return true if this object has sql text
     */
    public boolean hasSqlText() {
        return hasSqlText;
    }

    /**
     * adds a wait event thread
     * 
     * @return true if the thread was added
     */
    public boolean addThread(SQLWaitEventThread thread) {

        // The list is created on first add, so an event with no threads holds null and
        // getNumberOfThreads reports 0.
        if (threadList == null) {
            threadList = new ArrayList<SQLWaitEventThread>();
        }

        return threadList.add(thread);
    }

    /**
     * @return slave (thread) sessions
     */
    public SQLWaitEventThread getThread(int i) {

        if (threadList == null) {
            // Throws even for index 0 when no thread was ever added, just as an empty list would.
            throw new IndexOutOfBoundsException("no threads");
        }

        return threadList.get(i);
    }

    public int getNumberOfThreads() {
        return (threadList == null) ? 0 : threadList.size();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder rawData = new StringBuilder(this.getClass().getSimpleName()).append('=');

        try {

            // BeanUtils.describe reads every public getter, so getWaitEvent runs its lookup here
            // and any getter that throws becomes a RuntimeException.
            rawData.append(BeanUtils.describe(this));

            String s = "?";
            // replace any control character with '?'
            for (int x = 0; x < rawData.length(); x++) {
                // Replacing one char with one char keeps the length, so the index stays valid as
                // the loop moves on.
                if (Character.isISOControl(rawData.charAt(x))) {
                    rawData.replace(x, x + 1, s);
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return rawData.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // does not clone excludedWaitEvents
        SQLWaitEvent copy = (SQLWaitEvent) super.clone();
        if (sqlText != null) {
            copy.sqlText = new StringBuffer(sqlText);
        }
        if (threadList != null) {
            copy.threadList = new ArrayList<SQLWaitEventThread>(threadList);
        }
        copy.objectCounter = new MappedObjectCounter<String>();
        for (String key : objectCounter.getObjectList(MappedObjectCounter.SortOrder.ASCENDING)) {
            copy.objectCounter.add(key, objectCounter.getObjectCount(key));
        }
        return copy;
    }

}
