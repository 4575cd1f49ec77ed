/*
 * Holds one warning row's level, numeric code and message as read-only values that are set once in
 * the constructor.
 */
package com.zaltadex.iwc.explainplans.domain;

/**
 * A row of MySQL's SHOW WARNINGS output after an EXPLAIN.
 */
public class MySQLExplainPlanWarning {

    private final String level;
    private final int code;
    private final String message;

    public MySQLExplainPlanWarning(String level, int code, String message) {
        this.level = level;
        this.code = code;
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Puts the level and code in brackets before the message, e.g. level "Note", code 1234 and
     * message "x" give "[Note 1234] x".
     */
    @Override
    public String toString() {
        return "[" + level + " " + code + "] " + message;
    }
}
