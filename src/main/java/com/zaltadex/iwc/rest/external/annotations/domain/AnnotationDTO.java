/*
 * Defines the JSON shape of an annotation as read from and written to the annotations endpoints.
 * Jackson builds request objects through the private no-argument constructor and the setters,
 * while the controller fills all six fields through the full constructor for responses. NON_EMPTY
 * inclusion omits null and empty-string fields from output, so an annotation without a description
 * has no description key at all. The type field is exposed as its description text, not as the
 * enum.
 */
package com.zaltadex.iwc.rest.external.annotations.domain;

import com.zaltadex.iwc.events.CustomEventType;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.OffsetDateTime;

/**
 * An object that contains details about event annotation.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "Annotation", description = "An object that contains details about event annotation.")
public class AnnotationDTO {

    /**
     * Unique annotation identifier.
     */
    @ApiModelProperty(value = "Unique annotation identifier.", readOnly = true)
    private Long id;

    /**
     * Annotation title.
     */
    @ApiModelProperty(
            value = "Annotation title.",
            required = true,
            position = 1
    )
    private String title;

    /**
     * Annotation description.
     */
    @ApiModelProperty(
            value = "Annotation description.",
            position = 2
    )
    private String description;

    /**
     * Author of the annotation.
     */
    @ApiModelProperty(
            value = "Author of the annotation.",
            position = 3
    )
    private String createdBy;

    /**
     * Time when the annotated event occurred.
     */
    @ApiModelProperty(
            value = "Time when the annotated event occurred.",
            required = true,
            position = 4,
            example = "2018-11-20T09:12:54+02:00"
    )
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private OffsetDateTime time;

    /**
     * Annotation type.
     */
    @ApiModelProperty(
            value = "Annotation type.",
            readOnly = true,
            position = 5
    )
    private CustomEventType type;

    /**
     * Jackson needs a no-argument constructor to instantiate the object when reading a request
     * body; it can use a private one.
     */
    @SuppressWarnings("unused")
    private AnnotationDTO() { }

    /**
     * Used by the controller for responses; each argument is stored as given, with no null checks.
     */
    public AnnotationDTO(
            final Long id,
            final String title,
            final String description,
            final String createdBy,
            final OffsetDateTime time,
            final CustomEventType type
    ) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.createdBy = createdBy;
        this.time = time;
        this.type = type;
    }

    /**
     * Null on objects built from a request body, since no setter writes it.
     */
    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The field's pattern yyyy-MM-dd'T'HH:mm:ssXXX has no fraction of a second, so
     * 09:12:54.750+02:00 is written as 09:12:54+02:00. XXX writes Z for a zero offset.
     */
    public OffsetDateTime getTime() {
        return time;
    }

    public void setTime(OffsetDateTime time) {
        this.time = time;
    }

    /**
     * Returns the enum's description text, not its name. On an object built without the full
     * constructor, type is null and this throws a NullPointerException.
     */
    public String getType() {
        return type.getDescription();
    }
}
