/*
 * Holds the sign-up details for creating an SWO account: contact and address fields, region,
 * provider, an opt-in flag and an operation id. Only the opt-in flag has a setter; every other
 * field is exposed through a getter alone. convert() splits the data in two. The personal and
 * address fields go into a Submission. That Submission is then combined with the caller's license
 * information, the region, the provider and the operation id into an SWOAccountCreate.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.telletix.dpa.plugin.platformconnect.domain.LicenseInfo;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreate;
import com.telletix.dpa.plugin.platformconnect.domain.Submission;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * For handling SWO account creation
 */
@ApiModel(description = "SWO account creation.")
public class SWOAccountCreationRequest {

    @ApiModelProperty(value = "First Name", required = true)
    @NotNull
    private String firstName;
    @ApiModelProperty(value = "Last Name", required = true)
    @NotNull
    private String lastName;
    @ApiModelProperty(value = "Email Id", required = true)
    @NotNull
    private String email;
    @ApiModelProperty(value = "Country Name", required = true)
    @NotNull
    private String country;
    @ApiModelProperty(value = "Company Name", required = true)
    @NotNull
    private String company;
    @ApiModelProperty(value = "Region Name", required = true)
    @NotNull
    private String region;
    @ApiModelProperty(value = "Provider Name", required = true)
    @NotNull
    private String provider;
    /**
     * State, zip code and phone are optional and may be null; they are still passed to the
     * Submission as they are.
     */
    @ApiModelProperty(value = "State")
    private String state;
    @ApiModelProperty(value = "ZipCode")
    private String zipCode;
    @ApiModelProperty(value = "Phone number")
    private String phone;
    /**
     * This is a primitive boolean, so an absent value means the user has not opted in.
     */
    @ApiModelProperty(value = "Is opted In")
    private boolean isOptedIn;
    @ApiModelProperty(value = "operation Id", required = true)
    @NotNull
    private String operationId;

    /**
     * Region, provider and operationId are not part of the Submission; they sit beside it and the
     * license in the account create object. The licence argument is passed through without any
     * check.
     */
    public SWOAccountCreate convert(final LicenseInfo licence) {
        // Submission.convert takes these nine contact values by position, and most of them are
        // Strings. A swapped pair of String arguments would therefore still compile but send the
        // wrong data.
        final var submission = new Submission().convert(this.firstName, this.lastName, this.email, this.country,
                this.company, this.state, this.zipCode, this.phone, this.isOptedIn);
        return new SWOAccountCreate(submission, licence, this.region, this.provider, this.operationId);
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    public String getZipCode() {
        return zipCode;
    }

    @NotNull
    public String getCountry() {
        return country;
    }

    @NotNull
    public String getFirstName() {
        return firstName;
    }

    @NotNull
    public String getLastName() {
        return lastName;
    }

    @NotNull
    public String getCompany() {
        return company;
    }

    public String getState() {
        return state;
    }

    @NotNull
    public String getRegion() {
        return region;
    }

    @NotNull
    public String getProvider() {
        return provider;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isOptedIn() {
        return isOptedIn;
    }

    /**
     * The getter isOptedIn and the setter setOptedIn form the bean property optedIn, which differs
     * from the field name isOptedIn.
     */
    public void setOptedIn(final boolean optedIn) {
        this.isOptedIn = optedIn;
    }

    @NotNull
    public String getOperationId() {
        return operationId;
    }
}
