/*
 * Initialization failure raised when an explain plan user name contains refused characters. The
 * factory builds a message that lists those characters, taken from ExplainPlanUtils.
 */
package com.zaltadex.iwc.explainplans.exceptions;

import com.zaltadex.iwc.explainplans.ExplainPlanUtils;

/**
 * An Exception for when a Live Plan User is not valid for SQL injection reasons
 *
 */
public class InvalidExplainPlanUserException extends ExplainPlanInitializationException {

    private static final long serialVersionUID = -6661663698998890069L;

    public String explainPlanUser;

    /**
     * The only way to create this exception, since the constructor is private. No cause is
     * attached, so getCause returns null.
     */
    public static InvalidExplainPlanUserException getInvalidCharacterException(String explainPlanUser,
            String databaseName) {

        String message = "The specified user [" + explainPlanUser + "] contains unsupported characters. "
                + "For security reasons, Ignite does not permit user names with certain characters to generate explain plans. Invalid characters: "
                + ExplainPlanUtils.getPrintableInvalidOracleExplainPlanUserCharacters();

        return new InvalidExplainPlanUserException(explainPlanUser, databaseName, message);
    }

    private InvalidExplainPlanUserException(String explainPlanUser, String databaseName, String message) {
        super(databaseName, message, null);
        this.explainPlanUser = explainPlanUser;
    }

    public String getExplainPlanUser() {
        return explainPlanUser;
    }
}
