/*
 * A Service that is also a JMS MessageListener and reports a poll interval.
 */
package com.zaltadex.idc.database.service;

import javax.jms.MessageListener;

public interface TextPollService extends Service, MessageListener {

    long doTP();

    int getTextPollIntervalMillis();

}
