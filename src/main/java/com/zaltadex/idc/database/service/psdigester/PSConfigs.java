/*
 * Root of the template XML: JAXB collects every repeated performanceSchemaConfig element into one
 * list, which the digester service reads once when its class loads.
 */
package com.zaltadex.idc.database.service.psdigester;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "performanceSchemaConfigs")
public class PSConfigs {

	@XmlElement(name = "performanceSchemaConfig", required = true)
	private List<PSConfig> psConfigList;

	/**
	 * @return the psConfigList
	 */
	public List<PSConfig> getPerformanceSchemaTemplateList() {
		return psConfigList;
	}
}
