/*
 * Rejects live plan SQL that contains a semicolon, keeping the text passed in, which the message
 * labels as the first occurrence.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public class ExplainPlanSqlInjectionException extends ExplainPlanException {
    private String text;

    public ExplainPlanSqlInjectionException(String text) {
        super("To guard against SQL injection, semicolons are not permitted when running a live plan. First occurrence: "+text );
        this.text = text;
    }
    
    public String getText() {
        return text;
    }
}
