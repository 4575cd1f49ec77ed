/*
 * Account-status authentication exception that carries a reason and, through the second
 * constructor, the exception that caused it.
 */
package com.zaltadex.iwc.security;

import org.springframework.security.authentication.AccountStatusException;

public class IgniteAccountStatusException extends AccountStatusException {
    private static final long serialVersionUID = 6226417016471539903L;

    public IgniteAccountStatusException(final String reason) {
        super(reason);
    }

    public IgniteAccountStatusException(final String reason,
                                        final Throwable cause) {
        super(reason, cause);
    }
}
