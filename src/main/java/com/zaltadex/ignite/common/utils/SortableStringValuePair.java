/*
 * Specializes the score ordering for string names, with an option to break score ties ignoring
 * case.
 */
package com.zaltadex.ignite.common.utils;

public class SortableStringValuePair extends SortableObjectValuePair<String> {
    private boolean caseInsensitiveSort;

    public SortableStringValuePair(String name, boolean ascendingValueSort, boolean caseInsensitiveSort) {
        super(name, ascendingValueSort);
        this.caseInsensitiveSort = caseInsensitiveSort;
    }

    public String toString() {
        return "SortableStringValuePair [name=" + getObject() + ",value=" + getValue() + "]";
    }

    @Override
    public int compareTo(SortableObjectValuePair<String> other) {
        int retValue = 0;

        // This uses plain ==, so 0.0 and -0.0 count as tied and go to the name comparison, while
        // NaN never equals itself and is passed to the parent.
        if(getValue() == other.getValue()) {
            String name = getObject();
            String otherName = other.getObject();
            if(name == null && otherName == null) {
                retValue = 0;
            } else if(name == null) {
                retValue = 1;
            } else if(otherName == null) {
                retValue = -1;
            } else {
                // For example, "a" against "B" is negative ignoring case but positive
                // case-sensitively, since 'a' (97) sorts after 'B' (66).
                if(caseInsensitiveSort) {
                    retValue = name.compareToIgnoreCase(otherName);
                } else {
                    retValue = name.compareTo(otherName);
                }
            }
        } else {
            retValue = super.compareTo(other);
        }

        return retValue;
    }
}
