package com.telletix.dpa.credentials.cyberark;

/**
 * Status code and body of an answer from CyberArk.
 */
public class CyberArkHttpResponse {

    private final int statusCode;
    private final String body;

    /**
     * The body may be null or blank; the credentials manager reads either as an empty JSON object.
     */
    public CyberArkHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
