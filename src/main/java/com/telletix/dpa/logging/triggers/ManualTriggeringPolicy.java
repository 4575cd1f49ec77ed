/*
 * Rolls a rolling file over only on request, as a Log4j triggering policy. createPolicy keeps one
 * instance per ManualTriggeringPolicyType in a static map, so every configuration naming that type
 * shares it. The static rollOver sets a flag on that instance, and the next isTriggeringEvent
 * clears the flag and triggers only if the file is larger than minSize bytes. initialize must run
 * before that check, since the manager it reads is set there.
 */
package com.telletix.dpa.logging.triggers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * This is a custom policy -- it allows users to trigger rollover on demand. One policy
 * instance is kept per type; a requested rollover happens on the next log event if the
 * file is larger than the configured minimum size.
 */
@Plugin(name = "ManualTriggeringPolicy", category = "Core")
public final class ManualTriggeringPolicy implements TriggeringPolicy {

    /**
     * Entries are never removed, so an instance outlives reconfiguration.
     */
    private static final ConcurrentMap<ManualTriggeringPolicyType, ManualTriggeringPolicy> policies =
            new ConcurrentHashMap<ManualTriggeringPolicyType, ManualTriggeringPolicy>();

    /**
     * Compared with strict greater-than: with the default of 1, a file must hold at least 2 bytes
     * to roll.
     */
    private final int minSize;

    private RollingFileManager manager;
    private boolean rollOver;

    private ManualTriggeringPolicy(int minSize) {
        this.minSize = minSize;
    }

    @PluginFactory
    public static ManualTriggeringPolicy createPolicy(@PluginAttribute("type") final ManualTriggeringPolicyType type,
                                             @PluginAttribute(value = "minSize", defaultInt = 1) final int minSize) {
        if (type == null) {
            throw new IllegalArgumentException(
                    "Invalid log4j2.xml configuration - unknown type defined for ManualTriggeringPolicy");
        }

        // A repeated type returns the existing instance and ignores the new minSize; a first call
        // with 1 and a later one with 500 keep 1.
        if (policies.containsKey(type)) {
            return policies.get(type);
        } else {
            ManualTriggeringPolicy newPolicy = new ManualTriggeringPolicy(minSize);
            policies.put(type, newPolicy);
            return newPolicy;
        }
    }

    public static void rollOver(ManualTriggeringPolicyType type) {
        // An unknown type, or one no configuration has created yet, does nothing.
        if (policies.containsKey(type)) {
            policies.get(type).setRollOver();
        }
    }

    @Override
    public void initialize(RollingFileManager manager) {
        // A shared instance keeps only the most recently initialized manager.
        this.manager = manager;
    }

    @Override
    public boolean isTriggeringEvent(LogEvent ignored) {
        if (rollOver) {
            // The flag is cleared before the size check, so a request made while the file is too
            // small is dropped, not retried.
            rollOver = false;
            return manager.getFileSize() > minSize;
        } else {
            return false;
        }
    }

    private void setRollOver() {
        this.rollOver = true;
    }
}
