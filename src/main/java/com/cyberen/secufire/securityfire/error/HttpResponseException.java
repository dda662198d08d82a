/*
 * Checked Throwable carrying an optional message, and catch (Exception) does not catch it.
 */
package com.cyberen.secufire.securityfire.error;

public class HttpResponseException extends Throwable {
    public HttpResponseException() {
    }

    public HttpResponseException(String message) {
        super(message);
    }
}
