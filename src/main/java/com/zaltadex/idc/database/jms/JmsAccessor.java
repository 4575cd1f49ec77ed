package com.zaltadex.idc.database.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Constants;
import org.springframework.jms.JmsException;
import org.springframework.jms.support.JmsUtils;

/**
 * Simple base class for JMS access code. Interprets standard JMS settings such as the
 * {@link #setConnectionFactory ConnectionFactory} and the {@link #setDestination Destination}
 * in a consistent manner in subclasses.
 */
public class JmsAccessor {
    // constants

    private static final Constants sessionConstants = new Constants(Session.class);
    /**
     * Zero means no expiry in JMS; createProducer also compares against this value to decide
     * whether timestamps are needed.
     */
    private static final int DEFAULT_TIME_TO_LIVE = 0;

    // Instance variables

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected ConnectionFactory connectionFactory;
    protected Destination destination;
    protected Connection connection;
    protected Session session;
    private boolean sessionTransacted = false;
    /**
     * Used unless setSessionAcknowledgeMode or setSessionAcknowledgeModeName overrides it; ignored
     * by the JMS provider when the session is transacted.
     */
    private int sessionAcknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
    private long timeToLive = DEFAULT_TIME_TO_LIVE;

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * Set the {@link ConnectionFactory} to use for obtaining JMS {@link javax.jms.Connection Connections}.
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Return the {@link ConnectionFactory} to use for obtaining JMS {@link javax.jms.Connection Connections}.
     */
    public ConnectionFactory getConnectionFactory() {
        return this.connectionFactory;
    }

    /**
     * Set whether to give local transactions to {@link Connection#createSession(boolean, int)}.
     */
    public void setSessionTransacted(boolean sessionTransacted) {
        this.sessionTransacted = sessionTransacted;
    }

    /**
     * Return whether local transactions should be given to {@link Connection#createSession(boolean, int)}.
     */
    public boolean isSessionTransacted() {
        return this.sessionTransacted;
    }

    /**
     * Set the session acknowledgement mode by the name of the corresponding constant in the JMS API: {@code SESSION_TRANSACTED=0}, {@code AUTO_ACKNOWLEDGE=1},
     * {@code CLIENT_ACKNOWLEDGE=2} or {@code DUPS_OK_ACKNOWLEDGE=3}.
     */
    public void setSessionAcknowledgeModeName(String constantName) {
        // Spring Constants throws if the name is not a public static field of Session, so a typo
        // fails at configuration time, not at session creation.
        setSessionAcknowledgeMode(sessionConstants.asNumber(constantName).intValue());
    }

    /**
     * Set the JMS acknowledgement mode.
     *
     * @param sessionAcknowledgeMode The JMS acknowledgement mode: {@link Session#AUTO_ACKNOWLEDGE}, {@link Session#CLIENT_ACKNOWLEDGE}
     *                               or {@link Session#DUPS_OK_ACKNOWLEDGE}
     */
    public void setSessionAcknowledgeMode(int sessionAcknowledgeMode) {
        this.sessionAcknowledgeMode = sessionAcknowledgeMode;
    }

    /**
     * Return the JMS acknowledgement mode.
     */
    public int getSessionAcknowledgeMode() {
        return this.sessionAcknowledgeMode;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * Open and start the JMS connection and create the session.
     * Requires the connection factory and the destination to be set.
     */
    public void afterPropertiesSet() {
        // Checked before any connection is opened, so a misconfigured bean leaves nothing to
        // close.
        if (getConnectionFactory() == null) {
            throw new IllegalArgumentException("connectionFactory is required");
        }
        if (getDestination() == null) {
            throw new IllegalArgumentException("destination is required");
        }
        try {
            this.connection = createConnection(connectionFactory);
            // The connection is started before the session is made so consumers created later
            // receive messages at once.
            this.connection.start();
            this.session = createSession(this.connection);
        } catch (JMSException ex) {
            // Callers see Spring's unchecked JmsException, never the checked JMSException.
            throw convertJmsAccessException(ex);
        }
    }

    /**
     * Session is closed before the connection it belongs to; JmsUtils tolerates nulls, so destroy
     * after a failed afterPropertiesSet does not throw.
     */
    public void destroy() {
        logger.trace("Closing JMS session [{}].", session);
        JmsUtils.closeSession(session);
        logger.trace("Closing JMS connection [{}].", connection);
        // The true flag stops the connection before closing it.
        JmsUtils.closeConnection(this.connection, true);
    }

    /**
     * Convert the specified checked {@link javax.jms.JMSException JMSException} to a Spring runtime {@link org.springframework.jms.JmsException}.
     *
     * @param ex the original checked {@link javax.jms.JMSException JMSException} to convert
     * @return the Spring runtime {@link org.springframework.jms.JmsException}
     */
    protected JmsException convertJmsAccessException(JMSException ex) {
        return JmsUtils.convertJmsAccessException(ex);
    }

    /**
     * Create a JMS Connection via the given ConnectionFactory.
     *
     * @return the new JMS Connection
     * @throws JMSException if thrown by JMS API methods
     */
    protected Connection createConnection(ConnectionFactory connectionFactory) throws JMSException {
        return connectionFactory.createConnection();
    }

    /**
     * Create a JMS Session. Called by {@link #afterPropertiesSet()}.
     * <p>
     * Can be overridden in subclasses.
     *
     * @param con the JMS Connection to create a Session for
     * @return the new JMS Session
     * @throws JMSException if thrown by JMS API methods
     */
    protected Session createSession(Connection con) throws JMSException {
        return con.createSession(isSessionTransacted(), getSessionAcknowledgeMode());
    }

    protected MessageConsumer createConsumer() {
        try {
            // Requires afterPropertiesSet to have run first; session and destination are null
            // until then.
            return session.createConsumer(destination);
        } catch (JMSException ex) {
            throw convertJmsAccessException(ex);
        }
    }

    /**
     * Create a non-persistent JMS MessageProducer for the destination, with message IDs disabled
     * and timestamps disabled when no time to live is set.
     *
     * @return the new JMS MessageProducer
     */
    protected MessageProducer createProducer() {
        try {
            MessageProducer messageProducer = session.createProducer(destination);
            messageProducer.setDisableMessageID(true);
            // With a time to live of zero nothing expires, so the timestamp is skipped; a positive
            // value needs it to compute expiry.
            messageProducer.setDisableMessageTimestamp(this.getTimeToLive() == DEFAULT_TIME_TO_LIVE);
            // Non-persistent delivery means messages are lost if the broker restarts.
            messageProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            messageProducer.setTimeToLive(this.getTimeToLive());
            return messageProducer;
        } catch (JMSException ex) {
            throw convertJmsAccessException(ex);
        }
    }
}
