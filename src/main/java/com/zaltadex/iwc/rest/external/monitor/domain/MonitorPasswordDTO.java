/*
 * Carries only the new password of the monitoring user in a request body.
 */
package com.zaltadex.iwc.rest.external.monitor.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MonitorPassword")
public class MonitorPasswordDTO {
    @ApiModelProperty(
            value = "The new password of the monitoring user.",
            required = true,
            position = 0)
    private String password;

    /**
     * The explicit no-argument constructor lets a mapper create the object before it sets the
     * password.
     */
    public MonitorPasswordDTO() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "MonitorPasswordDTO";
    }
}
