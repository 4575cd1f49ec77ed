/*
 * Names the indication kinds a provider can report; reportIndication passes the string from
 * getName, not the constant, to the reporter.
 */
package com.telletix.dpa.swis.indication.domain;

@SuppressWarnings("unused")
public enum IndicationType  implements IndicationProperty {
    SYSTEM_INSTANCE_CREATED("System.InstanceCreated"),
    SYSTEM_INSTANCE_DELETED("System.InstanceDeleted"),
    SYSTEM_INSTANCE_MODIFIED("System.InstanceModified"),
    SYSTEM_INSTANCE_INDICATION("System.InstanceIndication")
    ;
    private final String name;
    private IndicationType(String name){
        this.name=name;
    }
    @Override
    public String getName() {
        return name;
    }
}
