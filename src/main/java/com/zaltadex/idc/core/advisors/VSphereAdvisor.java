/*
 * Declares an empty advisor class with no fields or methods.
 */
package com.zaltadex.idc.core.advisors;

public class VSphereAdvisor 
{
}
