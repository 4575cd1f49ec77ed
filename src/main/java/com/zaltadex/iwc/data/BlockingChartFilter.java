package com.zaltadex.iwc.data;

/**
 * Enum used to identify Blocking Chart filters by id.  
 *
 */
public enum BlockingChartFilter {
	
	/**
	 * NONE is the fallback for unknown or unparsable ids, and it is the only value that is not a
	 * blocking chart.
	 */
	NONE(0, ""),
	BLOCKER(1, "Blocking"),
	BLOCKEE(2, "Waiting"),
	ROOT_BLOCKER(3, "Impact of Top Root Blocking Sessions"),
	/**
	 * The ids are unique, but the descriptions are not; these share their text with BLOCKER and
	 * ROOT_BLOCKER, so map back from a value by id, never by description.
	 */
	BLOCKER_WITH_IDLE(10, "Blocking"),
	ROOT_BLOCKER_WITH_IDLE(30, "Impact of Top Root Blocking Sessions");

	private final int id;      
    private final String description;        
    
    BlockingChartFilter(int id, String description) {
        this.id = id;
        this.description = description;
    }
    public int getId() { 
    	return id; 
    }
    
    public String getDescription() { 
    	return description; 
    }   
    
    /**
	 * Get the {@link BlockingChartFilter} that corresponds to the specified id string.
	 * 
	 * @param id The id of the enum.
	 * @return The <code>BlockingChartFilter</code> that matches the id, 
	 * or {@linkplain BlockingChartFilter#NONE} if not found.
	 */
	public static BlockingChartFilter fromId(String id) {
		try {
			return fromId(Integer.parseInt(id));
		} catch (Exception e) {
			return NONE;
		}
	}

	/**
	 * Return true if this chart filter is for a blocking chart, and false otherwise.
	 * @return True if this is a blocking chart filter, false otherwise.
	 */
	public boolean isBlockingChart() {
		return this != NONE;
	}
	
	/**
	 * Return true if this chart filter is for a ROOT blocking chart, and false otherwise.
	 * @return True if this is a ROOT blocking chart filter, false otherwise.
	 */
	public boolean isRootBlockingChart() {
		return this == ROOT_BLOCKER || this == ROOT_BLOCKER_WITH_IDLE;
	}
    
    /**
	 * Get the {@link BlockingChartFilter} that corresponds to the specified id value.
	 * 
	 * @param id The id of the enum.
	 * @return The <code>BlockingChartFilter</code> that matches the id, 
	 * or {@linkplain BlockingChartFilter#NONE} if not found.
	 */
	public static BlockingChartFilter fromId(int id) {
		// This is a linear scan that returns the first value with a matching id; ids must stay
		// unique for the match to be clear.
		for (BlockingChartFilter chartFilter : values()) {
			if (chartFilter.id == id) {
				return chartFilter;
			}
		}
		return NONE;
	}
}
