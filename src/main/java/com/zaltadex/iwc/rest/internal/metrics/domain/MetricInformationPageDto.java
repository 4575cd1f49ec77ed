package com.zaltadex.iwc.rest.internal.metrics.domain;

/**
 * Help page of a metric: its title and its sanitized HTML content.
 */
public class MetricInformationPageDto {
    private final String title;
    /**
     * The constructor stores the content as given and does not clean it.
     */
    private final String content;

    public MetricInformationPageDto(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
