/*
 * Unchecked exception with no message or state, so callers can tell it apart only by its type.
 */
package com.zaltadex.iwc.data.tokenauthentication.exceptions;

public class TokenAlreadyExistsException extends RuntimeException {
   private static final long serialVersionUID = -7874556598878545688L;
}
