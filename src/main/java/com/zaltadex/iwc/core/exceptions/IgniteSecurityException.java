package com.zaltadex.iwc.core.exceptions;

/**
 * Represents a suspicious request, such as an invalid security token,
 * unauthorized access or an XSS scan that is treated as having malicious
 * intent.
 *
 * Its message should require no further explanation or interpretation (ie
 * the class name should be sufficient).
 */
public abstract class IgniteSecurityException extends IgniteRuntimeException {

	private static final long serialVersionUID = -8104917996308498632L;

	/**
	 * Only a message constructor exists, so every security exception must carry user-facing text
	 * and cannot wrap a cause.
	 */
	public IgniteSecurityException(String message) {
		super(message);
	}
}
