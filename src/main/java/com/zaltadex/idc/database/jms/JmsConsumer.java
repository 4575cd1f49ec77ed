/*
 * Polls the configured destination for object messages without blocking. afterPropertiesSet must
 * run before receive, because the superclass opens the connection and session that the consumer is
 * built from; destroy closes the consumer first and then lets the superclass close the session and
 * connection.
 */
package com.zaltadex.idc.database.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.support.JmsUtils;

/**
 * Receives object messages from the configured destination without blocking.
 */
public class JmsConsumer extends JmsAccessor implements InitializingBean {
    // instance variables
    private MessageConsumer consumer;

    /**
     * Open the connection and session and create the message consumer.
     */
    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        consumer = createConsumer();
    }

    @Override
    public void destroy() {
        logger.trace("Closing JMS message consumer [{}].", consumer);
        JmsUtils.closeMessageConsumer(consumer);
        super.destroy();
    }

    public Object receive() {
        // Stays null when no message is waiting, so receive returns null immediately instead of
        // blocking until one arrives.
        Serializable result = null;
        try {
            ObjectMessage message = (ObjectMessage) consumer.receiveNoWait();
            if (message != null) {
                result = message.getObject();
            }
            return result;
        } catch (JMSException ex) {
            throw convertJmsAccessException(ex);
        }
    }
}
