package com.zaltadex.iwc.alerts.tasks;

/**
 * The execution state of an Alert Task.
 */
public enum AlertTaskState {
    
    /** Alert Task is scheduled for execution but job execution has not started */
    EXECUTION_PENDING(0, "Execution Pending"),
    
    /** Alert Task is (starting or currently) executing */
    EXECUTING(1, "Executing"),
    
    /** Alert Task executed successfully and has finished normally */
    EXECUTION_FINISHED(2, "Execution Finished"),
    
    /** Alert Task executed unsuccessfully and has aborted */
    EXECUTION_ABORTED(3, "Execution Aborted");

    /**
     * Numeric id kept alongside the enum constant; getId and toInt both return it.
     */
    private final int id;
    private final String desc;
    
    AlertTaskState(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }
    
    public int getId() {
        return id;
    }
    
    public int toInt() {
    	return id;
    }
    
    public String getDescription() {
        return desc;
    }
    
    /**
     * Returns the readable description, not the constant name.
     */
    @Override
    public String toString() {
        return desc;
    }
}
