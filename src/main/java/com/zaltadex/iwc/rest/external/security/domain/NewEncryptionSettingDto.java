/*
 * Holds the request body for creating a setting while the current one is DEFAULT. It carries an
 * optional type and a required passphrase, both read by the controller through getters.
 */
package com.zaltadex.iwc.rest.external.security.domain;

import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("NewEncryptionSetting")
public class NewEncryptionSettingDto
{
    /**
     * When this is null, the controller uses AES256; any type other than AES128 or AES256 is
     * rejected.
     */
    @ApiModelProperty(name = "Select encryption type. If the type is not provided, the encryption type will be AES256.")
    private EncryptionType type;
    /**
     * Becomes the new passphrase; no old passphrase exists in this request.
     */
    @ApiModelProperty(name = "New passphrase.", required = true)
    @JsonProperty(required = true)
    private String passphrase;

    private NewEncryptionSettingDto()
    {
    }

    public NewEncryptionSettingDto(EncryptionType type, String passphrase)
    {
        this.type = type;
        this.passphrase = passphrase;
    }

    public EncryptionType getType()
    {
        return type;
    }

    public String getPassphrase()
    {
        return passphrase;
    }
}
