/*
 * Hands out vSphere connections from a commons-pool GenericObjectPool whose settings are exposed
 * as pass-through setters and getters. setServer builds the connection properties and installs a
 * VSpherePooledConnectionFactory, so it must run before the first getConnection. This datasource
 * is also the close listener: a borrower's close() on a pooled connection comes back here and
 * becomes a return to the pool. destroy() empties the idle connections, while close() shuts down
 * the pool itself.
 */
package com.zaltadex.idc.vsphere.datasource.pool;

import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.exceptions.VSphereConnectionAcquisitionException;
import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import org.apache.commons.pool.impl.GenericObjectPool;

public class VSpherePooledDatasource implements VSphereDatasource, VSpherePooledConnectionCloseListener {

    private GenericObjectPool connectionPool;
    private VSphereServer server;
    private VSphereConnectionProperties connectionProperties;

    /**
     * The pool starts with its library defaults and no factory; setServer supplies the factory.
     */
    public VSpherePooledDatasource() {
        connectionPool = new GenericObjectPool();
    }

    public void setMaxActive(int maxActive) {
        connectionPool.setMaxActive(maxActive);
    }

    public int getMaxActive() {
        return connectionPool.getMaxActive();
    }

    /**
     * Takes one of GenericObjectPool's WHEN_EXHAUSTED byte codes, which decide whether a borrow on
     * a full pool fails, blocks up to maxWait, or grows the pool.
     */
    public void setWhenExhaustedAction(byte whenExhaustedAction) {
        connectionPool.setWhenExhaustedAction(whenExhaustedAction);
    }

    public void setMaxWait(long maxWait) {
        connectionPool.setMaxWait(maxWait);
    }

    public long getMaxWait() {
        return connectionPool.getMaxWait();
    }

    public void setMaxIdle(int maxIdle) {
        connectionPool.setMaxIdle(maxIdle);
    }

    public int getMaxIdle() {
        return connectionPool.getMaxIdle();
    }

    public void setMinIdle(int minIdle) {
        connectionPool.setMinIdle(minIdle);
    }

    public int getMinIdle() {
        return connectionPool.getMinIdle();
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        connectionPool.setTestOnBorrow(testOnBorrow);
    }

    public void setTestOnReturn(boolean testOnReturn) {
        connectionPool.setTestOnReturn(testOnReturn);
    }

    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        connectionPool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }

    public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        connectionPool.setTestWhileIdle(testWhileIdle);
    }

    public void setSoftMinEvictableIdleTimeMillis(long softMinEvictableIdleTimeMillis) {
        connectionPool.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
    }

    /**
     * @param server the VSphereServer for which this pooled datasource allows connections
     */
    public void setServer(VSphereServer server, String username, char[] password) {
        this.server = server;
        // The username and password are folded into the connection properties here and are not
        // kept as separate fields.
        this.connectionProperties = server.getConnectionProperties(username, password);

        // Passing this object as the listener is what routes each pooled connection's close() back
        // to connectionClosed below.
        VSpherePooledConnectionFactory factory = new VSpherePooledConnectionFactory(connectionProperties, this);
        connectionPool.setFactory(factory);
    }

    @Override
    public VSphereServer getServer() {
        return server;
    }

    @Override
    public VSphereConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    public int getNumActive() {
        return connectionPool.getNumActive();
    }

    public int getNumIdle() {
        return connectionPool.getNumIdle();
    }

    // This returns a pooled connection that must be released via .close()
    @Override
    public VSphereConnection getConnection() {
        // borrowObject may create, activate and, with testOnBorrow, validate a connection; any
        // failure, including a wait that times out on an exhausted pool, surfaces as
        // VSphereConnectionAcquisitionException.
        try {
            return (VSphereConnection) connectionPool.borrowObject();
        } catch (Exception e) {
            throw new VSphereConnectionAcquisitionException(e);
        }
    }

    /**
     * Called from VSpherePooledConnection.close(); returnObject passivates the connection, so a
     * second close() by the same caller throws IllegalStateException. If this method throws, the
     * connection logs itself out instead.
     */
    @Override
    public void connectionClosed(VSpherePooledConnection connection) throws Exception {
        connectionPool.returnObject(connection);
    }

    @Override
    public void destroy() {
        connectionPool.clear();
    }

    @Override
    public void close() throws Exception {
        connectionPool.close();
    }
}
