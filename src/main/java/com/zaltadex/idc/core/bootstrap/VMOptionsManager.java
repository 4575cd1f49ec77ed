package com.zaltadex.idc.core.bootstrap;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * A helper that attempts to set VM options programmatically.
 */
public class VMOptionsManager implements InitializingBean {
    /**
     * Options are set through HotSpotDiagnostic's setVMOption(String, String). Apart from the two
     * assertions, failures are logged at debug level and never thrown.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String JAVA_LANG_STRING = "java.lang.String";
    /**
     * Signature types passed to invoke. They must match setVMOption(String name, String value).
     */
    private static final String[] SET_VM_OPTION_ARG_TYPE_LIST = {JAVA_LANG_STRING, JAVA_LANG_STRING};

    private MBeanServer mBeanServer;
    private Map vmOptions;

    /**
     * @return the VM options to be enabled. A map whose keys are the option
     *         name and values are the strings to set.
     */
    public Map getVmOptions() {
        return vmOptions;
    }

    /**
     * The VM options to be enabled. Keys are the option name while the
     * values are the strings to set.
     */
    public void setVmOptions(Map vmOptions) {
        this.vmOptions = vmOptions;
    }

    /**
     * @return the MBeanServer to be used.
     */
    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    /**
     * Specify the MBeanServer used to set the VM options. Required.
     */
    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    /**
     * Initialize this instance
     */
    public void afterPropertiesSet() throws Exception {
        // Runs before the assertions, so it happens even when the bean is misconfigured.
        jre6u10workAround();

        Assert.notNull(mBeanServer, "Required property 'mBeanServer' not set!");
        // Rejects both a null map and an empty one.
        Assert.notEmpty(vmOptions, "Required property 'vmOptions' empty or not set!");

        Iterator iterator = vmOptions.entrySet().iterator();

        // Covers creating the ObjectName and iterating. A failure here ends all remaining entries.
        try {
            ObjectName diagBeanName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");

            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry)iterator.next();

                try {
                    // only set the VM options that have a value
                    if (StringUtils.hasText((String) mapEntry.getValue())) {
                        // The MBean throws for options it cannot set at runtime. That entry is
                        // logged and the loop moves on.
                        mBeanServer.invoke(
                            diagBeanName,
                            "setVMOption",
                            new Object[]{mapEntry.getKey(), mapEntry.getValue()},
                            SET_VM_OPTION_ARG_TYPE_LIST
                        );

                        logger.debug(
                            "VM option [{}] set to value [{}]. Informational only, you can safely ignore this message.",
                            mapEntry.getKey(), mapEntry.getValue()
                        );
                    }
                } catch (Throwable t) {
                    // Passed as an array so all three values fill the placeholders.
                    logger.debug(
                        "Failed to set VM option [{}] to value [{}] due to [{}]. You can safely ignore this message.",
                        new Object[]{mapEntry.getKey(), mapEntry.getValue(), t}
                    );
                }
            }
        } catch (Throwable t) {
            logger.debug("Failed to set VM options due to [{}]. You can safely ignore this message.", t.toString());
        }
    }

    /**
     * Runs only when the specification version is exactly "1.6". It uses internal
     * sun.management.Flag through reflection, and any failure is swallowed.
     */
    private void jre6u10workAround() {
        // on Java 1.6, clear the HeapDumpPath flag through the internal sun.management.Flag API
        if ("1.6".equals(System.getProperty("java.specification.version"))) {
            try {
                Class<?> flagType = Class.forName("sun.management.Flag");
                Method methodSetStringValue = flagType.getDeclaredMethod("setStringValue", String.class, String.class);
                methodSetStringValue.setAccessible(true);
                methodSetStringValue.invoke(null, "HeapDumpPath", "");
            } catch (Throwable t) {
                logger.debug("JRE 1.6.0 VM option workaround failed due to [{}]. You can safely ignore this message.", t.toString());
            }
        }
    }
}
