/*
 * Checked Throwable carrying an optional message, extending Throwable directly, not Exception.
 */
package com.cyberen.secufire.securityfire.error;

public class HttpResponseSlow30Exception extends Throwable {
    public HttpResponseSlow30Exception() {
    }

    public HttpResponseSlow30Exception(String message) {
        super(message);
    }
}
