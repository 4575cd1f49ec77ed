/*
 * Three statuses, each fixed to a numeric id and a display label; toInt and getId return the same
 * id, and toString gives the label rather than the constant name.
 */
package com.zaltadex.iwc.repository;

import org.jetbrains.annotations.Contract;

/**
 * Enumeration of IDC statuses
 */
public enum  IDCStatus{
	VALID(0, "Valid"),
	STALE(1, "Stale"),
	NOT_APPLICABLE(2, "Not Applicable");
	
	private final int id;
	private final String strVal;
	
	IDCStatus(int id, String strVal)
	{
		this.id = id;
		this.strVal = strVal;
	}

	@Contract(pure = true)
	public int toInt()
	{
		return id;
	}

	@Contract(pure = true)
	public int getId() {
		return id;
	}

	@Override
	public String toString()
	{
		return strVal;
	}
}
