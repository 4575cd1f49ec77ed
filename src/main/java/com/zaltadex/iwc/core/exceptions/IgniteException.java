package com.zaltadex.iwc.core.exceptions;

/**
 * Ignite exceptions are used to distinguish between unexpected
 * errors and expected errors caused by client UI input, for
 * example. These exceptions should be worded as messages which
 * can be shown to users directly.
 */
public interface IgniteException {

}
