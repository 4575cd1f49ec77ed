package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ordered list of name/value pairs, as returned by the central service properties call.
 */
@XmlRootElement( name = "NameValuePairs" )
public class NameValuePairs implements Serializable {

	private static final long serialVersionUID = -2148535924861736740L;

	/**
	 * Starts empty, so a lookup on a new instance returns null instead of failing.
	 */
	private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public void add(NameValuePair nameValuePair) {
		nameValuePairs.add(nameValuePair);
	}

	/**
	 * Returns the value of the first pair with the given name, or null when there is none.
	 */
	public String getNameValuePair(String name) {
		for (NameValuePair nvp : nameValuePairs) {
			// Pairs with a null name are skipped, and a null argument matches no pair. With
			// duplicate names the first pair in list order wins.
			if (nvp.getName() != null && nvp.getName().equals(name)) {
				return nvp.getValue();
			}
		}
		return null;
	}

	/**
	 * Each pair is written as a repeated nameValuePair element with no wrapping list element. The
	 * getter returns the live list.
	 */
	@XmlElement( name = "nameValuePair" )
	public List<NameValuePair> getNameValuePairs() {
		return nameValuePairs;
	}

	public void setNameValuePairs(List<NameValuePair> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + nameValuePairs;
	}
}
