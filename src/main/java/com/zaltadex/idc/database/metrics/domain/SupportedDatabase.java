package com.zaltadex.idc.database.metrics.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the database type and the range of supported database versions, together with the parameters
 * that are required or excluded.
 */
public class SupportedDatabase implements Serializable {
    /**
     * The version string range, the type and both lists are part of the serialized form.
     */
    private static final long serialVersionUID = 5070735966083366498L;

    private String databaseType;

    private String maximumVersion;

    private String minimumVersion;

    /**
     * These lists are final and returned as they are, so callers who change the returned list
     * change this object's state.
     */
    private final List<MetricParameterRequirement> requiredParameters = new ArrayList<MetricParameterRequirement>();

    private final List<MetricParameterRequirement> excludedParameters = new ArrayList<MetricParameterRequirement>();

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * @return the maximumVersion
     */
    public String getMaximumVersion() {
        return maximumVersion;
    }

    /**
     * @param maximumVersion the maximumVersion to set
     */
    public void setMaximumVersion(String maximumVersion) {
        this.maximumVersion = maximumVersion;
    }

    /**
     * @return the minimumVersion
     */
    public String getMinimumVersion() {
        return minimumVersion;
    }

    /**
     * @param minimumVersion the minimumVersion to set
     */
    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    /**
     * Null parameters are ignored rather than stored, so the lists never contain null.
     */
    public void addRequiredParameter(MetricParameterRequirement parameter) {
        if (parameter != null) {
            this.requiredParameters.add(parameter);
        }
    }

    public List<MetricParameterRequirement> getRequiredParameters() {
        return requiredParameters;
    }

    /**
     * Null parameters are ignored here too, so the excluded list never contains null.
     */
    public void addExcludedParameter(MetricParameterRequirement parameter) {
        if (parameter != null) {
            this.excludedParameters.add(parameter);
        }
    }

    /**
     * @return the excludedParameters
     */
    public List<MetricParameterRequirement> getExcludedParameters() {
        return excludedParameters;
    }

}
