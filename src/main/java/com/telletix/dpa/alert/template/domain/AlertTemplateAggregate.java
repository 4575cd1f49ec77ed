package com.telletix.dpa.alert.template.domain;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The aggregate element of an alert template in the alert template XML; an absent dataCollect
 * element reads as false.
 */
@XmlRootElement(name = "aggregate")
public class AlertTemplateAggregate {

    /**
     * JAXB binds the private field directly; as a primitive it stays false when the element is
     * absent.
     */
    @XmlElement
    private boolean dataCollect;

    public boolean isDataCollect() {
        return dataCollect;
    }
}
