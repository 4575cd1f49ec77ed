package com.zaltadex.iwc.search.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * <p>
 * Base class that defines exceptions for search capabilities.
 *
 */
@SuppressWarnings("serial")
public abstract class SearchException extends IgniteRuntimeException {

	/**
	 * Unchecked, so search failures propagate without throws clauses on the DAO methods.
	 */
	public SearchException(String msg) {
		super(msg);
	}

}
