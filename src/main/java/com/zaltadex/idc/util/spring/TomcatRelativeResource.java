package com.zaltadex.idc.util.spring;

import java.io.IOException;

/**
 * A class used to help Spring load resources from a directory two levels above the idc/ system resource.
 */
public class TomcatRelativeResource extends ClassLoaderSystemResource {

    /**
     * Joined to the path of the idc/ resource, which already ends in a slash, so "/../../" yields
     * ".../idc//../../file", two levels above idc.
     */
    private static final String UP_TWO_DIRECTORIES = "/../../";
    private static final String IGNITE_CONFIG_IDC = "idc/";

    public TomcatRelativeResource(String filePath) {
        super(IGNITE_CONFIG_IDC, UP_TWO_DIRECTORIES + filePath);
    }

    /**
     * Resolves the ".." segments into an actual path.
     */
    public String getCanonicalPath() throws IOException {
        return getFile().getCanonicalPath();
    }

}
