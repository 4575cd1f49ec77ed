package com.telletix.dpa.database.mysql.validation.handlers.exceptions.rules.sqlexception;

/**
 * SQL states of MySQL connection failures. The rule name is the SQL state with a leading '_'.
 */
public enum MySqlExceptionCodeRule {

    /** Connection exception class. */
    _08,
    /** Server rejected the connection. */
    _08004,
    /** Invalid authorization specification. */
    _28000;

    /**
     * The constant name with its leading '_', such as "_08004". Renaming a constant changes the
     * rule name.
     */
    public String ruleName() {
        return name();
    }
}
