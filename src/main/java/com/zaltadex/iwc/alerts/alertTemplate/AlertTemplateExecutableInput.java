/*
 * Binds the input element, gathering repeated userParameter and systemParameter children into two
 * lists that AlertTemplateExecutable passes on unchanged; callers there treat either list as
 * possibly null.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "input")
public class AlertTemplateExecutableInput {

    @XmlElement(name = "userParameter")
    private List<AlertTemplateUserParameter> userParameters;

    @XmlElement(name = "systemParameter")
    private List<AlertTemplateSystemParameter> systemParameters;

    public List<AlertTemplateUserParameter> getUserParameters() {
        return this.userParameters;
    }

    public List<AlertTemplateSystemParameter> getSystemParameters() {
        return this.systemParameters;
    }
}
