/*
 * Holds the status code, reason phrase and body text of one HTTP reply; HttpRestConnector fills in
 * the body after construction.
 */
package com.melvavan.platform.client.commons.jrest;

public class HttpRestResponse {
    private static final int HTTP_STATUS_OK = 200;

    private int statusCode;
    private String reasonPhrase;
    private String message;

    public HttpRestResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.message = null;
    }

    public String getMessage() {
        return message;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Use only to set the response payload!
     * 
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only status 200 counts as success, so replies such as 201 or 204 also report true here.
     */
    public boolean isAnErrorMessage() {
        return (statusCode != HTTP_STATUS_OK);
    }

}
