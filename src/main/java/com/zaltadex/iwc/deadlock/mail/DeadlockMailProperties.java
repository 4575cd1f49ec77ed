/*
 * Holds the settings for a deadlock notification mail: recipients, sender, subject, header text,
 * whether to attach XML, the database id and the deadlock itself. Construction requires a deadlock
 * and at least one recipient. After that, the setters change any field without checks, including
 * setting the deadlock or recipients to null.
 */
package com.zaltadex.iwc.deadlock.mail;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;
import com.zaltadex.iwc.utils.ArrayUtils;

public class DeadlockMailProperties {

    /**
     * Non-empty at construction, but setRecipients does not re-check this.
     */
    private String[] recipients;
    private String from;

    private String subject;
    private String header;

    private boolean attachXML;

    private Integer databaseId;

    private DeadlockWrapper deadlock;

    /**
     * Splits a semicolon-separated list, so "a;b" gives two recipients. Null or text-less input
     * becomes null, which the other constructor rejects with IllegalArgumentException.
     * String.split drops trailing empty entries but keeps inner ones, so "a;;b" yields three
     * entries.
     */
    public DeadlockMailProperties(DeadlockWrapper deadlock, String recipients) {
        this(deadlock, StringUtils.hasText(recipients) ? recipients.split(";") : null);
    }

    public DeadlockMailProperties(DeadlockWrapper deadlock, String[] recipients) {
        super();

        if (deadlock == null) {
            throw new IllegalArgumentException("Deadlock argument cannot be null");
        }
        if (recipients == null || recipients.length == 0) {
            throw new IllegalArgumentException("Recipients argument is required and cannot be zero length");
        }

        this.deadlock = deadlock;
        this.recipients = recipients;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public DeadlockWrapper getDeadlock() {
        return deadlock;
    }

    public void setDeadlock(DeadlockWrapper deadlock) {
        this.deadlock = deadlock;
    }

    public boolean isAttachXML() {
        return attachXML;
    }

    public void setAttachXML(boolean attachXML) {
        this.attachXML = attachXML;
    }

    /**
     * Recipients are joined with commas, and the header is printed under the label text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ProblemMail [");
        builder.append("from=").append(from);
        builder.append(", recipients=").append(ArrayUtils.delimit(recipients, ","));
        builder.append(", subject=").append(subject);
        builder.append(", text=").append(header);
        builder.append(", deadlock=[").append(deadlock);
        builder.append("]");

        return builder.toString();
    }

}
