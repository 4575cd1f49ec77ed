/*
 * Represents a start, stop or unknown command as one of three constants built through a private
 * constructor; toString yields the command text.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

public class DatabaseCommand implements Serializable {
    
    private static final long serialVersionUID = 2063071313451958117L;
    public static final String _UNKNOWN = "";
    public static final String _START = "START";
    public static final String _STOP = "STOP";
        
    public static final DatabaseCommand UNKNOWN = new DatabaseCommand(_UNKNOWN);
    public static final DatabaseCommand START = new DatabaseCommand(_START);
    public static final DatabaseCommand STOP = new DatabaseCommand(_STOP);
        
    private String value;
    
    private DatabaseCommand(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Matching ignores case, so "start" gives START; null or any other text gives UNKNOWN rather
     * than an exception.
     */
    public static DatabaseCommand fromString(String value) {
        if (_START.equalsIgnoreCase(value)) {
            return START;
        } else if (_STOP.equalsIgnoreCase(value)) {
            return STOP; 
        }
        
        return UNKNOWN;
    }

}
