/*
 * Minimal request body holding just a name and an email address; it does not extend ContactDto.
 * toEmailContact builds from it an ACTIVE domain EmailContact with a null id and a null
 * description.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.email.domain.EmailContact;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestEmailContactDto {
    @ApiModelProperty(required = true)
    private @NotNull String name;
    @ApiModelProperty(required = true, position = 1)
    private @NotNull String email;

    public TestEmailContactDto(@NotNull String name, @NotNull String email) {
        this.name = name;
        this.email = email;
    }

    public TestEmailContactDto() {}

    public @NotNull String getEmail() {
        return email;
    }

    public @NotNull String getName() {
        return name;
    }

    public EmailContact toEmailContact() {
        // Argument order matches EmailContactDto.toEmailContact: id, name, status, description,
        // email.
        return new EmailContact(null, name, ContactStatus.ACTIVE, null, email);
    }

    @Override
    public String toString() {
        return "TestEmailContactDto{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
