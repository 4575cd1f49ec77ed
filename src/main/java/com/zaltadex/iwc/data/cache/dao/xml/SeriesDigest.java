/*
 * Declares an empty subclass of AbstractDigest, adding no fields or behavior of its own.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SeriesDigest extends AbstractDigest {

}
