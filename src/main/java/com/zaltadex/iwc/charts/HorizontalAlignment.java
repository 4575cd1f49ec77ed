/*
 * Three horizontal alignment choices: left, center and right.
 */
package com.zaltadex.iwc.charts;

public enum HorizontalAlignment 
{ 
	LEFT, 
	CENTER, 
	RIGHT;
}
