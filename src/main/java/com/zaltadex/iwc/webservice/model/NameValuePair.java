/*
 * Holds one name and string value, filled by the two-argument constructor in server code or,
 * during JAXB unmarshalling, by the empty constructor and setters.
 */
package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One named value of the central web service, e.g. a service property.
 */
@XmlRootElement( name = "NameValuePair" )
public class NameValuePair implements Serializable {

	private static final long serialVersionUID = 4419630279165093652L;

	private String name;

	private String value;

	public NameValuePair() {
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Example: name a with value b prints a=b; a null value prints a=null.
		return name + "=" + value;
	}
}
