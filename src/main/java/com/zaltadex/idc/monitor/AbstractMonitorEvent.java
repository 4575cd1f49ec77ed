package com.zaltadex.idc.monitor;

import org.springframework.context.ApplicationEvent;

/**
 * Monitor events provide a way for executable monitors to signal
 * significant events.
 * 
 */
public abstract class AbstractMonitorEvent extends ApplicationEvent {
    

    /**
     * Fixed serial version keeps serialized events compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 8681144245735850451L;


    /**
     * The state of the monitor.
     */
    private MonitorState monitorState;
    

    
    /**
     * Constructor.
     * 
     * @param source The source monitor.
     * @param state The current monitor state.
     */
    public AbstractMonitorEvent(Object source, MonitorState state) {
        // The source is normally the monitor that raised the event; ApplicationEvent rejects a
        // null source.
        super(source);
        // The state is captured when the event is made, so later monitor state changes do not
        // alter it.
        this.monitorState = state;
    }



    /**
     * Get the event name.
     * 
     * @return The event name.
     */
    public abstract String getEventName();


    /**
     * Get the state of the event.
     * 
     * @return The state of the event.
     */
    public MonitorState getMonitorState() {
        return monitorState;
    }


    /**
     * Indicates if the Monitor is initializing.
     * 
     * @return <code>true</code> if the Monitor is initializing, <code>false</code> if not.
     */
    public boolean isInit() {
        // Same check as Monitor.isInitializing but with a shorter name.
        return monitorState == MonitorState.INITIALIZING;
    }


    /**
     * Indicates if the Monitor is starting.
     * 
     * @return <code>true</code> if the Monitor is starting, <code>false</code> if not.
     */
    public boolean isStarting() {
        return monitorState == MonitorState.STARTING;
    }


    /**
     * Indicates if the Monitor has been started.
     * 
     * @return <code>true</code> if the Monitor has been started, <code>false</code> if not.
     */
    public boolean isStarted() {
        return monitorState == MonitorState.STARTED;
    }


    /**
     * Indicates if the Monitor is stopping.
     * 
     * @return <code>true</code> if the Monitor is stopping, <code>false</code> if not.
     */
    public boolean isStopping() {
        return monitorState == MonitorState.STOPPING;
    }

    
    /**
     * Indicates if the Monitor has been stopped.
     * 
     * @return <code>true</code> if the Monitor has been stopped, <code>false</code> if not.
     */
    public boolean isStopped() {
        return monitorState == MonitorState.STOPPED;
    }


    /**
     * Indicates if the Monitor has been destroyed.
     * 
     * @return <code>true</code> if the Monitor has been destroyed, <code>false</code> if not.
     */
    public boolean isDestroyed() {
        return monitorState == MonitorState.DESTROYED;
    }


    /**
     * Indicates if the Monitor has encountered an error condition.
     * 
     * @return <code>true</code> if the Monitor has encountered an error condition, <code>false</code> if not.
     */
    public boolean isErrored() {
        return monitorState == MonitorState.ERRORED;
    }
}
