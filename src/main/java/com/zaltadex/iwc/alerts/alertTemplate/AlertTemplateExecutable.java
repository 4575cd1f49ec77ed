/*
 * Binds the executable element: type text that AlertTemplate parses with ExecutableType, the
 * executable value, the required return description, and an optional input block of parameters.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "executable")
public class AlertTemplateExecutable {

    @XmlElement(required = true)
    private String type;

    @XmlElement(name = "executableValue")
    private String value;

    @XmlElement(name = "return", required = true)
    private AlertTemplateReturnValue returnValue;

    @XmlElement
    private AlertTemplateExecutableInput input;

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public AlertTemplateReturnValue getReturnValue() {
        return this.returnValue;
    }

    /**
     * This getter and the system-parameter one return null rather than an empty list when there is
     * no input element or it has no such children; AlertTemplate turns that null into empty lists
     * or maps.
     */
    public List<AlertTemplateUserParameter> getUserParameters() {
        return this.input == null ? null : this.input.getUserParameters();
    }

    public List<AlertTemplateSystemParameter> getSystemParameters() {
        return this.input == null ? null : this.input.getSystemParameters();
    }
}
