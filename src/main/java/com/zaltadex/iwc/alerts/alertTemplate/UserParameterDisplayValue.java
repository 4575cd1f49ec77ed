package com.zaltadex.iwc.alerts.alertTemplate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One option of a select-box user parameter: the name shown and the value stored.
 */
@XmlRootElement(name = "option")
public class UserParameterDisplayValue {

    /**
     * Marks the option selected when the parameter has no value yet; false when absent.
     */
    @XmlAttribute(name = "default")
    private boolean isDefault;

    /**
     * required = true marks the element mandatory in a generated schema, but unmarshalling does
     * not reject a missing element by default; the field is left null.
     */
    @XmlElement(required = true)
    private String name;

    @XmlElement(required = true)
    private String value;

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isDefault() {
        return this.isDefault;
    }
}
