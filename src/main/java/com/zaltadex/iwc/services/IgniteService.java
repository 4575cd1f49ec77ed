package com.zaltadex.iwc.services;

/**
 * <p>
 * Marker interface marking that all implementing classes can
 * be used to extract the Ignite Facace and Ignite Context
 * from.
 * </p>
 */
public interface IgniteService {}
