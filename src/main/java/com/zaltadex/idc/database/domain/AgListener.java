package com.zaltadex.idc.database.domain;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;

import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.util.Assert;

/**
 * Represents the Availability Group Listener.
 */
public class AgListener {
    /**
     * All fields except agName and isDistributed are exposed as Optional because they may be null.
     */
    private final String dnsName;
    private final String agName;
    private final String port;
    private final String ip;
    private final boolean isDistributed;


    /**
     * Instantiate AgListener.
     * @param dnsName dnsName of the Listener
     * @param agName related named of Availability Group
     * @param port port number
     * @param ip ip
     * @param isDistributed if this is a distributed Listener
     */
    public AgListener(String dnsName, String agName, String port, String ip, boolean isDistributed) {
        this.dnsName = dnsName;
        this.agName = agName;
        this.port = port;
        this.ip =  ip;
        this.isDistributed = isDistributed;
    }
    
    /**
     * Getter.
     * @return dnsName.
     */
    public Optional<String> getDnsName() {
        return Optional.ofNullable(dnsName);
    }
    /**
     * Getter.
     * @return agName.
     */
    public String getAgName() {
        return agName;
    }
    /**
     * Getter.
     * @return port.
     */
    public Optional<String> getPort() {
        return Optional.ofNullable(port);
    }
    /**
     * Getter.
     * @return ip.
     */
    public Optional<String> getIp() {
        return Optional.ofNullable(ip);
    }
    /**
     * Getter.
     * @return if is distributed.
     */
    public boolean isDistributed() {
        return isDistributed;
    }
    /**
     * Checks if the monitored database provided is the database going through the AG listener.
     * @param monitoredDatabaseProperties MonitoredDatabaseProperties instance.
     * @return If monitored database IS the listener.
     */
    public boolean isMonDbTheListener(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        Assert.notNull(monitoredDatabaseProperties, "MonitoredDatabaseProperties can't be null.");

        return isMonDbTheListener(monitoredDatabaseProperties.getHost(), monitoredDatabaseProperties.getPort());
    }
    /**
     * Checks if the monitored database provided is the database going through the AG listener.
     * @param dnsName dnsName or Ip address
     * @param port port number
     * @return if the monitored database IS the listener.
     */
    public boolean isMonDbTheListener(String dnsName, String port) {
        // Matches when the port is the same and either the DNS name or the IP is the same.
        Predicate<AgListener> predicate = isSameDnsName(dnsName).or(isSameIp(dnsName));

        // Fails the assertion in isSameDnsName when the host is null or blank. The port is
        // compared as a string, so "1433" and "01433" do not match.
        return isSamePort(port).and(predicate).test(this);
    }

    /**
     * Predicate if the instance has Listener tied.
     * @return if it has a Listener.
     */
    public static Predicate<AgListener> isListenerPresent() {
        return (AgListener dbAgListener) -> dbAgListener.getPort().isPresent()
                && dbAgListener.getIp().isPresent()
                && dbAgListener.getDnsName().isPresent();                
    }
    
    /**
     * Test if the DNS name is the same.
     * @param dnsName dnsName
     * @return if the DNS name is the same.
     */
    public static Predicate<AgListener> isSameDnsName(String dnsName) {
        // Checked when the predicate is built, not when it is tested.
        Assert.hasText(dnsName, "Dns name can't be null.");
        // Only the first label of the given name is compared, ignoring case. For example,
        // "aglsn.corp.local" matches a listener named "AGLSN". The listener's own name is compared
        // whole.
        return (AgListener listener) -> listener.getDnsName().isPresent()
                && listener.getDnsName().get().equalsIgnoreCase(dnsName.split("\\.")[0]);
    }

    /**
     * Test if the IP address is the same.
     * @param ip ip address.
     * @return if the IP is the same.
     */
    public static Predicate<AgListener> isSameIp(String ip) {
        // Exact string equality; no address normalization is done.
        return (AgListener listener) -> listener.getIp().isPresent()
                && listener.getIp().get().equals(ip);
    }

    /**
     * Test if the port is the same.
     * @param port if the provided is the same.
     * @return if the port is the same.
     */
    public static Predicate<AgListener> isSamePort(String port) {
        return (AgListener listener) -> listener.getPort().isPresent()
                && listener.getPort().get().equals(port);
    }
}
