/*
 * JMS listener that stores each MetricsResult carried in an ObjectMessage as the latest value for
 * the monitored database, through DatabaseMetricDataProviderService. onMessage is synchronized, so
 * one instance handles one message at a time. The database name sits in the logging MDC for the
 * duration of the call.
 */
package com.zaltadex.idc.database.metrics.service;

import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricDataProviderService;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class MetricsResultCachingService extends ServiceSupport implements MessageListener, InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetricsResultCachingService.class);

	private DatabaseMetricDataProviderService databaseMetricDataProviderService;

	public void setDatabaseMetricDataProviderService(DatabaseMetricDataProviderService databaseMetricDataProviderService) {
		this.databaseMetricDataProviderService = databaseMetricDataProviderService;
	}

	@Override
	public synchronized void onMessage(Message message) {
		try {
			MDC.put("name", getMonitoredDatabaseProperties().getName());
			// Casting null succeeds, so a null message gets to the Assert below; a message that is
			// not an ObjectMessage fails here with ClassCastException.
			ObjectMessage objectMessage = (ObjectMessage)message;
			Assert.notNull(message, "JMS message should not be null");
			MetricsResult[] resultsArray = (MetricsResult[]) objectMessage.getObject();
			Assert.notNull(resultsArray, "metrics results array should not be null");
			for (int i = 0; i < resultsArray.length; ++i) {
				MetricsResult result = resultsArray[i];
				Assert.notNull(result,"metrics result object should not be null");
				databaseMetricDataProviderService.setLatestValue(getMonitoredDatabaseProperties(), result);
			}
		} catch (Exception exception) {
			LOGGER.error(exception.getMessage(),exception);
			// Any failure, including a null element that stops the loop after earlier results were
			// stored, is logged and rethrown unchecked to the caller.
			throw new RuntimeException(exception);
       	} finally {
			// clear() drops every MDC key on this thread, not only name.
			MDC.clear();
		}
	}

}
