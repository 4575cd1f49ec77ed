/*
 * Represents an alert e-mail template as an immutable value whose only way in is the nested
 * Builder, because the constructor is private. builder() starts empty, while builder(template)
 * seeds every field from an existing template, which gives a copy-then-change path for edits.
 * equals and hashCode cover all six fields including the id, so two templates with identical text
 * but different ids are not equal.
 */
package com.zaltadex.iwc.alerts.template.email;

import java.util.Objects;

/**
 * An e-mail template of alert notifications: FreeMarker sources of the subject and the body, and
 * the format the body is written in. Instances are immutable; use {@link #builder()}.
 */
public final class AlertEmailTemplate {

    /**
     * No field is validated, so any of them, the id included, may be null when the builder never
     * set it.
     */
    private final Long id;
    private final String name;
    private final String description;
    private final EmailTextFormat emailTextFormat;
    private final String subject;
    private final String body;

    /**
     * Fields are copied out of the builder here, so calling builder setters after build() does not
     * change instances already built.
     */
    private AlertEmailTemplate(final Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
        this.emailTextFormat = builder.emailTextFormat;
        this.subject = builder.subject;
        this.body = builder.body;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder holding all the values of the given template.
     */
    public static Builder builder(final AlertEmailTemplate template) {
        // For example builder(t).setSubject("New").build() yields a template equal to t in every
        // field except the subject.
        return new Builder()
                .setId(template.id)
                .setName(template.name)
                .setDescription(template.description)
                .setEmailTextFormat(template.emailTextFormat)
                .setSubject(template.subject)
                .setBody(template.body);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public EmailTextFormat getEmailTextFormat() {
        return emailTextFormat;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    /**
     * @return whether the body is written as HTML (otherwise it is plain text)
     */
    public boolean isHtmlEmailRepresentation() {
        // Comparing the enum with == means a null format counts as plain text rather than
        // throwing.
        return emailTextFormat == EmailTextFormat.HTML;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AlertEmailTemplate that = (AlertEmailTemplate) o;
        // Objects.equals tolerates null fields on either side, and the enum is compared by
        // identity.
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(description, that.description)
                && emailTextFormat == that.emailTextFormat
                && Objects.equals(subject, that.subject)
                && Objects.equals(body, that.body);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal templates always hash alike.
        return Objects.hash(id, name, description, emailTextFormat, subject, body);
    }

    @Override
    public String toString() {
        // The whole subject and body are included, so the text can be as long as the template
        // itself.
        return "AlertEmailTemplate{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", emailTextFormat=" + emailTextFormat +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }

    /**
     * Each setter returns this builder for chaining, and build() may be called repeatedly, each
     * time making a new template from the current values.
     */
    public static final class Builder {
        private Long id;
        private String name;
        private String description;
        private EmailTextFormat emailTextFormat;
        private String subject;
        private String body;

        private Builder() {
        }

        public Builder setId(final Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder setEmailTextFormat(final EmailTextFormat emailTextFormat) {
            this.emailTextFormat = emailTextFormat;
            return this;
        }

        public Builder setSubject(final String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setBody(final String body) {
            this.body = body;
            return this;
        }

        /**
         * Nothing is checked here; fields never set end up null in the template.
         */
        public AlertEmailTemplate build() {
            return new AlertEmailTemplate(this);
        }
    }
}
