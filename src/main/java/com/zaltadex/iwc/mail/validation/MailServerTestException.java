/*
 * Exception for mail server test failures; both constructors pass the message, and the cause when
 * given, straight to the superclass.
 */
package com.zaltadex.iwc.mail.validation;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public class MailServerTestException extends IgniteRuntimeException {

    private static final long serialVersionUID = -2211501525504754751L;

    public MailServerTestException(String message, Throwable cause) {
        super(message, cause);
    }

    public MailServerTestException(String message) {
        super(message);
    }

}
