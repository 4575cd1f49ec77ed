/*
 * Kinds of measurement a DataUnit can report. Time is the only kind.
 */
package com.zaltadex.iwc.data.units;

public enum DataUnitType
{
	TIME;
}
