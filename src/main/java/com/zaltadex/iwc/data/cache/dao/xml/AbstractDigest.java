package com.zaltadex.iwc.data.cache.dao.xml;

/**
 * Common attributes of the category and series elements read by the digester: the index (key)
 * the data points refer to, the id, the display name and the total.
 */
public abstract class AbstractDigest {

    /**
     * key is the index the data points use to refer to this element. It stays 0, and total stays
     * 0.0, until the digester sets them.
     */
    private int key;
    private String id;
    private String name;
    private float total;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }
}
