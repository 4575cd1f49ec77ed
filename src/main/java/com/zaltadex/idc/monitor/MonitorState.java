/*
 * Lists the lifecycle states a monitor can be in, each with a numeric id and a readable message.
 */
package com.zaltadex.idc.monitor;

/**
 * The MonitorState enum represents all the 
 * possible Monitor states.
 * 
 */
public enum MonitorState {
    
    INITIALIZING(0, "Monitor initializing..."),
    STARTING(1, "Monitor starting..."),
    STARTED(2, "Monitor started."),
    STOPPING(3, "Monitor stopping..."),
    STOPPED(4, "Monitor stopped."),
    DESTROYED(5, "Monitor destroyed."),
    ERRORED(6, "Monitor errored.");

    private final int id;
    private final String description;

    MonitorState(int id, String description) {
        this.id = id;
        this.description = description;
    }


    /**
     * Returns the number given in the constant, for example 2 for STARTED.
     */
    public int toInt() {
        return id;
    } 



    /**
     * Returns the message, so logging STOPPED prints "Monitor stopped." rather than the constant
     * name.
     */
    public String toString() {
        return description;
    }
}
