/*
 * Holder for a custom alert e-mail template: an optional id, a name, an optional description, a
 * body format, a subject and a body. Serialization skips null fields, so a template without an id
 * or description simply lacks those keys. Swagger hides id, name and description from the
 * documented model and lists format, subject and body in that order. Equality and hashing use all
 * six fields, so two instances with identical content compare equal.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.zaltadex.iwc.alerts.template.email.EmailTextFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(description = "An object that contains information about custom e-mail template.")
public class AlertEmailTemplateDTO {

    @Nullable
    @ApiModelProperty(hidden = true)
    private Long id;

    @NotNull
    @ApiModelProperty(hidden = true)
    private String name;

    @Nullable
    @ApiModelProperty(hidden = true)
    private String description;

    /**
     * Documented as a plain string in the API model, whatever the Java type of the field.
     */
    @NotNull
    @ApiModelProperty(value = "Custom alert e-mail body format", allowEmptyValue = true, dataType = "java.lang.String", position = 2)
    private EmailTextFormat emailTextFormat;

    @NotNull
    @ApiModelProperty(value = "Custom alert e-mail subject", allowEmptyValue = true, dataType = "java.lang.String", position = 3)
    private String subject;

    @NotNull
    @ApiModelProperty(value = "Custom alert e-mail body", allowEmptyValue = true, dataType = "java.lang.String", position = 4)
    private String body;

    public AlertEmailTemplateDTO(Long id,
                                 String name,
                                 String description,
                                 EmailTextFormat emailTextFormat,
                                 String subject,
                                 String body) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.emailTextFormat = emailTextFormat;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Leaves every field null and is private, so only reflective construction, such as by a JSON
     * binder, can use it.
     */
    private AlertEmailTemplateDTO() {
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public EmailTextFormat getEmailTextFormat() {
        return emailTextFormat;
    }

    @NotNull
    public String getSubject() {
        return subject;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "AlertEmailTemplateDTO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", emailTextFormat=" + emailTextFormat +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }

    /**
     * The exact class match via getClass means a subclass instance never equals a base instance.
     * emailTextFormat is compared by reference with ==, and the other fields are compared
     * null-safely with Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AlertEmailTemplateDTO dto = (AlertEmailTemplateDTO) o;
        return Objects.equals(id, dto.id) &&
                Objects.equals(name, dto.name) &&
                Objects.equals(description, dto.description) &&
                emailTextFormat == dto.emailTextFormat &&
                Objects.equals(subject, dto.subject) &&
                Objects.equals(body, dto.body);
    }

    /**
     * Hashes the same six fields that equals compares, so equal objects always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, emailTextFormat, subject, body);
    }
}
