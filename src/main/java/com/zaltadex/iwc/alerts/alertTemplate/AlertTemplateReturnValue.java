/*
 * Binds the return element that describes what a template's executable yields: a result type
 * parsed by AlertResultType.fromString on each call, optional units, and an optional multiple
 * block.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.iwc.alerts.AlertResultType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "return")
public class AlertTemplateReturnValue {

    @XmlElement(required = true)
    private String type;

    @XmlElement(name = "unit")
    private String units;

    @XmlElement(name = "multiple")
    private AlertTemplateReturnValueMultiple multiple;

    public AlertResultType getType() {
        return AlertResultType.fromString(this.type);
    }

    public String getUnits() {
        return this.units;
    }

    public boolean isMultipleEnabled() {
        // Returns false when the multiple child is absent, and getMultipleLabel then returns null.
        return this.multiple != null && this.multiple.isEnabled();
    }

    public String getMultipleLabel() {
        return this.multiple == null ? null : this.multiple.getLabel();
    }
}
