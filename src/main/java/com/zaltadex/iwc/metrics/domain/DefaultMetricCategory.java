/*
 * Fixed metric categories, each holding the label that getName returns, such as "Disk Device" for
 * DISK_DEVICE.
 */
package com.zaltadex.iwc.metrics.domain;

public enum DefaultMetricCategory
{
	CPU("CPU"), MEMORY("Memory"), DISK("Disk"), DISK_DEVICE("Disk Device"), SESSION("Sessions"),
	AVAILABILITY_GROUPS("Availability Groups"), NETWORK("Network");

	private final String name;

	DefaultMetricCategory(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
