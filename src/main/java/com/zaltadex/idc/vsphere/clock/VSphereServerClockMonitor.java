package com.zaltadex.idc.vsphere.clock;

import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the clock offset between a VSphere server and the DPA server.
 *
 */
public class VSphereServerClockMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereServerClockMonitor.class);

    private Integer serverId;

    private VSphereDatasource vSphereDatasource;

    private List<VSphereServerClockOffsetListener> listeners = new ArrayList<VSphereServerClockOffsetListener>();

    private long clockOffSetInMillis = 0L;

    /**
     * The time at which time offset was last calculated (regardless of whether it is changed or not)
     */
    private long lastCheckTime = 0L;

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public void setDatasource(VSphereDatasource value) {
        vSphereDatasource = value;
    }

    public void setListeners(List<VSphereServerClockOffsetListener> listener) {
        this.listeners = listener;
    }

    public long getCurrentClockOffset() {
        return clockOffSetInMillis;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * The offset is refreshed, and listeners are told, only when it differs from the last value;
     * lastCheckTime moves on every successful check.
     */
    public void calculateTimeOffset() {
        VSphereConnection connection = null;
        try {
            connection = vSphereDatasource.getConnection();
            // The vSphere time is read before the local time, so the time taken by the remote call
            // is counted in the offset.
            long vsphereServerTime = connection.getServiceInstance().currentTime().getTimeInMillis();
            long dpaServerTime = System.currentTimeMillis();

            // The offset of the Datasource Server from the VSphere Server, positive value indicates Datasource ahead
            // of the VSphere Server, negative value indicates Datasource behind the VSphere Server.
            long dpaOffsetFromVSphere = dpaServerTime - vsphereServerTime;
            if (dpaOffsetFromVSphere != clockOffSetInMillis) {
                clockOffSetInMillis = dpaOffsetFromVSphere;
                LOGGER.debug("Clock Offset for vSphere server [{}]: {} milliseconds (positive value indicates "
                                + "DPA server clock is ahead of vSphere server clock)",
                        serverId, clockOffSetInMillis);
                notifyListeners(dpaServerTime, vsphereServerTime);
            }
            // On failure, lastCheckTime is not updated, so it shows the last successful check.
            lastCheckTime = dpaServerTime;
        } catch (Exception e) {
            LOGGER.debug("Error calculating the time difference between DPA and the vSphere server [{}]",
                    serverId, e);
        } finally {
            if (connection != null) {
                // The connection is closed on every path once it has been obtained.
                connection.close();
            }
        }
    }

    /**
     * Calls the handleClockOffset method for each listeners with a new VSphereServerClockOffsetEvent instance.
     *
     * @param dpaServerTime Time on the DPA server when the offset was calculated.
     * @param vsphereServerTime Time on the vSphere server when the offset was calculated.
     */
    private void notifyListeners(long dpaServerTime, long vsphereServerTime) {
        // One event is shared by all listeners, and it carries the offset that was just stored.
        VSphereServerClockOffsetEvent event
                = new VSphereServerClockOffsetEvent(serverId, dpaServerTime, vsphereServerTime, clockOffSetInMillis);
        for (VSphereServerClockOffsetListener listener : listeners) {
            try {
                listener.handleClockOffset(event);
            } catch (Exception e) {
                LOGGER.debug("Error broadcasting clock offset event for server [{}] to listener [{}]",
                        serverId, listener.getClass().getName(), e);
            }
        }
    }
}
