package com.zaltadex.idc.vsphere.clock;

/**
 * Represents when the clock offset between a VSphere server and the DPA server was calculated.
 *
 */
public class VSphereServerClockOffsetEvent {

    /**
     * The server for which the offset was calculated.
     */
    private Integer serverId;

    /**
     * The time on the DPA server when the offset was calculated.
     */
    private long igniteServerTime;

    /**
     * The time on the VSphere server when the offset was calculated.
     */
    private long vsphereServerTime;

    /**
     * The offset in milliseconds of the DPA server from the VSphere server.
     *
     * A positive value indicates the DPA server is ahead of the VSphere server.  A negative value
     * indicates the DPA server is behind the VSphere server.
     */
    private long offset;

    /**
     *
     * @param serverId The server for which the offset was calculated.
     * @param vsphereServerTime The time on the VSphere server when the offset was calculated.
     * @param igniteServerTime The time on the DPA server when the offset was calculated.
     * @param offset The difference between the DPA and VSphere server in milliseconds.
     */
    public VSphereServerClockOffsetEvent(Integer serverId, long igniteServerTime, long vsphereServerTime, long offset) {
        // The argument order is server id, DPA time, vSphere time, then offset; the two times are
        // both long, so swapping them compiles but gives the wrong values.
        this.serverId = serverId;
        this.igniteServerTime = igniteServerTime;
        this.vsphereServerTime = vsphereServerTime;
        // The offset is not checked against the two times; the caller passes their difference, DPA
        // minus vSphere.
        this.offset = offset;
    }

    public Integer getServerId() {
        return serverId;
    }

    public long getIgniteServerTime() {
        return igniteServerTime;
    }

    public long getVsphereServerTime() {
        return vsphereServerTime;
    }

    public long getOffset() {
        return offset;
    }

}
