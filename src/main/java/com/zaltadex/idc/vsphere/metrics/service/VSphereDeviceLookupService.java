/*
 * Resolves the numeric id of a CPU, disk or network adaptor device on a vSphere entity, creating
 * the device row the first time it is seen. getDeviceId looks the id up; when it is absent, it
 * builds a device object through getDeviceObject, inserts it and then notifies each registered
 * VSphereDeviceListener. Spring caches results that are not null. Lookup and insert failures are
 * logged and turned into a null id rather than thrown.
 */
package com.zaltadex.idc.vsphere.metrics.service;

import com.zaltadex.idc.vsphere.metrics.dao.VSphereDeviceDao;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereDeviceDataDao;
import com.zaltadex.idc.vsphere.metrics.listeners.VSphereDeviceListener;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;

public class VSphereDeviceLookupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereDeviceLookupService.class);
    private VSphereDeviceDao deviceDao;
    private VSphereDeviceDataDao deviceDataDao;
    private List<VSphereDeviceListener> deviceListeners = new ArrayList<>();
    private final Object deviceLock = new Object();

    public void setDeviceDao(VSphereDeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    public void setDeviceDataDao(VSphereDeviceDataDao deviceDataDao) {
        this.deviceDataDao = deviceDataDao;
    }

    public void setDeviceListeners(List<VSphereDeviceListener> deviceListeners) {
        this.deviceListeners = deviceListeners;
    }

    /**
     * Cache key uses the entity's hashCode, type and instance; a null result is not cached, so a
     * later call looks the device up again.
     */
    @Cacheable(cacheNames = "getDeviceIdCache", key = "{#p0.hashCode(), #p1, #p2}", unless = "#result == null")
    public Long getDeviceId(VSphereEntity qEntity, VSphereDeviceType type, String instance) {
        try {
            Long deviceId = deviceDao.getDeviceId(qEntity, type, instance);
            if (deviceId == null) {
                // device not found, create the device and insert it into the table
                synchronized (deviceLock) {
                    deviceId = deviceDao.getDeviceId(qEntity, type, instance);
                    if (deviceId == null) {
                        VSphereDevice device = getDeviceObject(qEntity, type, instance);
                        // The device is null when the type is not CPU, VCPU, DISK, NIC or VNIC;
                        // then no insert happens and null is returned.
                        if (device != null) {
                            try {
                                deviceId = deviceDao.insertDevice(device);

                                // notify the listeners that a device has been added
                                for(int index = 0; index < deviceListeners.size(); index++) {
                                    // A failing listener is logged at debug level and does not
                                    // stop later listeners from being notified.
                                    try {
                                        deviceListeners.get(index).deviceAdded(device);
                                    } catch (Exception ex) {
                                        LOGGER.debug("Error notifying device listener [{}]", deviceListeners.get(index).getClass().getName(), ex);
                                    }
                                }
                            } catch (Exception ex) {
                                LOGGER.warn("Error inserting device [instance={}, type={}] for entity [{}]",
                                        instance, type, qEntity.getName(), ex);
                            }
                        }
                    }
                }
            }
            return deviceId;
        } catch (Exception ex) {
            LOGGER.warn("Error retrieving ID device [instance={}, type={}] for entity [{}]",
                    instance, type, qEntity.getName(), ex);
            return null;
        }
    }

    private VSphereDevice getDeviceObject(VSphereEntity qEntity, VSphereDeviceType type, String instance) {
        if ((type == VSphereDeviceType.CPU) || (type == VSphereDeviceType.VCPU)) {
            return deviceDataDao.getCPUDevice(qEntity, type, instance);
        } else if (type == VSphereDeviceType.DISK) {
            return deviceDataDao.getDiskDevice(qEntity, type, instance);
        } else if ((type == VSphereDeviceType.NIC) || (type == VSphereDeviceType.VNIC)) {
            return deviceDataDao.getNetworkAdaptorDevice(qEntity, type, instance);
        }
        return null;
    }

}
