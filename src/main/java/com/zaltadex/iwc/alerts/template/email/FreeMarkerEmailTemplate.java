/*
 * Holds an alert e-mail template whose subject and body are already loaded as FreeMarker Template
 * objects, alongside the id, name, description and body format. Fields are final and stored
 * exactly as passed, with no null checks.
 */
package com.zaltadex.iwc.alerts.template.email;

import freemarker.template.Template;

/**
 * An alert e-mail template with its subject and body loaded as FreeMarker templates, ready to be
 * processed against an alert context.
 */
public final class FreeMarkerEmailTemplate {

    private final Long id;
    private final String name;
    private final String description;
    private final EmailTextFormat emailTextFormat;
    /**
     * Rendering goes through these Template objects rather than source text.
     */
    private final Template subject;
    private final Template body;

    public FreeMarkerEmailTemplate(final Long id, final String name, final String description,
                                   final EmailTextFormat emailTextFormat, final Template subject, final Template body) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.emailTextFormat = emailTextFormat;
        this.subject = subject;
        this.body = body;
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

    public Template getSubject() {
        return subject;
    }

    public Template getBody() {
        return body;
    }
}
