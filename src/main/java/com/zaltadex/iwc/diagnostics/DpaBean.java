/*
 * Gathers diagnostic facts about this server and its repository database for display: monitor
 * counts from the database manager, the process time zone, and host names with IPv4 addresses.
 * Server, repository host and repository version details are worked out once in the constructor
 * and kept as strings. Each of the three lookups has its own try block, so a failure in one leaves
 * only its own field null and logs an error. With null repository properties none of them is
 * filled and coLocated stays false, while the monitor counts are read afresh on each call.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.utils.HeapMemoryUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DpaBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private DatabaseManager databaseManager;
    private boolean coLocated = false;
    private String dpaServer = null;
    private String repoServer = null;
    private String repoInfo = null;

    DpaBean(RepositoryProperties rp, DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;

        initializeServerInfo(rp);
    }

    public int getNumberOfMonitors() {
        // -1 means no database manager is available, which keeps it apart from a real count of
        // zero monitors.
        if (databaseManager == null) {
            return -1;
        }
        return databaseManager.getDatabaseMonitors().length;
    }

    public int getNumberOfRunningMonitors() {
        if (databaseManager == null) {
            return -1;
        }
        return (int) Arrays.stream(databaseManager.getDatabaseMonitors())
                .filter(DatabaseMonitor::isRunning)
                .count();
    }

    /**
     * Fixed upper limit taken from HeapMemoryUtils, independent of the database manager.
     */
    public int getMaxNumberOfMonitors() {
        return HeapMemoryUtils.LEVEL_FOUR_MAX_DATABASES;
    }

    public String getDpaServer() {
        return dpaServer;
    }

    /**
     * Uses the raw offset, so daylight saving is not reflected. Example: an offset of -5h30m gives
     * hours -5 and minutes -330 - (-300) = -30, made positive, printing GMT-5:30; when hours is
     * zero or negative the sign comes from the number itself.
     */
    public String getDpaTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        minutes = Math.abs(minutes);

        if (hours > 0) {
            return String.format("%s (GMT+%d:%02d)", tz.getID(), hours, minutes);
        }
        else {
            return String.format("%s (GMT%d:%02d)", tz.getID(), hours, minutes);
        }
    }

    public String getRepoServer() {
        return repoServer;
    }

    public String getRepoInfo() {
        return repoInfo;
    }

    public boolean isCoLocated() {
        return this.coLocated;
    }

    private void initializeServerInfo(RepositoryProperties rp) {
        // dpaServer
        if (rp != null) {
            try {
                String serverName = ServerInfoUtils.getServerMachineName();
                String ip = ServerInfoUtils.getIP();

                // get all ipAddresses on the dpa server
                InetAddress[] dpaAddresses = InetAddress.getAllByName(serverName);
                // Adds the address reported by ServerInfoUtils to the resolved IPv4 addresses, so
                // it appears even when name lookup does not return it.
                dpaServer = serverName + " " + getIpAddressesString(dpaAddresses, ip);
            }
            catch (Exception ex) {
                this.logger.error("Error getting DPA host information", ex);
            }

            // repoHost could be something like "localhost\DB2"
            try {
                String repoHost = rp.getHost();
                // A host such as localhost\DB2 keeps only the part before the first backslash,
                // since name resolution needs a bare host name.
                int slashIdx = repoHost.indexOf('\\');
                if (slashIdx > -1) {
                    repoHost = repoHost.substring(0, slashIdx);
                }

                InetAddress[] repoAddresses = InetAddress.getAllByName(repoHost);
                if (repoAddresses.length > 0) {
                    InetAddress repoAddress = repoAddresses[0];
                    // The repository counts as co-located as soon as any one of its resolved
                    // addresses is local to this machine.
                    for (InetAddress addr : repoAddresses) {
                        if (ServerInfoUtils.isLocalAddress(addr)) {
                            coLocated = true;
                            break;
                        }
                    }

                    String repoIpAdress = getIpAddressesString(repoAddresses, null);
                    repoServer = repoAddress.getHostName() + " " + repoIpAdress;
                }
            }
            catch (Exception ex) {
                this.logger.error("Error getting repository host information", ex);
            }

            try {
                DatabaseVersion repoVersion = rp.getDatabaseVersion();
                if (repoVersion != null) {
                    String fixpack = "";
                    // The result has the form type (version, fixPackNumber=n), and the fix pack
                    // part is left out when the number is null.
                    if (repoVersion.getFixPackNumber() != null) {
                        fixpack = ", fixPackNumber=" + repoVersion.getFixPackNumber();
                    }
                    repoInfo = repoVersion.getDatabaseType().toString() +
                            " (" + repoVersion.getVersionString() + fixpack + ")";
                }
            }
            catch (Exception ex) {
                this.logger.error("Error getting repository Type and Version", ex);
            }

        }
    }

    /**
     * Returns a string of IPv4 addresses. If extraIpAddress is not null and not yet in the list
     * then it will be added. The whole list is sorted.
     *
     * @param addrs array of addresses
     * @param extraIpAddress ipaddress to add to the list
     * @return String of ipaddresses
     */
    private String getIpAddressesString(InetAddress[] addrs, String extraIpAddress) {
        List<String> ipaddrs = new ArrayList<>();

        if (addrs != null) {
            for (InetAddress addr : addrs) {
                if (addr instanceof Inet4Address) {
                    ipaddrs.add(addr.getHostAddress());
                }
            }
            if (extraIpAddress != null) {
                if (!ipaddrs.contains(extraIpAddress)) {
                    ipaddrs.add(extraIpAddress);
                }
            }
            Collections.sort(ipaddrs);
        }
        return ipaddrs.toString();
    }
}
