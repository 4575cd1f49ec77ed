/*
 * A parsed category entry, read by DataSetDigest.addCategory through its inherited key, id, name
 * and total accessors.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

public class CategoryDigest extends AbstractDigest {

    public CategoryDigest() {
        super();
    }

}
