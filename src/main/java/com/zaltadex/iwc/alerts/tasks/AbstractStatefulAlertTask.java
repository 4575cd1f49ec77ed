/*
 * Runs a stateful alert by comparing the current sample with the one stored from the previous run.
 * In a normal run, processStatefulAlert loads the saved state for the alert and database and keeps
 * only one state. It then either inserts a first state or passes the current and previous values,
 * with their times, to the subclass's calculateAndAddResult, and finally overwrites the stored
 * state. A test run instead takes two samples separated by the TEST_TIME_DELTA delay. Subclasses
 * supply the sample, its parsing from text and the state name.
 */
package com.zaltadex.iwc.alerts.tasks;

import com.zaltadex.iwc.alerts.AlertState;

import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractStatefulAlertTask<T> extends AbstractAlertTask {
	
	@Override
	protected void runAlert() throws Exception {
	    if ( isTestRun() ) {
	        runTestAlert();
	    } else {
	        T currentResult = getCurrentRunResult();
	        processStatefulAlert(currentResult);
	    }
	}
	
	public void runTestAlert() {
	    // Resolved before any sampling, so a missing parameter aborts the test run before the
	    // first query.
	    int testTimeDeltaMillis = getTestTimeDeltaMillis();
	    ZonedDateTime previousTime = ZonedDateTime.now();
	    T previousResult = getCurrentRunResult();
	    try {
	        Thread.sleep(testTimeDeltaMillis);
	    } catch ( Exception e ) {
	    }
	    ZonedDateTime currentTime = ZonedDateTime.now();
	    // A fresh sample is taken here, so the two results passed on are separated by the delay.
	    calculateAndAddResult(getCurrentRunResult(), previousResult, currentTime, previousTime);
	}
	
	/**
	 * Find the test time delta for this alert, read from the TEST_TIME_DELTA parameter.  If none is
	 * found, an exception is thrown, stopping execution of the test run.
	 * 
	 * @return the test time delta in milliseconds
	 */
	
	private int getTestTimeDeltaMillis() {
        String ttSysParm = getAlertParameterMap().get("TEST_TIME_DELTA");
        if ( !NumberUtils.isNumber(ttSysParm) ) {
            throw new IllegalStateException("Test Time Delta (TEST_TIME_DELTA system parameter) is not defined");
        }
        // The parameter is in seconds, so "5" gives 5000 ms; a value toInt cannot parse falls back
        // to 10 seconds.
        return NumberUtils.toInt(ttSysParm, 10) * 1000;
	    
	}	
	public abstract T getCurrentRunResult();

	protected void processStatefulAlert(T currentResult) {
		// toInt yields 0 for a non-numeric id, so such ids stop here too.
		int alertId = NumberUtils.toInt(getAlertId());
		if ( alertId <= 0 ) {
			logger.warn("Alert ID not a positive number: {}", alertId);
			return;
		}
		
		Integer databaseId = getDatabase().getId();
		if ( databaseId == null ) {
			logger.warn("Database ID not a number");
			return;
		}
		
		ZonedDateTime currentTime = ZonedDateTime.now();

		List<AlertState> previousStates = getAlertStateDao().getAlertStates(alertId, databaseId);
		if ( previousStates.size() > 1 ) {
			logger.warn("Too many previous {} alert states in the Repository: {}", getAlertStateName(), previousStates);
			Iterator<AlertState> iterator = previousStates.iterator();
			// Deletes every state except the last one in list order, leaving a single entry for
			// get(0) below.
			while ( iterator.hasNext() ) {
				AlertState previousState = iterator.next();
				if ( iterator.hasNext() ) {
					getAlertStateDao().deleteAlertState(
							previousState.getAlertId(), 
							previousState.getDatabaseId(), 
							previousState.getName(), 
							previousState.getIndex());
					iterator.remove();
				}
			}
		}
		
		// On the first run there is nothing to compare with, so only the sample is saved and no
		// result is calculated.
		if ( previousStates.isEmpty() ) {
			AlertState previousState;
			logger.debug("Saving first {} alert state into the Repository", getAlertStateName());
			previousState = new AlertState()
					.setAlertId(alertId)
					.setDatabaseId(databaseId)
					.setName(getAlertStateName())
					.setValue(String.valueOf(currentResult))
					.setStateDate(currentTime);
			getAlertStateDao().insertAlertState(previousState);
		}
		else {
			AlertState previousState = previousStates.get(0);
			try {
				calculateAndAddResult(currentResult, fromString(previousState.getValue()), currentTime, previousState.getStateDate());
			}
			finally {
				previousState.setValue(String.valueOf(currentResult)).setStateDate(currentTime);
				getAlertStateDao().updateAlertState(previousState);
			}
		}
	}
	
	protected abstract String getAlertStateName();
	
	protected void calculateAndAddResult(T currentState, T previousState) {
		// Null times mean the calculation gets no time span.
		calculateAndAddResult(currentState, previousState, null, null);
	}
	
	protected abstract void calculateAndAddResult(T currentState, T previousState, 
			ZonedDateTime currentTime, ZonedDateTime lastTime);
	
	protected abstract T fromString(String value);

    protected AlertTaskDao getDatabaseAlertDao() {
        return getAlertDao(getDatabaseDataSource());
    }
}
