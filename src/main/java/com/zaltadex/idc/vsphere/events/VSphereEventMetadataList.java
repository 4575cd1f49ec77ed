/*
 * JAXB root wrapper that collects repeated VSphereEventMetadata elements; getListFromXml
 * unmarshals into it and returns its backing list.
 */
package com.zaltadex.idc.vsphere.events;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VSphereEventMetadataList")
class VSphereEventMetadataList {
	@XmlElement(name = "VSphereEventMetadata", required = true)
	private final List<VSphereEventMetadata> list = new ArrayList<VSphereEventMetadata>();

	public List<VSphereEventMetadata> getList() {
		return list;
	}
}
