package com.zaltadex.idc.database.domain;

/*
 * Enum to represent the Connection type of a monitored database.
 * 
 */
public enum AGConnectionType {

    // No Availability groups detected for the monitored database.
	NO_AGS_DETECTED("N"),

    // Monitored database is connected to the Availability group Listener.
	AGS_CONNECTED_LISTENER("L"),

    // Monitored database is connected to the local instance.
	AGS_CONNECTED_INSTANCE("I");

    /*** Instance Level Variables ***/
    // This id is persisted in the repository database.
	private final String id;

    // Hidden constructor
	private AGConnectionType(final String id) {
		this.id = id;
	}

	/**
	 * Gets the ID of the Availability Group Connection Type.
	 * 
     * @return the primary key of the Availability Group Connection Type.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the Availability Group Connection Type enum based on ID.
	 * 
     * @param idToCompare the id of the Availability Group Connection Type to retrieve
	 * 
     * @return the AGConnectionType enum that matches the given id. Returns NO_AGS_DETECTED if there is no match.
	 */
	public static AGConnectionType getFromId(final String idToCompare) {
		// The comparison is case-sensitive. A null id matches nothing and falls through to the
		// default.
		for (final AGConnectionType agct : values()) {
			if (agct.id.equals(idToCompare)) {
				return agct;
			}
		}
		// Any unknown id is read as "no AGs detected" rather than rejected.
		return NO_AGS_DETECTED;
	}

}
