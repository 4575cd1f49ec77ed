/*
 * Unchecked exception that carries a reason code, message severity, HTTP status, root cause,
 * free-text additional info, a growing list of context parameters and two logging hints. Every
 * constructor funnels into the five-argument one, which fills a null reason, severity or status
 * from the DpaExceptionInfo annotation on the runtime class. Context parameters are appended
 * afterwards through chaining addContextInfo calls, or copied in by the nested Builder. Equality
 * and hashing cover every field, including the mutable context list and logging flags.
 */
package com.zaltadex.ignite.common.exceptions;

import com.telletix.dpa.rest.HttpStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Exception providing extensive information such as:
 *  <ul>
 *      <li>Category/reason</li>
 *      <li>HTTP status</li>
 *      <li>Message severity</li>
 *      <li>Root cause</li>
 *      <li>Context data</li>
 *  </ul>
 *
 * Reason, HTTP status and message severity that are not set fall back to the values of a
 * {@link DpaExceptionInfo} annotation on the exception class, if present.
 */
public class DpaException extends RuntimeException {
    private static final long serialVersionUID = -7866445567697379802L;
    private final ExceptionCode reason;
    private final MessageSeverity messageSeverity;
    private final HttpStatus httpStatus;
    private final Exception rootCause;
    /**
     * The list is returned as-is by getContextData, so entries a caller adds there become part of
     * this exception and of its equals and hashCode.
     */
    private final List<DpaContextParameter> contextData = new ArrayList<>();
    /**
     * Stack traces are logged unless a caller turns this off, while logInterval starts at 0. Both
     * are only stored, exposed and compared in this class.
     */
    private boolean logStackTrace = true;
    private long logInterval;
    private final String additionalInfo;

    public DpaException() {
        // With every argument null, reason, severity and status come solely from the class
        // annotation, and stay null when there is none.
        this(null);
    }

    public DpaException(final ExceptionCode reason) {
        this(reason, null);
    }

    public DpaException(final ExceptionCode reason, final MessageSeverity messageSeverity) {
        this(reason, messageSeverity, null);
    }


    public DpaException(final ExceptionCode reason,
                        final MessageSeverity messageSeverity,
                        final HttpStatus httpStatus) {
        this(reason, messageSeverity, httpStatus, null, null);
    }

    public DpaException(final ExceptionCode reason,
                        final MessageSeverity messageSeverity,
                        final HttpStatus httpStatus,
                        final Exception rootCause) {
        this(reason, messageSeverity, httpStatus, rootCause, null);
    }

    public DpaException(final ExceptionCode reason,
                        final MessageSeverity messageSeverity,
                        final HttpStatus httpStatus,
                        final String additionalInfo) {
        this(reason, messageSeverity, httpStatus, null, additionalInfo);
    }

    public DpaException(final ExceptionCode reason,
                        final MessageSeverity messageSeverity,
                        final HttpStatus httpStatus,
                        @Nullable final Exception rootCause,
                        final String additionalInfo) {
        // Passing rootCause to super makes getCause return the same object as getRootCause, and
        // Throwable then takes the cause's toString as the message, or null when there is no
        // cause.
        super(rootCause);
        // The lookup runs on the runtime class, so a subclass annotated with @DpaExceptionInfo and
        // no attributes, built with all-null arguments, gets GENERAL_EXCEPTION,
        // INTERNAL_SERVER_ERROR and ERROR from the annotation defaults.
        this.httpStatus = (httpStatus!=null)?httpStatus:getHttpStatusFromAnnotation();
        this.reason = (reason!=null)?reason:getReasonFromAnnotation();
        this.messageSeverity = (messageSeverity!=null)?messageSeverity:getMessageSeverityFromAnnotation();
        this.rootCause = rootCause;
        this.additionalInfo = additionalInfo;
    }

    public int getCode() {
        // Throws a NullPointerException when no reason was given and no annotation supplied one.
        return reason.getCode();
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

    /**
     * Add context info to the exception.
     * @param contextValue context information
     * @return this, to support chaining.
     */
    public DpaException addContextInfo(final DpaContextParameter contextValue) {
        contextData.add(contextValue);
        return this;
    }

    /**
     * Add context info to the exception.
     * @param name name of the parameter
     * @param type parameter type
     * @param value parameter value
     * @return this, to support chaining.
     */
    public DpaException addContextInfo(final String name,
                                       final ParameterType type,
                                       final Object value) {
        contextData.add(new DpaContextParameter(name, type, value));
        return this;
    }

    /**
     * Add context info to the exception.
     * @param contextValue context information
     * @return this, to support chaining.
     */
    public DpaException addContextInfo(final List<DpaContextParameter> contextValue) {
        // A null or empty list is ignored, while the elements of a non-empty list are appended in
        // order.
        if(contextValue != null && !contextValue.isEmpty()) {
            contextData.addAll(contextValue);
        }
        return this;
    }

    /**
     * Add context info to the exception.
     * @param contextValue context information
     * @return this, to support chaining.
     */
    public DpaException addContextInfo(final DpaContextParameter... contextValue) {
        if(contextValue != null && contextValue.length > 0) {
            // A call with no arguments passes an empty array, which is skipped. Any other array is
            // wrapped as a list and goes through the list overload.
            addContextInfo(Arrays.asList(contextValue));
        }
        return this;
    }

    public List<DpaContextParameter> getContextData() {
        return contextData;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public boolean isLogStackTrace() {
        return logStackTrace;
    }

    /**
     * Sets whether the stack trace is to be logged
     * @param logStackTrace false to suppress logging of the stack trace
     * @return this object (to support chaining)
     */
    public DpaException setLogStackTrace(boolean logStackTrace) {
        this.logStackTrace = logStackTrace;
        return this;
    }

    public long getLogInterval() {
        return logInterval;
    }

    /**
     * Sets the log interval
     * @param logInterval log interval
     * @return this object (to support chaining)
     */
    public DpaException setLogInterval(long logInterval) {
        this.logInterval = logInterval;
        return this;
    }

    public String getSource() {
        // The frame comes from the root cause when there is one, otherwise from this exception.
        // The top frame is formatted as class.method:line, for example "com.example.Repo.load:42".
        // The result is null when there are no frames.
        final Throwable rootCause = this.rootCause != null
                ? this.rootCause
                : this;
        final StackTraceElement[] stackTrace = rootCause.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            final StackTraceElement element = stackTrace[0];
            return element.getClassName()
                    + "." + element.getMethodName()
                    + ":" + element.getLineNumber();
        }
        return null;
    }

    @VisibleForTesting
    Optional<DpaExceptionInfo> getAnnotation() {
        // Only the runtime class's own annotation is read, so a subclass without one gets an empty
        // result and null fallbacks in the constructor.
        return Optional.ofNullable(getClass().getAnnotation(DpaExceptionInfo.class));
    }

    private HttpStatus getHttpStatusFromAnnotation() {
        // Gives null when the class has no annotation, which leaves the status unset.
        return getAnnotation()
                .map(DpaExceptionInfo::httpStatus)
                .orElse(null);
    }

    private ExceptionCode getReasonFromAnnotation() {
        return getAnnotation()
                .map(DpaExceptionInfo::exceptionCode)
                .orElse(null);
    }

    private MessageSeverity getMessageSeverityFromAnnotation() {
        return getAnnotation()
                .map(DpaExceptionInfo::messageSeverity)
                .orElse(null);
    }

    @Override
    public String toString() {
        return "DpaException{" +
                "reason=" + reason +
                ", messageSeverity=" + messageSeverity +
                ", httpStatus=" + httpStatus +
                ", rootCause=" + rootCause +
                ", contextData=" + contextData +
                ", additionalInfo='" + additionalInfo + '\'' +
                ", logStackTrace=" + logStackTrace +
                ", logInterval=" + logInterval +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only instances of the very same class can be equal, so a subclass instance is never
        // equal to a plain DpaException.
        if (o == null || getClass() != o.getClass()) return false;
        DpaException that = (DpaException) o;
        // Reason, severity and status are compared by reference. The root cause uses Throwable's
        // equals, which is identity unless overridden, and the context lists are compared element
        // by element in order.
        return logStackTrace == that.logStackTrace &&
                logInterval == that.logInterval &&
                reason == that.reason &&
                messageSeverity == that.messageSeverity &&
                httpStatus == that.httpStatus &&
                Objects.equals(rootCause, that.rootCause) &&
                Objects.equals(contextData, that.contextData) &&
                Objects.equals(additionalInfo, that.additionalInfo);
    }

    @Override
    public int hashCode() {
        // The hash includes the mutable context list and logging fields, so changing them after
        // storing the exception in a hash-based collection changes its hash.
        return Objects.hash(reason, messageSeverity, httpStatus, rootCause, contextData, logStackTrace, logInterval, additionalInfo);
    }

    public static class Builder extends DpaExceptionBuilder<DpaException, Builder> {

        @Override
        public Optional<DpaException> build() {
            // The result is never empty. Because the class declaration carries no DpaExceptionInfo
            // annotation, builder fields left unset stay null. The builder's context entries are
            // copied into the new exception's own list, so adding to the builder later does not
            // change an exception already built.
            return Optional.of(new DpaException(getReason(),
                    getMessageSeverity(),
                    getHttpStatus(),
                    getRootCause(),
                    getAdditionalInfo()).addContextInfo(getContextData()));
        }
    }
}
