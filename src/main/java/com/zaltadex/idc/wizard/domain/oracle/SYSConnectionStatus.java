/*
 * Lists the possible outcomes of trying to connect as SYS. Each constant pairs a numeric code for
 * storage with a readable description that toString returns.
 */
package com.zaltadex.idc.wizard.domain.oracle;

import java.io.ObjectStreamException;
import java.util.Arrays;

public enum SYSConnectionStatus {

	UNKNOWN(0, "Unknown"), CANNOT_CONNECT(1, "Cannot connect as SYS"), CAN_CONNECT_REQUIRES_SYSDBA(2,
			"Can connect as SYS using SYSDBA"), CAN_CONNECT_WITHOUT_SYSDBA(3, "Can connect as SYS without SYSDBA");

	private final int id;
	private final String desc;

	private SYSConnectionStatus(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int toInt() {
		return id;
	}

	@Override
	public String toString() {
		return desc;
	}

	public static SYSConnectionStatus fromInt(int id) {
		// Searches the constants by code. A code with no match, such as 9, returns null rather
		// than UNKNOWN.
		return Arrays.stream(SYSConnectionStatus.values()).filter(s -> s.id == id).findFirst().orElse(null);
	}

	private Object readResolve() throws ObjectStreamException {
		return this;
	}
}
