package com.zaltadex.idc.util;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the validation attributes that apply to a user, so that page specific validations can be checked when loading the Admin pages.
 */
public class UserValidationAttributes implements Serializable, Cloneable {

    private static final long serialVersionUID = 7408989426994260476L;

    /**
     * Duplicates are allowed, and contains is a linear scan.
     */
    private List<ValidationAttributes> bag = new LinkedList<ValidationAttributes>();

    public boolean contains(ValidationAttributes attr) {
        return bag.contains(attr);
    }

    public void add(ValidationAttributes attr) {
        bag.add(attr);
    }

    /**
     * Copies the list but shares its enum elements, which are immutable.
     */
    public UserValidationAttributes clone() {
        UserValidationAttributes newUserValidationAttributes = new UserValidationAttributes();
        newUserValidationAttributes.bag.addAll(bag);
        return newUserValidationAttributes;
    }

    public int size() {
        return bag.size();
    }

    @Override
    public String toString() {
        return bag.toString();
    }

}
