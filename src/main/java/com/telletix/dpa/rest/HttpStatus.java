/*
 * Each constant carries its numeric code, read through getValue; for example NOT_FOUND.getValue()
 * returns 404. Only the thirteen codes listed here can be expressed.
 */
package com.telletix.dpa.rest;

/**
 * The HTTP status codes DPA's REST responses and exceptions use.
 */
public enum HttpStatus {
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    CONFLICT(409),
    UNSUPPORTED_MEDIA_TYPE(415),
    UNPROCESSABLE_ENTITY(422),
    LOCKED(423),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
