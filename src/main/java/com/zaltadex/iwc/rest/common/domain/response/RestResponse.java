/*
 * Envelope for an API reply that holds optional data, an optional list of error messages and a new
 * random request id for each instance. Jackson leaves out data when it is null and messages when
 * they are null or empty.
 */
package com.zaltadex.iwc.rest.common.domain.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@ApiModel(value = "Response")
public class RestResponse<T> {
    private final T data;
    /**
     * Each instance gets a new random UUID string, whatever request it answers.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final List<RestErrorInfo> messages;

    public RestResponse(T data, List<RestErrorInfo> messages) {
        this.data = data;
        this.messages = messages;
    }

    public RestResponse(T data) {
        this(data, null);
    }

    /**
     * Wraps one error in an immutable list of one element.
     */
    public RestResponse(RestErrorInfo error) {
        this(null, Collections.singletonList(error));
    }

    public RestResponse(List<RestErrorInfo> messages) {
        this(null, messages);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public T getData() {
        return data;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RestErrorInfo> getMessages() {
        return messages;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "RestResponse{" +
            "data=" + data +
            ", requestId='" + requestId + '\'' +
            ", messages=" + messages +
            '}';
    }
}
