/*
 * Holds the attributes of one process in a deadlock as boxed, nullable values, so an attribute
 * that was never set stays null instead of defaulting to 0. Times are ZonedDateTime and keep their
 * zone. Every field has a plain getter and setter and nothing is derived. toString is the only
 * method that combines fields, printing them all together with the execution stack and input
 * buffer.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

public class Process {
	private String id;
	private Integer taskPriority;
	private Long logUsed;
	private String waitResource;
	private Long waitTime;
	private Long ownerId;
	private String transactionName;
	/**
	 * The field is spelled lasttranStarted, but its accessors are getLastTranStarted and
	 * setLastTranStarted, so code that refers to the field directly must use this spelling.
	 */
	private java.time.ZonedDateTime lasttranStarted;
	private String xdes;
	private String lockMode;
	private Long schedulerId;
	private String status;
	/**
	 * Read through getKpId and written through setKpid; the two accessors are capitalised
	 * differently.
	 */
	private Long kpid;
	private Long spid;
	private Long sbid;
	private Long ecid;
	/**
	 * Separate from taskPriority, with its own accessors, so setting one never changes the other.
	 */
	private Integer priority;
	private Integer tranCount;
	private java.time.ZonedDateTime lastBatchStarted;
	private java.time.ZonedDateTime lastBatchCompleted;
	private java.time.ZonedDateTime lastAttention;
	private String clientApp;
	private String hostName;
	private Long hostPid;
	private String loginName;
	private String isolationLevel;
	private Long xactId;
	private Integer currentDb;
	private String currentDbName;
	private Long lockTimeout;
	private Long clientOption1;
	private Long clientOption2;
	/**
	 * Starts null and is only set through setExecutionStack, so callers of getExecutionStack must
	 * handle null when no stack was supplied.
	 */
	private ExecutionStack executionStack;
	/**
	 * Unlike executionStack, this starts as a fresh InputBuf, so getInputBuf returns non-null
	 * unless setInputBuf is later given null.
	 */
	private InputBuf inputBuf = new InputBuf();
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getTaskPriority() {
		return taskPriority;
	}
	public void setTaskPriority(Integer taskPriority) {
		this.taskPriority = taskPriority;
	}
	public Long getLogUsed() {
		return logUsed;
	}
	public void setLogUsed(Long logUsed) {
		this.logUsed = logUsed;
	}
	public String getWaitResource() {
		return waitResource;
	}
	public void setWaitResource(String waitResource) {
		this.waitResource = waitResource;
	}
	public Long getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(Long waitTime) {
		this.waitTime = waitTime;
	}
	public Long getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	public String getTransactionName() {
		return transactionName;
	}
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}
	public java.time.ZonedDateTime getLastTranStarted() {
		return lasttranStarted;
	}
	/**
	 * The parameter is spelled lastTranStarted while the field is lasttranStarted; this assigns
	 * the field.
	 */
	public void setLastTranStarted(java.time.ZonedDateTime lastTranStarted) {
		this.lasttranStarted = lastTranStarted;
	}
	public String getXdes() {
		return xdes;
	}
	public void setXdes(String xdes) {
		this.xdes = xdes;
	}
	public String getLockMode() {
		return lockMode;
	}
	public void setLockMode(String lockMode) {
		this.lockMode = lockMode;
	}
	public Long getSchedulerId() {
		return schedulerId;
	}
	public void setSchedulerId(Long schedulerId) {
		this.schedulerId = schedulerId;
	}
	public Long getKpId() {
		return kpid;
	}
	public void setKpid(Long kpid) {
		this.kpid = kpid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Long getSpid() {
		return spid;
	}
	public void setSpid(Long spid) {
		this.spid = spid;
	}
	public Long getSbid() {
		return sbid;
	}
	public void setSbid(Long sbid) {
		this.sbid = sbid;
	}
	public Long getEcid() {
		return ecid;
	}
	public void setEcid(Long ecid) {
		this.ecid = ecid;
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	public Integer getTranCount() {
		return tranCount;
	}
	public void setTranCount(Integer tranCount) {
		this.tranCount = tranCount;
	}
	public java.time.ZonedDateTime getLastBatchStarted() {
		return lastBatchStarted;
	}
	public void setLastBatchStarted(java.time.ZonedDateTime lastBatchStarted) {
		this.lastBatchStarted = lastBatchStarted;
	}
	public java.time.ZonedDateTime getLastBatchCompleted() {
		return lastBatchCompleted;
	}
	public void setLastBatchCompleted(java.time.ZonedDateTime lastBatchCompleted) {
		this.lastBatchCompleted = lastBatchCompleted;
	}
	public java.time.ZonedDateTime getLastAttention() {
		return lastAttention;
	}
	public void setLastAttention(java.time.ZonedDateTime lastAttention) {
		this.lastAttention = lastAttention;
	}
	public String getClientApp() {
		return clientApp;
	}
	public void setClientApp(String clientApp) {
		this.clientApp = clientApp;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Long getHostPid() {
		return hostPid;
	}
	public void setHostPid(Long hostPid) {
		this.hostPid = hostPid;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getIsolationLevel() {
		return isolationLevel;
	}
	public void setIsolationLevel(String isolationLevel) {
		this.isolationLevel = isolationLevel;
	}
	public Long getXactId() {
		return xactId;
	}
	public void setXactId(Long xactId) {
		this.xactId = xactId;
	}
	public Integer getCurrentDb() {
		return currentDb;
	}
	public void setCurrentDb(Integer currentDb) {
		this.currentDb = currentDb;
	}
	public String getCurrentDbName() {
		return currentDbName;
	}
	public void setCurrentDbName(String currentDbName) {
		this.currentDbName = currentDbName;
	}
	public Long getLockTimeout() {
		return lockTimeout;
	}
	public void setLockTimeout(Long lockTimeout) {
		this.lockTimeout = lockTimeout;
	}
	public Long getClientOption1() {
		return clientOption1;
	}
	public void setClientOption1(Long clientOption1) {
		this.clientOption1 = clientOption1;
	}
	public Long getClientOption2() {
		return clientOption2;
	}
	public void setClientOption2(Long clientOption2) {
		this.clientOption2 = clientOption2;
	}
	public ExecutionStack getExecutionStack() {
		return executionStack;
	}
	public void setExecutionStack(ExecutionStack executionStack) {
		this.executionStack = executionStack;
	}
	public InputBuf getInputBuf() {
		return inputBuf;
	}
	/**
	 * Replaces the instance created at construction, so a reference obtained earlier from
	 * getInputBuf is no longer the one this Process holds.
	 */
	public void setInputBuf(InputBuf inputBuf) {
		this.inputBuf = inputBuf;
	}
	
	
	/**
	 * Prints every field, with null ones shown as the text null; executionStack and inputBuf
	 * appear through their own toString. kpid is printed before status, the reverse of their
	 * declaration order. The 35 placeholders and 35 arguments must stay matched in count and
	 * order, or labels and values shift, and missing arguments make String.format throw.
	 */
	@Override
	public String toString() {
		return String.format("%s [id=%s, taskpriority=%s, logused=%s," +
				" waitresource=%s, waittime=%s, ownerId=%s, transactionname=%s, lasttranstarted=%s, XDES=%s, lockMode=%s, schedulerid=%s," +
				" kpid=%s, status=%s, spid=%s, sbid=%s, ecid=%s, priority=%s, trancount=%s, lastbatchstarted=%s," +
				" lastbatchcompleted=%s, lastattention=%s, clientapp=%s, hostname=%s, hostpid=%s, loginname=%s," +
				" isolationlevel=%s, xactid=%s, currentdb=%s, currentdbname=%s, lockTimeout=%s,"+
				" clientoption1=%s, clientoption2=%s, executionStack=%s, inputBuf=%s]",
				getClass().getSimpleName(), id, taskPriority, logUsed, waitResource, waitTime, ownerId, transactionName,
				lasttranStarted, xdes, lockMode, schedulerId, kpid, status, spid, sbid, ecid, priority, tranCount,
				lastBatchStarted, lastBatchCompleted, lastAttention, clientApp, hostName, hostPid, loginName, isolationLevel,
				xactId, currentDb, currentDbName, lockTimeout, clientOption1, clientOption2, executionStack,
				inputBuf);
	}
	
	



	
}
