/*
 * Bundles a precomputed subject line and body text as two immutable strings, created through
 * builder(), the two setters and build(). Both fields are annotated for templates, the body under
 * the display name Results. Either field is null if its setter was not called.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

public final class DpaDefaultFMC {

    @FreemarkerVariable(displayName = "Subject", description = "Print default DPA subject")
    private final String subject;

    @FreemarkerVariable(displayName = "Results", description = "Print default DPA formatting of results")
    private final String body;

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    /**
     * Private, so Builder.build() is the only way to create an instance; it copies whatever the
     * Builder holds at that moment.
     */
    private DpaDefaultFMC(Builder builder) {
        subject = builder.subject;
        body = builder.body;
    }

    @Override
    public String toString() {
        return "DpaDefaultFMC{" +
                "subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String subject;
        private String body;

        private Builder() {
        }

        public Builder setSubject(final String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setBody(final String body) {
            this.body = body;
            return this;
        }

        public DpaDefaultFMC build() {
            return new DpaDefaultFMC(this);
        }
    }
}
