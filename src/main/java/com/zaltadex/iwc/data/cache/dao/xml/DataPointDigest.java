/*
 * One parsed data-point element: category and series keys that index DataSetDigest's grids, the
 * point's value, and its raw '~'-joined detail string.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

public class DataPointDigest {

    private int categoryKey;
    private int seriesKey;
    private float value;
    private String additionalDataString;

    public DataPointDigest() {
    }

    public int getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(int categoryKey) {
        this.categoryKey = categoryKey;
    }

    public int getSeriesKey() {
        return seriesKey;
    }

    public void setSeriesKey(int seriesKey) {
        this.seriesKey = seriesKey;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setAdditionalDataString(String additionalDataString){
        this.additionalDataString = additionalDataString;
    }

    /**
     * An empty string gives an empty array; otherwise the string is split on "~", which drops the
     * trailing empty piece the writer leaves, e.g. "12~abc~" becomes ["12","abc"].
     * setAdditionalDataString must have been called first.
     */
    public String[] getAdditionalData(){
        return additionalDataString.isEmpty() ? new String[0] : additionalDataString.split("~");
    }
}
