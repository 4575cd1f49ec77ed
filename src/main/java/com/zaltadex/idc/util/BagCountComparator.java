package com.zaltadex.idc.util;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.collections.Bag;
import org.springframework.util.Assert;

/**
 * Comparator that will order entries in a Bag by the counts.  Entries with the
 * highest counts will come before entries with lower counts.  Entries with 
 * the same count are sorted by the alphabetical order of the entry.
 */
public class BagCountComparator implements Serializable, Comparator {
	/**
     * Unique identifier used to determine compatibility between previously serialized
     * class instances and the current class structure
     */
    private static final long serialVersionUID = -3804397901374771971L;

    /**
     * The comparator is Serializable, so the bag is serialized with it and must itself be
     * serializable for that to succeed.
     */
    private Bag bag;
	
	/** Default constructor */
	public BagCountComparator() {
	}
	
	/**
	 * Constructor using a bag.
	 * @param bag
	 */
	public BagCountComparator(final Bag bag) {
		this.bag = bag;
	}
	
	/**
	 * Gets the bag used for comparison.
	 * @return
	 */
	public Bag getBag() {
		return bag;
	}
	
	/**
	 * Sets the bag used for comparison.
	 * @param bag
	 */
	public void setBag(final Bag bag) {
		this.bag = bag;
	}

	/**
	 * Overriding method to make sure the bag is set correctly and then comparing counts.
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int compare(final Object o1, final Object o2) {
		// Make sure the bag is set.
		Assert.notNull(bag, "Bag must be set before comparison!");
		
		int ret;
		
		// A null bag fails the assertion above; an item absent from the bag has count zero, so it
		// sorts after every counted item.
		int ocount1 = bag.getCount(o1);
		int ocount2 = bag.getCount(o2);
		
		// Descending order; bigger numbers first.
		ret = ocount1 > ocount2 ? -1 : ocount1 == ocount2 ? 0 : 1;
		
		// If counts are equal, sort alphabetically.
		if (ret == 0) {
			// Ties fall back to toString order, so equal-count items with equal text compare as 0
			// and a sorted set keeps only one of them.
			ret = o1.toString().compareTo(o2.toString());
		}
		
		return ret;
	}
}
