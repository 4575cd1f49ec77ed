package com.zaltadex.idc.vsphere.events;

/**
 * The event handler type should determine what VSphere event handler should
 * process each event.
 * 
 * 
 */
public enum VSphereEventHandlerType {
	ANNOTATION, INVENTORY, AI;

	/**
	 * AI events count as inventory events as well as INVENTORY ones.
	 */
	public static boolean isInventoryType(VSphereEventHandlerType type) {
		return (type == INVENTORY || type == AI);
	}

	public static boolean isAnnotationType(VSphereEventHandlerType type) {
		return (type == ANNOTATION);
	}
}
