package com.zaltadex.ignite.common.exceptions;

import com.telletix.dpa.rest.HttpStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract class for DPA exception builders.
 */
public abstract class DpaExceptionBuilder<DpaExceptionType,
        BuilderType extends GenericDpaExceptionBuilder<DpaExceptionType, BuilderType>>
        implements GenericDpaExceptionBuilder<DpaExceptionType, BuilderType> {

    private ExceptionCode reason;
    private MessageSeverity messageSeverity;
    private HttpStatus httpStatus;
    private Exception rootCause;
    private String additionalInfo;
    /**
     * Filled by addContextInfo and passed to the built exception through getContextData; the same
     * live list is returned there.
     */
    private final List<DpaContextParameter> contextData = new ArrayList<>();

    /**
     * Configure exception reason.
     * @param reason exception reason
     * @return this
     */
    public BuilderType setReason(final ExceptionCode reason) {
        // A null reason is stored as is; the exception then takes its reason from the
        // DpaExceptionInfo annotation.
        this.reason = reason;
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Configure message severity for the exception being built.
     * @param messageSeverity message severity
     * @return this
     */
    public BuilderType setMessageSeverity(final MessageSeverity messageSeverity) {
        this.messageSeverity = messageSeverity;
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Configure HTTP status for the exception being built.
     * @param httpStatus HTTP status to configure
     * @return this
     */
    public BuilderType setHttpStatus(final HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Configure root cause of the exception being built
     * @param rootCause a root cause of the exception being built
     * @return this
     */
    public BuilderType setRootCause(final Exception rootCause) {
        this.rootCause = rootCause;
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Configure additional info for the exception being built.
     * @param additionalInfo additional info
     * @return this
     */
    public BuilderType setAdditionalInfo(final String additionalInfo) {
        this.additionalInfo = additionalInfo;
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Add context data for the exception being built.
     * @param name parameter name
     * @param type parameter type
     * @param value parameter value
     * @return this.
     */
    public BuilderType addContextInfo(final String name,
                                      final ParameterType type,
                                      final Object value){
        contextData.add(new DpaContextParameter(name, type, value));
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * Add context data for the exception being built.
     * @param dpaContextParameter parameter to add
     * @return this.
     */
    public BuilderType addContextInfo(final DpaContextParameter dpaContextParameter){
        contextData.add(dpaContextParameter);
        //noinspection unchecked
        return (BuilderType) this;
    }

    /**
     * @return true if exception contains any failure message (additional info or context data parameter
     * values), false otherwise
     */
    public boolean hasFailureMessage() {
        return StringUtils.isNotBlank(additionalInfo)
                || !contextData.isEmpty();
    }

    public ExceptionCode getReason() {
        return reason;
    }

    public MessageSeverity getMessageSeverity() {
        return messageSeverity;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public Exception getRootCause() {
        return rootCause;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Returns the live list rather than a copy, so entries added after build() still change this
     * builder.
     */
    public List<DpaContextParameter> getContextData() {
        return contextData;
    }

}
