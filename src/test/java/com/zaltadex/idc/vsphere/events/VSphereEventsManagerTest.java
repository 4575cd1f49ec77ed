/*
 * Starts the events manager for one vSphere server with a proxy poll service, and records the
 * boolean second argument of each processLatestEvents call. The test expects a single call, made
 * with true.
 */
package com.zaltadex.idc.vsphere.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.vsphere.events.service.VSphereEventsPollService;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VSphereEventsManagerTest {

    @Test
    void startupProcessesTheLatestEventsOnceCheckingInventoryFirst() throws Exception {
        List<Boolean> passes = new ArrayList<>();
        VSphereEventsPollService pollService = (VSphereEventsPollService) Proxy.newProxyInstance(
                VSphereEventsPollService.class.getClassLoader(), new Class<?>[] {VSphereEventsPollService.class},
                (p, m, args) -> {
                    if ("processLatestEvents".equals(m.getName())) {
                        // args[1] is cast to Boolean, so the second parameter must be boolean. The
                        // proxy returns true for this call and null for every other method.
                        passes.add((Boolean) args[1]);
                        return true;
                    }
                    return null;
                });
        VSphereEventsManager manager = new VSphereEventsManager();
        manager.setVsphereEventsPollService(pollService);

        manager.startup(new VSphereServer(3, "vcenter", null));

        // A list holding one true means exactly one call, and that call had the second argument
        // true.
        assertEquals(List.of(true), passes);
    }
}
