/*
 * Unchecked exception type that adds no fields beyond a fixed serialization version.
 */
package com.zaltadex.iwc.data.currentdefs.exceptions;

public class TableVariableException extends RuntimeException {
    private static final long serialVersionUID = -8577423189934723472L;
}
