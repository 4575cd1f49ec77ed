/*
 * Error entry built from a DpaException. The constructor fixes the description and copies the
 * exception's context parameters into a map keyed by name. Code, reason, help URL and severity are
 * read from the exception on each getter call. Jackson writes the getters, leaves out help URL,
 * params and description when they are empty, and never writes the exception itself.
 */
package com.zaltadex.iwc.rest.common.domain.response;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@ApiModel(value = "ErrorInfo")
public class RestErrorInfo {

    private final String description;
    /**
     * Keyed by parameter name; a later parameter with the same name replaces the earlier one.
     */
    private final Map<String, VariableValue> params = new HashMap<>();
    private final DpaException cause;

    /**
     * @param description - optional - custom description of error (if not provided exception own formatted message is used).
     */
    public RestErrorInfo(DpaException cause, String description) {
        this.cause = cause;
        // cause is required: it is dereferenced here and by every derived getter.
        this.description = description != null ? description : cause.getAdditionalInfo();
        addParameters(cause.getContextData());
    }

    public RestErrorInfo(DpaException cause) {
        this(cause, null);
    }

    /**
     * Code, reason and help URL come from the cause's reason on each call and are not copied at
     * construction.
     */
    public int getCode() {
        return cause.getReason().getCode();
    }

    public String getReason() {
        return cause.getReason().getMessage();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getHelpUrl() {
        return cause.getReason().getHelpUrl();
    }


    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, VariableValue> getParams() {
        return params;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getDescription() {
        return description;
    }

    public MessageSeverity getSeverity() {
        return cause.getMessageSeverity();
    }

    /**
     * Keeps the exception out of the serialized body but leaves it available to Java callers.
     */
    @JsonIgnore
    public DpaException getCause() {
        return cause;
    }

    /**
     * Null parameters are skipped.
     */
    private RestErrorInfo addParameter(DpaContextParameter parameter) {
        if (parameter != null) {
            params.put(
                parameter.getName(),
                new VariableValue(parameter.getType(), parameter.getValue())
            );
        }
        return this;
    }

    /**
     * Public so callers can add parameters after construction; it returns this so calls can be
     * chained.
     */
    public RestErrorInfo addParameters(DpaContextParameter... parameters) {
        return addParameters(Arrays.asList(parameters));
    }

    private RestErrorInfo addParameters(List<DpaContextParameter> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            parameters.forEach(this::addParameter);
        }
        return this;
    }

    /**
     * Equality covers description, params and cause only; the other getters are all derived from
     * cause.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RestErrorInfo)) {
            return false;
        }
        RestErrorInfo that = (RestErrorInfo) o;
        return Objects.equals(description, that.description) &&
            Objects.equals(params, that.params) &&
            Objects.equals(cause, that.cause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, params, cause);
    }

    @Override
    public String toString() {
        return "RestErrorInfo{" +
            "description='" + description + '\'' +
            ", params=" + params +
            ", cause=" + cause +
            '}';
    }
}
