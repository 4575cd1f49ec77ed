package com.zaltadex.idc.database.jms;

import com.zaltadex.idc.database.jms.activemq.SerializationDeferredActiveMQObjectMessage;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.support.JmsUtils;

/**
 * Sends serializable objects as object messages to the configured destination.
 */
public class JmsProducer extends JmsAccessor implements InitializingBean {
    // instance variables
    private MessageProducer producer;

    /**
     * Open the connection and session and create the message producer.
     */
    @Override
    public void afterPropertiesSet() {
        // The session must exist before createProducer is called.
        super.afterPropertiesSet();
        producer = createProducer();
    }

    @Override
    public void destroy() {
        logger.trace("Closing JMS message producer [{}].", producer);
        // Closed before the session and connection in super.destroy.
        JmsUtils.closeMessageProducer(producer);
        super.destroy();
    }

    /**
     * Send the given object wrapped in a {@link SerializationDeferredActiveMQObjectMessage}.
     *
     * @param data the object to send
     * @throws org.springframework.jms.JmsException if sending fails
     */
    public void send(Serializable data) {
        try {
            // Binding the message to the connection lets its copy keep the object unserialized
            // when the connection defers serialization; this cast requires an ActiveMQ connection.
            SerializationDeferredActiveMQObjectMessage message =
                    new SerializationDeferredActiveMQObjectMessage(connection);
            ((ObjectMessage) message).setObject(data);
            producer.send(message);
        } catch (JMSException ex) {
            throw convertJmsAccessException(ex);
        }
    }
}
