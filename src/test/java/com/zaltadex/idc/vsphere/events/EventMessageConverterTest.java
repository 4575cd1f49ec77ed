/*
 * Builds a VM reconfiguration event whose only change removes an OVF section, converts it with the
 * metadata entry for VmReconfiguredEvent, and checks how the VM description text ends.
 */
package com.zaltadex.idc.vsphere.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.VmReconfiguredEvent;

import org.junit.jupiter.api.Test;

class EventMessageConverterTest {

    @Test
    void reconfigureRemovingAnOvfSectionIsConverted() throws Exception {
        // Takes the first metadata entry for this vSphere class. orElseThrow fails the test if the
        // XML has no such entry.
        VSphereEventMetadata metadata = VSphereEventMetadata.getListFromXml("resources/vsphere/vsphere-event-metadata.xml")
                .stream().filter(m -> "VmReconfiguredEvent".equals(m.getVsphereClass())).findFirst().orElseThrow();
        VAppOvfSectionSpec removal = new VAppOvfSectionSpec();
        removal.setOperation(ArrayUpdateOperation.remove);
        removal.setRemoveKey(3);
        // The removal is the only element of the ovfSection array, nested as vAppConfig inside the
        // config spec that the event carries.
        VmConfigSpec vAppConfig = new VmConfigSpec();
        vAppConfig.setOvfSection(new VAppOvfSectionSpec[] {removal});
        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        configSpec.setVAppConfig(vAppConfig);
        VmReconfiguredEvent event = new VmReconfiguredEvent();
        event.setConfigSpec(configSpec);

        // The assertion looks only at the end of the description, so the rest of its text is not
        // pinned down.
        VSphereEventInfo eventInfo = new VSphereEventInfo(event, metadata, 1000);

        // The removed section carries no info, so it adds nothing to the text.
        assertTrue(eventInfo.getVmDescription().endsWith(" vAppConfig=[]"), eventInfo.getVmDescription());
    }
}
