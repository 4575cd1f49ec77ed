package com.zaltadex.iwc.data.cache.dao.xml;

/**
 * One addl-data-desc element: the name of the additional data detail at index key.
 */
public class AdditionalDataDescriptionDigest {

    /**
     * key stays 0 and name stays null until the digester sets them.
     */
    private int key;
    private String name;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
