package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import java.io.Serializable;

/**
 * Data object used in handling response of cloud provider failure and
 * success
 */
public class CloudProviderResponse implements Serializable {


    private static final long serialVersionUID = 271536836402073520L;
    private final String id;

    /**
     * The id is stored as given, with no null check, for both success and failure responses.
     */
    public CloudProviderResponse(final String id) {
        this.id = id;

    }

    public String getId() {
        return id;
    }

}
