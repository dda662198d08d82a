/*
 * Checked Throwable with an optional message, extending Throwable directly rather than Exception.
 */
package com.cyberen.secufire.securityfire.error;

public class HttpResponseSlow10Exception extends Throwable {
    public HttpResponseSlow10Exception() {
    }

    public HttpResponseSlow10Exception(String message) {
        super(message);
    }
}
