/*
 * Measures how many temporary tables a MySQL or MariaDB server creates per second by sampling a
 * cumulative counter twice and dividing the difference by the elapsed whole seconds. Subclasses
 * supply only the counter query and the name under which the last sample is stored. A test run
 * takes both samples in one call, with a sleep between them. A normal run reads the previous
 * sample from a stored alert state and then overwrites it with the current one, so the first
 * normal run only records a baseline and reports nothing.
 */
package com.zaltadex.iwc.alerts.definitions.temporarytables;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertState;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractTemporaryTablesCreationRateAlert extends AbstractAlertTask
{
	@Override
	public boolean supportsDatabaseType(DatabaseType type)
	{
		return type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
	}
	
	@Override
	public AlertResultType getResultType()
	{
		return AlertResultType.NUMBER;
	}
	
	protected abstract String getCurrentTempTablesCountSQL();
	protected abstract String getAlertStateName();
	
	@Override
	protected void runAlert() throws Exception
	{
		final TemporaryTableDao dao = new TemporaryTableDao();
		if (isTestRun())
		{
			// A missing or non-numeric TEST_TIME_DELTA fails the test run, because
			// NumberUtils.isNumber is false for null.
			final String testTimeDelta = getAlertParameterMap().get("TEST_TIME_DELTA");
			if (!NumberUtils.isNumber(testTimeDelta))
			{
				throw new IllegalStateException("Test Time Delta (TEST_TIME_DELTA system parameter) is not defined");
			}
			final int testDeltaMillis = NumberUtils.toInt(testTimeDelta, 10) * 1000; // default 10 secs
			final long startMillis = System.currentTimeMillis();
			final long initialCount = dao.getLong(getCurrentTempTablesCountSQL());
			// An interrupted sleep is ignored, and the rate is still computed from the time that
			// actually passed.
			try { Thread.sleep(testDeltaMillis); } catch (Exception e) {}
			final long endMillis = System.currentTimeMillis();
			calculateAndAddResult(dao.getLong(getCurrentTempTablesCountSQL()), initialCount, endMillis, startMillis);
		}
		else
		{
			final Integer databaseId = getDatabase().getId();
			final int alertId = NumberUtils.toInt(getAlertId());
			if (alertId <= 0)
			{
				logger.warn("Alert ID not a positive number: {}", alertId);
				return;
			}
			
			final ZonedDateTime time = ZonedDateTime.now();
			final long currentCount = dao.getLong(getCurrentTempTablesCountSQL());
			final List<AlertState> alertStates = getAlertStateDao().getAlertStates(alertId, databaseId);
			
			// Keeps only the last state the DAO returned, deleting the others from both the
			// repository and the list, so index 0 below is the one left.
			if (alertStates.size() > 1)
			{
				logger.warn("Too many previous Temporary (Disk) Tables Creation Rate results in the Repository: {}", alertStates);
				for (Iterator<AlertState> iterator = alertStates.iterator(); iterator.hasNext();) 
				{
					AlertState state = iterator.next();
					if (iterator.hasNext())
					{
						getAlertStateDao().deleteAlertState(state.getAlertId(), 
							state.getDatabaseId(), 
							state.getName(), 
							state.getIndex());
						iterator.remove();
					}
				}
			}
			
			// First run for this alert and database: store the baseline count and add no result.
			if (alertStates.isEmpty())
			{
				logger.debug("Saving first Temporary (Disk) Tables Count result into the Repository");
				AlertState state = new AlertState().setAlertId(alertId)
					.setDatabaseId(databaseId)
			 		.setName(getAlertStateName())
			 		.setValue(String.valueOf(currentCount))
					.setStateDate(time);
				getAlertStateDao().insertAlertState(state);
				return;
			}
			
			AlertState state = alertStates.get(0);
			try
			{
				long previousCount = NumberUtils.toLong(state.getValue(), 0);
				long previousTimeMillis = state.getStateDate().toInstant().toEpochMilli();
				calculateAndAddResult(currentCount, previousCount, time.toInstant().toEpochMilli(), previousTimeMillis);
			}
			finally
			{
				// Runs even if the calculation throws, so the next run measures from this sample.
				state.setValue(String.valueOf(currentCount))
					.setStateDate(time);
				getAlertStateDao().updateAlertState(state);
			}
		}
	}
	
	
	/**
	 * Elapsed time is cut to whole seconds by long division before the double division: going from
	 * 100 to 130 tables over 15,400 ms gives 30 / 15 = 2.0 per second.
	 */
	private void calculateAndAddResult(long currentCount, long previousCount, long currentTimeMillis, long previousTimeMillis)
	{
		// this will show X temp (disk) tables being created per second
		final double scaledValue = ((double)(currentCount - previousCount)) / ((currentTimeMillis - previousTimeMillis) / 1000L);
		addResultValue(new NumericAlertResultValue(scaledValue, 2));	
	}
	
	
	protected class TemporaryTableDao extends AlertTaskDao
	{
		protected TemporaryTableDao()
		{
			super(getDatabaseDataSource());
		}
		
		public long getLong(final String sql)
		{
			final Map<String, String> map = runNameValueSql(sql);
			if (map.isEmpty())
			{
				logger.warn("SQL '{}' did not return at least one name-value: {}", sql, map);
				return 0;
			}
			// Returns the first value of the name-value result; an empty result or a non-numeric
			// value gives 0.
			return NumberUtils.toLong(map.values().iterator().next());
		}		
	}
}
