/*
 * Spring application event that carries a monitor's state change; VsphereMonitor publishes it with
 * itself as the source, and every instance reports the fixed name vsphere_event.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.monitor.AbstractMonitorEvent;
import com.zaltadex.idc.monitor.MonitorState;

public class VsphereMonitorEvent extends AbstractMonitorEvent {

    private static final long serialVersionUID = -5272181810931390099L;

    public static final String EVENT_NAME = "vsphere_event";

    public VsphereMonitorEvent(Object source, MonitorState state) {
        super(source, state);
    }


    /**
     * Gets the event name.
     *
     * @return the event name
     */
    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

}
