/*
 * Unchecked exception with no message or state, so callers can tell it apart only by its type.
 */
package com.zaltadex.iwc.data.tokenauthentication.exceptions;

public class TokenDoesNotExistException extends RuntimeException {
   private static final long serialVersionUID = -5448754764698874122L;
}
