/*
 * Binds the optional executionInterval element; the default, minimum and maximum are Integer
 * objects, so each can be null when absent, and AlertTemplate exposes them as the default, minimum
 * and maximum polling intervals.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "executionInterval")
public class AlertTemplateExecutionInterval {

    @XmlElement(name = "default")
    private Integer defaultInterval;

    @XmlElement
    private Integer minimum;

    @XmlElement
    private Integer maximum;

    public Integer getDefaultInterval() {
        return this.defaultInterval;
    }

    public Integer getMinimum() {
        return this.minimum;
    }

    public Integer getMaximum() {
        return this.maximum;
    }
}
