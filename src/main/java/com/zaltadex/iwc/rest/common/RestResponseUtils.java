/*
 * Builds REST error bodies and Spring ResponseEntity objects. The DpaException-based builders
 * first drain the current thread's queued messages from RestMessageHandler and append the
 * exception's own entry last, so calling them also empties that queue. The list-based builders use
 * only the errors passed in. Status numbers go through Spring's HttpStatus.valueOf, which throws
 * for a code it does not know.
 */
package com.zaltadex.iwc.rest.common;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.iwc.rest.common.domain.response.RestErrorInfo;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class RestResponseUtils {

    /**
     * Matches a com.zaltadex package prefix up to the dot just before an uppercase letter, so
     * "com.zaltadex.x.Foo failed" becomes "Foo failed".
     */
    private static final Pattern ZALTADEX_PACKAGE_NAME_PATTERN = Pattern.compile("(com\\.confio\\..*\\.(?=[A-Z]))");

    private RestResponseUtils() {
    }

    public static <T> RestResponse<T> buildRestResponse(DpaException e) {
        // The drained list is the thread's own list and is appended to here; a later call on the
        // same thread starts from a fresh empty list.
        List<RestErrorInfo> list = RestMessageHandler.getAndClearMessages();
        list.add(new RestErrorInfo(e));
        return new RestResponse<>(list);
    }

    public static <T> RestResponse<T> buildRestResponse(DpaException e, String description) {
        List<RestErrorInfo> list = RestMessageHandler.getAndClearMessages();
        // Class names in the description are stripped of their com.zaltadex package prefix before
        // they reach the client.
        list.add(new RestErrorInfo(e, sanitizeDescription(description)));
        return new RestResponse<>(list);
    }

    public static <T> ResponseEntity<RestResponse<T>> buildErrorResponse(DpaException e, HttpHeaders headers) {
        // Unlike the list-based overloads, this one passes the given headers through and takes the
        // status from the exception itself.
        return new ResponseEntity<>(buildRestResponse(e), headers, HttpStatus.valueOf(e.getHttpStatus().getValue()));
    }

    public static <T> ResponseEntity<RestResponse<T>> buildErrorResponse(List<RestErrorInfo> errors, com.telletix.dpa.rest.HttpStatus httpStatus) {
        return new ResponseEntity<>(new RestResponse<>(errors), HttpStatus.valueOf(httpStatus.getValue()));
    }

    public static <T> ResponseEntity<RestResponse<T>> buildErrorResponse(T result, List<RestErrorInfo> errors, com.telletix.dpa.rest.HttpStatus httpStatus) {
        return new ResponseEntity<>(new RestResponse<>(result, errors), HttpStatus.valueOf(httpStatus.getValue()));
    }

    private static String sanitizeDescription(String description) {
        // Null or empty descriptions skip the regex and are returned as they are.
        if (StringUtils.isNotEmpty(description)) {
            return ZALTADEX_PACKAGE_NAME_PATTERN.matcher(description).replaceAll("");
        }
        return description;
    }
}
