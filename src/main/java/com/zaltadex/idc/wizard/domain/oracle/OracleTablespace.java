package com.zaltadex.idc.wizard.domain.oracle;

import java.io.Serializable;

public class OracleTablespace implements Serializable {

	/**
	 * Fixed serialVersionUID keeps previously serialized tablespaces readable; change it only when
	 * the serialized form must break.
	 */
	private static final long serialVersionUID = 2283112562019786498L;

	// Attributes
	// Name of the tablespace
	private String name;
	// Current amount of free space (megabytes) available to this tablespace
	private Long freeSpaceInMegs;
	// The initial extent size in bytes for this tablespace
	private long initialExtentSize;
	// The minimum number of extents for this tablespace
	private long minimumExtents;
	// The next extent size in bytes for this tablespace
	private long nextExtentSize;
	// The percentage increase in extent size for this tablespace
	private float percentIncrease;
	// Indicates if this tablespace is auto-extensible
	private boolean autoExtensible;
	// Indicates if this tablespace will be used as the default tablespace
	// (GUI)
	private boolean defaultTablespace;
	// Indicates if this tablespace is the default tablespace (DATABASE)
	private boolean isDefaultTablespace = false;

	public OracleTablespace(String name) {
		this.name = name;
	}

	/**
	 * Reports the GUI choice held in defaultTablespace, not the database default.
	 */
	public boolean getUseAsDefaultTablespace() {
		return defaultTablespace;
	}

	public void setUseAsDefaultTablespace(boolean defaultTablespace) {
		this.defaultTablespace = defaultTablespace;
	}

	public boolean isAutoExtensible() {
		return autoExtensible;
	}

	public void setAutoExtensible(boolean autoExtensible) {
		this.autoExtensible = autoExtensible;
	}

	/**
	 * Reports the database default, which may differ from the tablespace chosen for use.
	 */
	public boolean isDefaultTablespace() {
		return this.isDefaultTablespace;
	}

	public void setIsDefaultTablespace(boolean isDefaultTablespace) {
		this.isDefaultTablespace = isDefaultTablespace;
	}

	public Long getMegabytesOfFreeSpace() {
		return this.freeSpaceInMegs;
	}

	public void setMegabytesOfFreeSpace(Long megabytesOfFreeSpace) {
		this.freeSpaceInMegs = megabytesOfFreeSpace;
	}

	public long getInitialExtentSizeInBytes() {
		return this.initialExtentSize;
	}

	public void setInitialExtentSizeInBytes(long initialExtentSizeInBytes) {
		this.initialExtentSize = initialExtentSizeInBytes;
	}

	public long getMinimumExtents() {
		return minimumExtents;
	}

	public void setMinimumExtents(long minimumExtents) {
		this.minimumExtents = minimumExtents;
	}

	public long getNextExtentSizeInBytes() {
		return nextExtentSize;
	}

	public void setNextExtentSizeInBytes(long nextExtentSizeInBytes) {
		this.nextExtentSize = nextExtentSizeInBytes;
	}

	public float getPercentIncrease() {
		return percentIncrease;
	}

	public void setPercentIncrease(float percentIncrease) {
		this.percentIncrease = percentIncrease;
	}

	public String getName() {
		return this.name;
	}
}
