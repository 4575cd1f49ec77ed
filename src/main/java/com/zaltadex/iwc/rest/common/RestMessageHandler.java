package com.zaltadex.iwc.rest.common;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.rest.common.domain.response.RestErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling error messages in REST API
 */
public final class RestMessageHandler {

    private RestMessageHandler() {
    }

    /**
     * Each request thread collects its own messages; the list lives until getAndClearMessages
     * removes it, so a pooled thread that never clears would carry messages into its next request.
     */
    private static final ThreadLocal<List<RestErrorInfo>> messages = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Add a general error message with specific severity with no description
     * and related additional parameters identified by {@code KeyName}.
     *
     * @param exceptionCode exceptionCode
     * @param severity severity
     * @param parameters additional parameters
     */
    public static void addMessage(ExceptionCode exceptionCode, MessageSeverity severity, DpaContextParameter... parameters) {
        DpaException cause = new DpaException(exceptionCode, severity);
        addMessage(cause, parameters);
    }

    /**
     * Add a general error message with specific severity with no description,
     * related {@code cause} and additional parameters identified by {@code
     * KeyName}.
     *
     * @param exceptionCode exceptionCode
     * @param severity severity
     * @param cause cause exception
     * @param parameters additional parameters
     */
    public static void addMessage(ExceptionCode exceptionCode, MessageSeverity severity, Exception cause, DpaContextParameter... parameters) {
        // The null argument leaves the third DpaException constructor slot unset while still
        // attaching the cause.
        DpaException dpaException = new DpaException(exceptionCode, severity, null, cause);
        addMessage(dpaException, parameters);
    }

    /**
     * Add a list of messages to the message list.
     *
     * @param list list of messages
     */
    public static void addMessages(List<RestErrorInfo> list) {
        // The entries are appended after the existing ones, and the given list itself is not kept.
        messages.get().addAll(list);
    }

    /**
     * Add general error message for specific exception including related
     * additional parameters identified by {@code KeyName}.
     *
     * @param e exception
     * @param parameters additional parameters
     */
    public static void addMessage(DpaException e, DpaContextParameter... parameters) {
        RestErrorInfo info = new RestErrorInfo(e);
        info.addParameters(parameters);
        // Messages keep insertion order and duplicates are not collapsed.
        messages.get().add(info);
    }

    /**
     * Returns true if any message has error severity.
     *
     * @return true if error message is in this messages
     */
    public static boolean hasError() {
        // Only ERROR counts here; warnings and other severities never make this true.
        return messages.get().stream()
                .anyMatch((m) -> m.getSeverity() == MessageSeverity.ERROR);
    }

    /**
     * Returns true if any message has warning severity.
     *
     * @return true if warning message is in this messages
     */
    public static boolean hasWarning() {
        return messages.get().stream()
                .anyMatch((m) -> m.getSeverity() == MessageSeverity.WARNING);
    }

    /**
     * Add a general error message with specific severity and description
     * and related additional parameters identified by {@code KeyName}.
     *
     * @param exceptionCode exceptionCode
     * @param description description
     * @param severity severity
     * @param parameters additional parameters
     */
    public static void addMessage(ExceptionCode exceptionCode, String description, MessageSeverity severity, DpaContextParameter... parameters) {
        DpaException cause = new DpaException(exceptionCode, severity, null, null, description);
        addMessage(cause, parameters);
    }

    /**
     * Remove and get current messages from memory for current thread. If there is no message list, an empty one is returned.
     *
     * @return current messages from message list
     */
    public static List<RestErrorInfo> getAndClearMessages() {
        // Reading first and removing afterwards means the caller owns the returned list, and the
        // next get() on this thread starts a fresh empty list.
        List<RestErrorInfo> list = messages.get();
        messages.remove();

        // withInitial never yields null, so this branch is only a fallback.
        if (list == null) {
            list = new ArrayList<>(1);
        }
        return list;
    }


}
