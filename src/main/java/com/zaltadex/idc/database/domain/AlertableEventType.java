package com.zaltadex.idc.database.domain;

/*
 * Enum to represent the Alertable Event types.
 * 
 */
public enum AlertableEventType {

	AG_STATUS_CHANGED("AGSC"),	
	AG_ROLE_CHANGED("AGRC"),	
	AG_LISTENER_FAILOVER("AGLF"),	
	/**
	 * Fallback for ids that are not recognised.
	 */
	UNKOWN_ALERATBLE_EVENT("UNKN");

    /*** Instance Level Variables ***/
	/** The ID of the AlertableEventType enum. This is persisted in the repository database. **/
	private final String id;

    // Hidden constructor
	private AlertableEventType(final String id) {
		this.id = id;
	}

	/**
	 * Gets the ID of the Alertable Event Type.
	 * 
     * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the Alertable Event Type enum based on ID.
	 * 
     * @param idToCompare the id of the Alertable Event Type to retrieve
	 * 
     * @return the AlertableEventType enum that matches the given id. Returns UNKOWN_ALERATBLE_EVENT if there is no match.
	 */
	public static AlertableEventType getFromId(final String idToCompare) {
		// Case-sensitive match; a null id falls through to the fallback.
		for (final AlertableEventType aet : values()) {
			if (aet.id.equals(idToCompare)) {
				return aet;
			}
		}
		return UNKOWN_ALERATBLE_EVENT;
	}

}
