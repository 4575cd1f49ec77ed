/*
 * Reads operating system figures once, in the constructor, from the platform OperatingSystem MBean
 * through the given MBeanServer and exposes them through getters. Every attribute the MBean lists
 * is fetched and matched by its lower-cased name; only known names are stored, and a value of an
 * unexpected type is stored as -1. Each numeric field starts at -1, so -1 means not available, and
 * the CPU load getters turn a negative load into an empty string. Name, version, architecture and
 * processor count are read live on each call from system properties and the runtime.
 */
package com.zaltadex.iwc.diagnostics;

import java.text.DecimalFormat;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatingSystemBean {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private DecimalFormat df = new DecimalFormat("##.#%");
    private MBeanServer mBeanServer;
    /**
     * -1 marks a value the MBean did not supply, or supplied with another type.
     */
    private long committedVirtualMemorySize = -1L;
    private long totalSwapSpaceSize = -1L;
    private long freeSwapSpaceSize = -1L;
    private long processCpuTime = -1L;
    private long freePhysicalMemorySize = -1L;
    private long totalPhysicalMemorySize = -1L;
    private double systemCpuLoad = -1d;
    private double processCpuLoad = -1d;
    private long openFileDescriptorCount = -1L;
    private long maxFileDescriptorCount = -1L;

    public OperatingSystemBean(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
        init();
    }

    public long getCommittedVirtualMemorySize() {
        return this.committedVirtualMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return this.totalSwapSpaceSize;
    }

    public long getFreeSwapSpaceSize() {
        return this.freeSwapSpaceSize;
    }

    public long getFreePhysicalMemorySize() {
        return this.freePhysicalMemorySize;
    }

    public long getTotalPhysicalMemorySize() {
        return this.totalPhysicalMemorySize;
    }

    public String getSystemCpuLoad() {
        // A negative load, whether the initial -1 or one reported by the MBean, gives an empty
        // string; otherwise a fraction such as 0.123 is shown as 12.3%.
        if (this.systemCpuLoad < 0) {
            return "";
        }
        return df.format(this.systemCpuLoad);
    }

    public String getProcessCpuLoad() {
        if (this.processCpuLoad < 0) {
            return "";
        }
        return df.format(this.processCpuLoad);
    }

    public long getOpenFileDescriptorCount() {
        return this.openFileDescriptorCount;
    }

    public long getMaxFileDescriptorCount() {
        return this.maxFileDescriptorCount;
    }

    public String getName() {
        return System.getProperty("os.name");
    }

    public String getVersion() {
        return System.getProperty("os.version");
    }

    public String getArchitecture() {
        return System.getProperty("os.arch");
    }

    public int getProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    private void init() {
        // Without an MBeanServer nothing is read and every field stays at -1.
        if (this.mBeanServer != null) {
            String objectName = "java.lang:type=OperatingSystem";
            // Any failure, such as a missing MBean or an attribute that cannot be read, ends the
            // loop; fields set before it keep their values and the rest stay at -1.
            try {
                ObjectName oName = new ObjectName(objectName);
                MBeanAttributeInfo[] attributes = this.mBeanServer.getMBeanInfo(oName).getAttributes();
                // Only access <oName> MBean attribute values if there are attributes.
                if (attributes != null) {
                    for (int i = 0; i < attributes.length; i++) {
                        String attributeName = attributes[i].getName();
                        Object attributeValue = this.mBeanServer.getAttribute(oName, attributeName);
                        // Lower-casing makes the match independent of case in attribute names;
                        // names not listed here are still read but ignored.
                        switch (attributeName.toLowerCase()) {
                            case "committedvirtualmemorysize":
                                this.committedVirtualMemorySize = toLong(attributeValue);
                                break;
                            case "totalswapspacesize":
                                this.totalSwapSpaceSize = toLong(attributeValue);
                                break;
                            case "freeswapspacesize":
                                this.freeSwapSpaceSize = toLong(attributeValue);
                                break;
                            case "processcputime":
                                this.processCpuTime = toLong(attributeValue);
                                break;
                            case "freephysicalmemorysize":
                                this.freePhysicalMemorySize = toLong(attributeValue);
                                break;
                            case "totalphysicalmemorysize":
                                this.totalPhysicalMemorySize = toLong(attributeValue);
                                break;
                            case "systemcpuload":
                                this.systemCpuLoad = toDouble(attributeValue);
                                break;
                            case "processcpuload":
                                this.processCpuLoad = toDouble(attributeValue);
                                break;
                            case "openfiledescriptorcount":
                                this.openFileDescriptorCount = toLong(attributeValue);
                                break;
                            case "maxfiledescriptorcount":
                                this.maxFileDescriptorCount = toLong(attributeValue);
                                break;
                        }
                    }
                }
            }
            catch (Throwable t) {
                // may not support this MBean so ignore
                this.logger.warn("Failed to set OperatingSystemBean values due to [{}]. You can safely ignore this " +
                        "message.", t.getMessage());
            }
        }
    }

    private long toLong(Object value) {
        // Only a boxed Long is accepted; an Integer or any other type becomes -1.
        if (value instanceof Long) {
            return (Long) value;
        }
        return -1;
    }

    private double toDouble(Object value) {
        // Only a boxed Double is accepted; a Float or any other type becomes -1.
        if (value instanceof Double) {
            return (Double) value;
        }
        return -1;
    }
}
