/*
 * Kinds of inventory change an event maps to; UNKNOWN is the default.
 */
package com.zaltadex.idc.vsphere.events;

public enum VSphereInventoryEventType {
	RENAMED,
	MIGRATED,
	UNKNOWN
}
