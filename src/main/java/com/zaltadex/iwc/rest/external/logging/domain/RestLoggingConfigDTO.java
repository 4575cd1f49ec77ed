package com.zaltadex.iwc.rest.external.logging.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Use this object to set the Logging Configuration.
 */
@ApiModel("LoggingConfig")
public class RestLoggingConfigDTO {
    /**
     * Only "reset", "debug" and "trace" are documented; each level adds detail to the one before
     * it.
     */
    @ApiModelProperty(value = "reset - sets logging level to INFO (default) - log request URL and query params\n"
            + "debug - sets logging level to DEBUG - same as INFO, plus request and response bodies\n"
            + "trace - sets logging level to TRACE - same as DEBUG, plus request and response headers"
            , required = true, allowableValues = "reset, debug, trace")
    private String level;
    /**
     * Optional; when null the change applies to every URI.
     */
    @ApiModelProperty(value = "A regex pattern that identifies the URIs that are affected by this change. If no URI "
            + "is specified, the change is applied globally (to any URI).", position = 1)
    private String path;

    /**
     * Gets the logging level
     *
     * @return the logging level
     */
    public String getLevel() {
        return level;
    }

    /**
     * Sets the level to use
     *
     * @param level the level to set
     */
    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Gets the regex pattern of the affected REST endpoint URIs
     *
     * @return the REST endpoint path pattern
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the regex pattern of the affected REST endpoint URIs
     *
     * @param path the path pattern
     */
    public void setPath(String path) {
        this.path = path;
    }
}
