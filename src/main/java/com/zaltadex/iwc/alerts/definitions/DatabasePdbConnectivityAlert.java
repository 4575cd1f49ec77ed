/*
 * Connectivity alert whose DAO takes its retry limit from ALERT_CONNECTION_ATTEMPTS, defaulting to
 * 3, and spreads the GRACE_PERIOD parameter, given in minutes, across the attempts.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.alerts.definitions.dao.ConnectivityAlertDao;

public class DatabasePdbConnectivityAlert extends DatabaseConnectivityAlert
{
    @Override
    protected ConnectivityAlertDao getConnectivityAlertDaoInstance()
    {
        return new ConnectivityAlertDao(getDatabaseAlert(), getRepositoryDataSource())
        {

            @Override
            public int getMinimumTimeBetweenAttempts()
            {
                // The grace period is divided among the gaps between attempts: GRACE_PERIOD 15
                // with 3 attempts gives 900 / 2 = 450 seconds. A limit below 2 uses a divisor of
                // 1.
                int baseNumber = getMaximumNumberOfAttempts() - 1;
                if (baseNumber <= 0) {
                    baseNumber = 1;
                }
                
                int gracePeriod = Integer.parseInt(getDatabaseAlert().getUserDefinedParameters().get("GRACE_PERIOD")) * 60; // minutes converted to seconds
                return gracePeriod / baseNumber;
            }

            @Override
            public int getMaximumNumberOfAttempts()
            {
                return getNumericParameter(Parameter.ALERT_CONNECTION_ATTEMPTS, 3);
            }
            
        };
    }
}
