/*
 * Adapts one parsed deadlock process for display by combining its own fields with the shared lock
 * list and the owning DeadlockWrapper. Impact times come from the wrapper's deadlock time and the
 * process's last transaction or batch start. Wait and lock objects come from scanning the lock
 * list for this process id. The SQL text is built from the input buffer and the execution stack
 * frames. DeadlockWrapper.process sets the victim flag after construction.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.idc.database.service.deadlock.xml.ExecutionStack;
import com.zaltadex.idc.database.service.deadlock.xml.Frame;
import com.zaltadex.idc.database.service.deadlock.xml.InputBuf;
import com.zaltadex.idc.database.service.deadlock.xml.Owner;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;
import com.zaltadex.idc.database.service.deadlock.xml.Waiter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.text.DecimalFormat;
import java.time.ZonedDateTime;

public class ProcessWrapper {
	
	private final com.zaltadex.idc.database.service.deadlock.xml.Process process;
	private final ResourceList resourceList;
	private final DeadlockWrapper deadlockWrapper;
	private final Spid spid;
	private boolean victim;

	public ProcessWrapper(DeadlockWrapper deadlockWrapper, com.zaltadex.idc.database.service.deadlock.xml.Process process,
			ResourceList resourceList) {
		this.deadlockWrapper = deadlockWrapper;
		this.process = process;
		this.resourceList = resourceList;
		// The Spid receives this wrapper while the constructor is still running; all other fields
		// are already assigned at that point.
		this.spid = new Spid(this);
	}
	
	/**
	 * The representation of this processes details
	 */
	public com.zaltadex.idc.database.service.deadlock.xml.Process getProcess() {
		return process;
	}
	
	public boolean isVictim() {
		return victim;
	}
	
	public Spid getSpid() {
		return spid;
	}

	public String getLoginName() {
		String s = process.getLoginName();
		if ( StringUtils.isEmpty(s) ) {
			s = "unknown user";
		}
		return s;
	}
	
	public String getClientApp() {
		String s = process.getClientApp();
		if ( StringUtils.isEmpty(s) ) {
			s = "unknown program";
		}
		return s;
	}
	
	public void setVictim(boolean victim) {
		this.victim = victim;
	}
	
	/**
	 * Milliseconds from the process start to the deadlock; for example, a start at 7,500 and a
	 * deadlock at 10,000 give 2,500. Returns 0 when either time is unknown, and goes negative if
	 * the start is later than the deadlock.
	 */
	public long getTotalImpactTime() {
		long t = 0;
		long deadlockTime = deadlockWrapper.getTimeOfDeadlockUtc();
		ZonedDateTime processStart = getStartTime();
		if ( processStart != null && deadlockTime != 0 ) {
			t = deadlockTime - processStart.toInstant().toEpochMilli(); 
		}
		return t;
	}
	
	public String getTotalImpactTimeFormatted() {
		String s = "unknown impact";
		long deadlockTime = deadlockWrapper.getTimeOfDeadlockUtc();
		ZonedDateTime processStart = getStartTime();
		if ( processStart != null && deadlockTime != 0 ) {
			try {
				// Any exception thrown by the formatter is reported as a negative impact time.
				s = DateTimeUtils.dateDifferenceInTime(processStart.toInstant().toEpochMilli(), deadlockTime, true, true);
			} catch ( Exception e ) {
				s = "negative impact time";
			}
		}
		return s;
	}

	/**
	 * Prefers the last transaction start and falls back to the last batch start; returns null when
	 * neither is present.
	 */
	private ZonedDateTime getStartTime() {
		ZonedDateTime s = process.getLastTranStarted();
		if ( s == null ) {
			s = process.getLastBatchStarted();
		} 
		return s;
	}

	public String getWaitTimeFormatted() {
		String result = "unknown wait time";
		Long t = process.getWaitTime();
		if ( t != null ) {
			// Wait time is formatted as a span from 0, the same way as the victim impact in
			// DeadlockListItem.
			result = DateTimeUtils.dateDifferenceInTime(0, t, true, true);
		}
		return result;
	}
	
	/**
	 * Returns the object name of the first lock whose waiter list contains this process id,
	 * skipping locks that have no waiter list; returns null if nothing matches or the id is null.
	 */
	public String getWaitObject() {
		String pid = process.getId();
		if ( pid != null ) {
			for ( ResourceLock l : resourceList.getLocks() ) {
				if ( l.getWaiterList() == null ) {
					continue;
				}
				for ( Waiter w : l.getWaiterList().getWaiters() ) {
					if ( pid.equals(w.getId()) ) {
						return l.getObjectName();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getWaitObject, but over the owner lists.
	 */
	public String getLockObject() {
		String pid = process.getId();
		if ( pid != null ) {
			for ( ResourceLock l : resourceList.getLocks() ) {
				if ( l.getOwnerList() == null ) {
					continue;
				}
				for ( Owner o : l.getOwnerList().getOwners() ) {
					if ( pid.equals(o.getId()) ) {
						return l.getObjectName();
					}
				}
			}
		}
		return null;
	}

	public String getLogUsedFormatted() {
		if ( process.getLogUsed() == null ) {
			return "";
		} else {
			// Groups thousands with the default locale's separator; for example, 1234567 becomes
			// "1,234,567" where that separator is a comma.
			DecimalFormat formatter = new DecimalFormat("#,###");
			return formatter.format(process.getLogUsed()); 
		}
	}
	
	public String getDatabaseName() {
		String dbName = process.getCurrentDbName();
		if ( StringUtils.isEmpty(dbName) ) {
			// Falls back to the deadlock's id-to-name map, which yields "unknown" for an
			// unregistered id.
			dbName = deadlockWrapper.getDatabaseName(process.getCurrentDb());
		}
		return dbName;
	}

	public String getSqlEscaped() {
		return StringUtils.escapeHTML(getSql());
	}
	
	/**
	 * Puts the input buffer text first, or "Unknown" when there is none, then one commented header
	 * and text block per stack frame, numbered from 1.
	 */
	public String getSql() {
		
		StringBuilder sb = new StringBuilder();

		InputBuf inputBuf = process.getInputBuf();
		if ( inputBuf != null ) {
			sb.append("/* InputBuf */").append('\n');
			sb.append(inputBuf.getText().trim());
		}

		// The builder can only be empty here when there is no input buffer, because the header
		// alone makes it non-empty.
		if ( sb.length() == 0 ) {
			sb.append("Unknown");
		}
		
		ExecutionStack executionStack = process.getExecutionStack();
		if ( executionStack != null ) {
			int frameNr = 1;
			for ( Frame f : executionStack.getFrames() ) {
				sb.append("\n\n/* Frame ").append(frameNr++).append("  procname=").append(f.getProcName()).append(", line=").append(f.getLine());
				// Hash fields are added only when non-empty, so frame headers vary in length.
				if ( StringUtils.isNotEmpty(f.getQueryHash()) ) {
					sb.append(", queryhash=").append(f.getQueryHash());
				}
				if ( StringUtils.isNotEmpty(f.getQueryPlanHash()) ) {
					sb.append(", queryplanhash=").append(f.getQueryPlanHash());
				}
				sb.append(" */").append('\n');
				sb.append(f.getText().trim());
			}
		}
		
		return sb.toString();
	}
}
