/*
 * Stand-in for the maker's usage-telemetry client class of the same name (no registry serves it):
 * supplies the telemetry sources; the stand-in has none.
 */
package com.telletix.swip.impl;

public class SwipSourceFactoryImpl {
}
