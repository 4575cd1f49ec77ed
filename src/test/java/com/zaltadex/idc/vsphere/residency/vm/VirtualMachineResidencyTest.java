/*
 * Checks VirtualMachineResidency.getHostAtTime: two consecutive host stays are added, and the host
 * covering a given time is looked up.
 */
package com.zaltadex.idc.vsphere.residency.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VirtualMachineResidencyTest {

    @Test
    void hostAtTimeFindsTheOpenResidency() {
        VirtualMachineResidency residency = new VirtualMachineResidency(1L);
        residency.addHost(10L, "host-a", 1000L, 2000L);
        // This stay starts where the first ends, and its end of 0 leaves it open.
        residency.addHost(20L, "host-b", 2000L, 0L);

        // 1500 falls between 1000 and 2000, inside the first stay.
        assertEquals(Long.valueOf(10L), residency.getHostAtTime(1500L));
        // 5000 is past every closed stay, so the open stay on host 20 applies.
        assertEquals(Long.valueOf(20L), residency.getHostAtTime(5000L));
    }
}
