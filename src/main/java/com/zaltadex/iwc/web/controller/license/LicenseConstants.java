/*
 * Holds a sentinel amount that means every available license unit.
 */
package com.zaltadex.iwc.web.controller.license;

public class LicenseConstants
{
    public static final int GET_ALL_AVALIABLE = -1;
}
