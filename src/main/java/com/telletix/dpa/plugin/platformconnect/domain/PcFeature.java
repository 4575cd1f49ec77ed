/*
 * Immutable feature value, so changing the switch means creating a new instance, as the onboarding
 * service does when it reads and updates features.
 */
package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * A feature of Platform Connect that the administrator can switch on and off.
 */
public class PcFeature {

    /**
     * Boxed id that is compared with equals when a feature is looked up.
     */
    private final Integer id;
    private final String name;
    private final String description;
    private final boolean enabled;

    public PcFeature(Integer id, String name, String description, boolean enabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Leaves out the description.
        return "PcFeature{id=" + id + ", name='" + name + "', enabled=" + enabled + '}';
    }
}
