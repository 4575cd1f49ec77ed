/*
 * Holds one outgoing e-mail as an immutable value that a Builder fills in step by step. The
 * builder gathers recipients and files in growing lists and single values in plain fields. build()
 * hands the builder to the private constructor, which copies each list into a read-only snapshot.
 * Later calls on the same builder therefore do not change a message already built, and the getters
 * return lists that reject changes.
 */
package com.telletix.dpa.notification.email;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An e-mail to send through the {@link EmailService}: recipients, subject, a text and/or an HTML
 * body and files. Built with {@link #builder()}.
 */
public final class EmailMessage {

    /**
     * The X-Priority of a message; 1 is the highest.
     */
    public enum Priority {
        /**
         * The values run 1 to 5 in declaration order, so ordinal() + 1 equals getValue() for every
         * constant.
         */
        HIGHEST(1),
        HIGH(2),
        NORMAL(3),
        LOW(4),
        LOWEST(5);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final List<String> to;
    private final List<String> cc;
    private final List<String> bcc;
    private final String from;
    private final String replyTo;
    private final String subject;
    private final String text;
    private final String html;
    private final Priority priority;
    private final List<EmailFileAttachment> fileAttachments;
    private final List<EmailInlineResource> inlineResources;
    private final String correlationId;

    private EmailMessage(Builder builder) {
        // Each list is copied before being wrapped, so the message keeps its own snapshot; the
        // elements themselves, such as the File of an attachment, are shared with the builder.
        this.to = Collections.unmodifiableList(new ArrayList<>(builder.to));
        this.cc = Collections.unmodifiableList(new ArrayList<>(builder.cc));
        this.bcc = Collections.unmodifiableList(new ArrayList<>(builder.bcc));
        this.from = builder.from;
        this.replyTo = builder.replyTo;
        this.subject = builder.subject;
        this.text = builder.text;
        this.html = builder.html;
        this.priority = builder.priority;
        this.fileAttachments = Collections.unmodifiableList(new ArrayList<>(builder.fileAttachments));
        this.inlineResources = Collections.unmodifiableList(new ArrayList<>(builder.inlineResources));
        // The id is taken from the builder as is, so two messages built from one builder carry the
        // same id unless correlationId() is called between the builds.
        this.correlationId = builder.correlationId;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public List<String> getTo() {
        // The list is unmodifiable; add or remove on it throws UnsupportedOperationException.
        return to;
    }

    @NotNull
    public List<String> getCc() {
        return cc;
    }

    @NotNull
    public List<String> getBcc() {
        return bcc;
    }

    /**
     * The sender address; null lets the mail server settings decide.
     */
    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public String getReplyTo() {
        return replyTo;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getHtml() {
        return html;
    }

    @NotNull
    public Priority getPriority() {
        return priority;
    }

    @NotNull
    public List<EmailFileAttachment> getFileAttachments() {
        return fileAttachments;
    }

    @NotNull
    public List<EmailInlineResource> getInlineResources() {
        return inlineResources;
    }

    /**
     * Id sent in a header of the message, so that a delivery can be traced.
     */
    @NotNull
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public String toString() {
        // Prints only recipients, subject and correlation id; sender, bodies, priority and files
        // are not shown.
        return "EmailMessage{to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", subject='" + subject
                + "', correlationId='" + correlationId + "'}";
    }

    /**
     * Collects the parts of an {@link EmailMessage}; every message gets a new correlation id.
     */
    public static final class Builder {
        private final List<String> to = new ArrayList<>();
        private final List<String> cc = new ArrayList<>();
        private final List<String> bcc = new ArrayList<>();
        private String from;
        private String replyTo;
        private String subject;
        private String text;
        private String html;
        /**
         * Stays NORMAL, sent as 3, when priority() is never called.
         */
        private Priority priority = Priority.NORMAL;
        private final List<EmailFileAttachment> fileAttachments = new ArrayList<>();
        private final List<EmailInlineResource> inlineResources = new ArrayList<>();
        /**
         * Drawn once when the builder is created, not in build().
         */
        private String correlationId = UUID.randomUUID().toString();

        /**
         * Private, so builders are only made through EmailMessage.builder().
         */
        private Builder() {
        }

        public Builder to(@NotNull String... addresses) {
            // Appends to the addresses already given, so repeated calls add up and duplicates are
            // kept; from(), subject() and the other single-value setters replace instead.
            Collections.addAll(to, addresses);
            return this;
        }

        public Builder cc(@NotNull String... addresses) {
            Collections.addAll(cc, addresses);
            return this;
        }

        public Builder bcc(@NotNull String... addresses) {
            Collections.addAll(bcc, addresses);
            return this;
        }

        public Builder from(@Nullable String from) {
            this.from = from;
            return this;
        }

        public Builder replyTo(@Nullable String replyTo) {
            this.replyTo = replyTo;
            return this;
        }

        public Builder subject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(@Nullable String text) {
            this.text = text;
            return this;
        }

        public Builder html(@Nullable String html) {
            this.html = html;
            return this;
        }

        public Builder priority(@NotNull Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder attach(@NotNull EmailFileAttachment attachment) {
            // Attachments keep the order in which they are added.
            fileAttachments.add(attachment);
            return this;
        }

        public Builder inline(@NotNull EmailInlineResource resource) {
            inlineResources.add(resource);
            return this;
        }

        public Builder correlationId(@NotNull String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        @NotNull
        public EmailMessage build() {
            return new EmailMessage(this);
        }
    }
}
