/*
 * Removes a named topic from the ActiveMQ broker through JMX by invoking the broker MBean's
 * removeTopic operation. Both the topic name and the MBean server must be set before destroy is
 * called, or the assertions throw.
 */
package com.zaltadex.idc.database.jms.activemq;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ActiveMQTopicDestroyer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQTopicDestroyer.class);

    private String name;
    private MBeanServer mBeanServer;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    public void destroy() {
        Assert.notNull(this.name, "Required property 'name' empty or not set!");
        Assert.notNull(this.mBeanServer, "Required property 'mBeanServer' not set!");

        try {
            LOGGER.trace("Removing destination [{}] from ActiveMQ JMS broker.", this.name);

            // The broker MBean is looked up under the fixed name with BrokerName=localhost; the
            // signature array must match the single String argument for the MBean server to pick
            // the operation.
            mBeanServer.invoke(new ObjectName("org.apache.activemq:BrokerName=localhost,Type=Broker"), "removeTopic", new Object[]{this.name}, new String[]{"java.lang.String"});
        } catch (Exception ex) {
            // Any failure of the JMX call, including a bad object name, is logged at debug level
            // and not rethrown.
            LOGGER.debug("Failed to destroy JMS destination [{}] due to: {}", this.name, ex.getMessage());
        }
    }

}
