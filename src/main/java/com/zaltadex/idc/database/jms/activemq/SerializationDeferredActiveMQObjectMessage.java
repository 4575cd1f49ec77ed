package com.zaltadex.idc.database.jms.activemq;

import javax.jms.Connection;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.Message;

/**
 * An ActiveMQObjectMessage that keeps its object unserialized when copied,
 * as long as the connection defers object message serialization.
 */
public class SerializationDeferredActiveMQObjectMessage extends ActiveMQObjectMessage implements ObjectMessage {
    public SerializationDeferredActiveMQObjectMessage() {
        super();
    }

    public SerializationDeferredActiveMQObjectMessage(Connection connection) {
        super();
        // Throws ClassCastException for any connection that is not an ActiveMQConnection.
        this.setConnection((ActiveMQConnection) connection);
    }

    /**
     * Copy this message, passing the object on as is. The object is serialized into the content
     * only when there is no connection or the connection does not defer object message serialization.
     */
    @Override
    public Message copy() {
        SerializationDeferredActiveMQObjectMessage copy = new SerializationDeferredActiveMQObjectMessage();
        // The base copy carries headers and connection; the object field is set by hand because
        // the base copy would not share it.
        super.copy(copy);
        copy.object = this.object;
        // Content is cleared so the copy never holds a stale serialized form alongside the live
        // object.
        copy.setContent(null);

        ActiveMQConnection activeMQConnection = copy.getConnection();
        // Without deferral the object is serialized now and dropped, so later changes to the
        // original do not affect the copy.
        if (activeMQConnection == null || !activeMQConnection.isObjectMessageSerializationDefered()) {
            copy.storeContent();
            copy.object = null;
        }
        return copy;
    }
}
