/*
 * Static per-thread holder for the central session. set removes any previous value before storing,
 * and clear removes the entry so a reused pooled thread does not keep a session from earlier work.
 */
package com.zaltadex.central;

import com.zaltadex.iwc.web.controller.CentralSession;

/**
 * Holder class to perform operations with the central session
 *
 */
public class ThreadLocalCentralSession {
	private static final ThreadLocal<CentralSession> centralSession = new ThreadLocal<CentralSession>();

	public static void set(CentralSession cs) {
		clear();
		centralSession.set(cs);
	}

	public static CentralSession get() {
		return centralSession.get();
	}

	public static void clear() {
		centralSession.remove();
	}
}
