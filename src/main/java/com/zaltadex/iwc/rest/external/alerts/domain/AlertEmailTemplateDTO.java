/*
 * Models a custom alert e-mail template with name, description, body format, subject, body and the
 * alerts it is assigned to, every field allowed to be null. Instances come from one of the two
 * public constructors and are read through getters; equals and hashCode cover all seven fields, so
 * two templates match only when their IDs, texts, format and alert lists all match.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.zaltadex.iwc.alerts.template.email.EmailTextFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * NON_NULL drops any null field from the JSON, so a template built without alerts has no alerts
 * key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(description = "An object that contains information about custom e-mail template.")
public class AlertEmailTemplateDTO
{
    /**
     * hidden only removes id from the Swagger model; Jackson still writes it whenever it is not
     * null.
     */
    @ApiModelProperty(
            hidden = true)
    @Nullable
    private Long id;
    @ApiModelProperty(
            value = "Custom alert e-mail template name",
            allowEmptyValue = true,
            dataType = "java.lang.String",
            position = 1)
    @Nullable
    private String name;
    @ApiModelProperty(
            value = "Custom alert e-mail template description",
            allowEmptyValue = true,
            dataType = "java.lang.String",
            position = 2)
    @Nullable
    private String description;
    /**
     * dataType makes the docs show the format as a plain string.
     */
    @ApiModelProperty(
            value = "Custom alert e-mail body format",
            allowEmptyValue = true,
            dataType = "java.lang.String",
            position = 3)
    @Nullable
    private EmailTextFormat emailTextFormat;
    @ApiModelProperty(
            value = "Custom alert e-mail subject",
            allowEmptyValue = true,
            dataType = "java.lang.String",
            position = 4)
    @Nullable
    private String subject;
    @ApiModelProperty(
            value = "Custom alert e-mail body",
            allowEmptyValue = true,
            dataType = "java.lang.String",
            position = 5)
    @Nullable
    private String body;
    @ApiModelProperty(hidden = true,
            value = "Custom alert e-mail list of all assigned alerts",
            allowEmptyValue = true,
            dataType = "java.util.List")
    @Nullable
    private List<AlertForEmailTemplateDTO> alerts;

    public AlertEmailTemplateDTO(Long id,
                                 String name,
                                 String description,
                                 EmailTextFormat emailTextFormat,
                                 String subject,
                                 String body,
                                 List<AlertForEmailTemplateDTO> alerts)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.emailTextFormat = emailTextFormat;
        this.subject = subject;
        this.body = body;
        this.alerts = alerts;
    }

    // Same as the full constructor, without assigned alerts
    public AlertEmailTemplateDTO(@Nullable Long id,
                                 @Nullable String name,
                                 @Nullable String description,
                                 @Nullable EmailTextFormat emailTextFormat,
                                 @Nullable String subject,
                                 @Nullable String body)
    {
        // Passing null keeps alerts out of the JSON, and such a template equals only another whose
        // alerts are also null, never one with an empty list.
        this(id, name, description, emailTextFormat, subject, body, null);
    }

    /**
     * Reachable only by reflection; code uses one of the public constructors.
     */
    private AlertEmailTemplateDTO()
    {
    }

    @Nullable
    public Long getId()
    {
        return id;
    }

    @Nullable
    public String getName()
    {
        return name;
    }

    @Nullable
    public String getDescription()
    {
        return description;
    }

    @Nullable
    public EmailTextFormat getEmailTextFormat()
    {
        return emailTextFormat;
    }

    @Nullable
    public String getSubject()
    {
        return subject;
    }

    @Nullable
    public String getBody()
    {
        return body;
    }

    @Nullable
    public List<AlertForEmailTemplateDTO> getAlerts()
    {
        return alerts;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to a plain AlertEmailTemplateDTO.
        if (o == null || getClass() != o.getClass()) return false;
        AlertEmailTemplateDTO dto = (AlertEmailTemplateDTO) o;
        // Objects.equals counts two nulls as equal; the alert lists are compared element by
        // element in order through AlertForEmailTemplateDTO.equals, so the same alerts in another
        // order make two templates unequal.
        return Objects.equals(id, dto.id) && Objects.equals(name, dto.name) && Objects.equals(description, dto.description) && emailTextFormat == dto.emailTextFormat && Objects
                .equals(subject, dto.subject) && Objects.equals(body, dto.body) && Objects.equals(alerts, dto.alerts);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same seven fields that equals compares, so equal templates always share a
        // hash code.
        return Objects.hash(id, name, description, emailTextFormat, subject, body, alerts);
    }
}
