/*
 * Pairs a DpaLink with the label and URL produced for it; all three are required.
 * AlertNotificationContext keys these by DpaLink, so getLink() repeats the map key.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.link.DpaLink;

import org.jetbrains.annotations.NotNull;

/**
 * A resolved link into the product: which link, its label and its URL.
 */
public class AlertLinkValueContext {

    @NotNull
    private final DpaLink link;
    @NotNull
    private final String label;
    @NotNull
    private final String url;

    /**
     * Stores the arguments as given; nothing here checks the form of the URL.
     */
    public AlertLinkValueContext(@NotNull DpaLink link, @NotNull String label, @NotNull String url) {
        this.link = link;
        this.label = label;
        this.url = url;
    }

    @NotNull
    public DpaLink getLink() {
        return link;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "AlertLinkValueContext{" +
                "link=" + link +
                ", label='" + label + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
