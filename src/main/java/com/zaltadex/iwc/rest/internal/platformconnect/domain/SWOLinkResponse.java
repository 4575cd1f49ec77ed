/*
 * A serializable, immutable wrapper for a single SWO link URL. A null url is left out of the JSON,
 * and unknown properties are ignored when the JSON is read.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Swo link response
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SWOLinkResponse implements Serializable {

    private static final long serialVersionUID = -237185208075182060L;
    private final String url;

    public SWOLinkResponse(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
