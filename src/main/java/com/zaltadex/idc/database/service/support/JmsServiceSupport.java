/*
 * Holds an injected JMS producer and consumer and gives subclasses send and receive helpers that
 * each fail with IllegalStateException when their side is unset; send also drops empty wait-event
 * lists instead of publishing them.
 */
package com.zaltadex.idc.database.service.support;

import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.jms.JmsConsumer;
import com.zaltadex.idc.database.jms.JmsProducer;
import com.zaltadex.idc.database.service.Service;

import java.io.Serializable;

/**
 * JMS aware service.
 * 
 */
public class JmsServiceSupport extends ServiceSupport implements Service {

    private JmsConsumer jmsConsumer;

    private JmsProducer jmsProducer;

    public JmsConsumer getJmsConsumer() {
        return jmsConsumer;
    }

    public void setJmsConsumer(JmsConsumer jmsConsumer) {
        this.jmsConsumer = jmsConsumer;
    }

    public JmsProducer getJmsProducer() {
        return jmsProducer;
    }

    public void setJmsProducer(JmsProducer jmsProducer) {
        this.jmsProducer = jmsProducer;
    }

    protected void send(Serializable payload) {
        // This check comes first, so an unset producer fails even for a payload that would have
        // been skipped.
        if (jmsProducer == null) {
            throw new IllegalStateException("jmsProducer not set!");
        }
        boolean sent = true;
        // Only an empty SQLWaitEventList is dropped; any other payload, including null, goes to
        // the producer.
        if (payload instanceof SQLWaitEventList) {
            sent = payload != null && !((SQLWaitEventList) payload).isEmpty();
        }

        if (sent) {
            jmsProducer.send(payload);
        }

    }

    protected Object receive() {
        if (jmsConsumer == null) {
            throw new IllegalStateException("jmsConsumer not set!");
        }

        // Hands back the consumer's result as a plain Object, with no conversion.
        return jmsConsumer.receive();

    }

}
