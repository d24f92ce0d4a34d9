/*
 * Setters for HTTP request options, applied to every request made after they are called.
 */
package com.melvavan.platform.client.commons.jrest;

public interface IHttpConnector {
    public void setAcceptedResponseType(String contentType);

    public void setBasicAuthentication(String username, String password);

    public void setTokenAuthentication(String key, String value);

    public void setGZipEnable(boolean enable);
}
