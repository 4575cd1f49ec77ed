/*
 * Binds one userParameter element: attributes for the required flag, default value and minimum
 * value; child elements for name, datatype, label, description, field length and onChange text;
 * and an options list of display values. AlertTemplate keys its parameter maps by name, using the
 * datatype as the value, and the label, or the name when the label is empty, as the display text.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userParameter")
public class AlertTemplateUserParameter {

    /**
     * This is a primitive, so required reads as false when the attribute is absent.
     */
    @XmlAttribute(name = "required")
    private boolean isRequired;

    @XmlAttribute
    private String defaultValue;

    @XmlAttribute
    private String minValue;

    @XmlElement(required = true)
    private String name;

    @XmlElement
    private String datatype;

    @XmlElement(required = true)
    private String label;

    @XmlElement
    private String description;

    @XmlElement(required = true)
    private int fieldlength;

    @XmlElement
    private String onChange;

    @XmlElementWrapper(name = "options")
    @XmlElement(name = "option")
    private List<UserParameterDisplayValue> userParameterDisplayValueList;

    public String getName() {
        return this.name;
    }

    public boolean isRequired() {
        return this.isRequired;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public String getMinValue() {
        return this.minValue;
    }

    public String getDatatype() {
        return this.datatype;
    }

    public String onChange() {
        return this.onChange;
    }

    public boolean isNumeric() {
        // Only a datatype of number, in any case, counts as numeric; a missing datatype does not.
        return "number".equalsIgnoreCase(this.datatype);
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    public int getFieldLength() {
        return this.fieldlength;
    }

    public List<UserParameterDisplayValue> getUserParameterDisplayValueList() {
        return userParameterDisplayValueList;
    }

}
