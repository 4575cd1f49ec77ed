/*
 * JAXB-bound rule describing how one vSphere event class is handled: its handler, inventory and
 * entity types, plus optional description templates. getListFromXml reads a whole
 * VSphereEventMetadataList, trying a file on disk first and then a classpath resource at the same
 * path.
 */
package com.zaltadex.idc.vsphere.events;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VSphereEventMetadata")
public class VSphereEventMetadata {
	/**
	 * Key the factory uses to match events against the SDK class simple name.
	 */
	@XmlElement(required = true)
	private String vSphereClass;
	@XmlElement(required = true)
	private VSphereEventHandlerType vSphereEventHandlerType;
	/**
	 * Stays UNKNOWN when the element is absent from the XML, because JAXB leaves the field's
	 * initial value in place.
	 */
	@XmlElement
	private VSphereInventoryEventType vSphereInventoryEventType = VSphereInventoryEventType.UNKNOWN;
	@XmlElement(required = true)
	private VSphereEntityType vSphereEntityType;
	@XmlElement
	private String vmDescription;
	@XmlElement
	private String sourceHostDescription;
	@XmlElement
	private String destinationHostDescription;
	/**
	 * Read only for same-host relocations, where it replaces the VM and destination descriptions.
	 */
	@XmlElement
	private String customDescription;

	public String getVsphereClass() {
		return vSphereClass;
	}

	public VSphereEventHandlerType getVsphereEventHandlerType() {
		return vSphereEventHandlerType;
	}

	public VSphereInventoryEventType getVsphereInventoryEventType() {
		return vSphereInventoryEventType;
	}

	public VSphereEntityType getVsphereEntityType() {
		return vSphereEntityType;
	}

	public String getVmDescription() {
		return vmDescription;
	}

	public String getSourceHostDescription() {
		return sourceHostDescription;
	}

	public String getDestinationHostDescription() {
		return destinationHostDescription;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public static List<VSphereEventMetadata> getListFromXml(String fileName) throws Exception {
		Unmarshaller u = JAXBContext.newInstance(VSphereEventMetadataList.class).createUnmarshaller();
		VSphereEventMetadataList list = null;

		// check for file on disk first.
		File file = new File(fileName);
		// A file on disk takes precedence over a classpath resource with the same relative path.
		if (file.exists()) {
			list = (VSphereEventMetadataList) u.unmarshal(file);
		}
		else {
			// getResourceAsStream returns null for a missing resource, and try-with-resources
			// accepts a null stream without closing anything.
			try (InputStream istream = VSphereEventMetadata.class.getClassLoader()
					.getResourceAsStream(fileName);) {
				if (istream != null) {
					list = (VSphereEventMetadataList) u.unmarshal(istream);
				}
			}
		}

		// When neither source is found, the result is a FileNotFoundException, which the factory
		// reports as an IllegalStateException.
		if (list == null)
			throw new FileNotFoundException("Can't find file " + fileName);

		return list.getList();
	}
}
