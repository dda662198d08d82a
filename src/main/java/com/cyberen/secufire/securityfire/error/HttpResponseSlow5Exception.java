/*
 * Checked Throwable with an optional message, which a catch (Exception) clause does not catch.
 */
package com.cyberen.secufire.securityfire.error;

public class HttpResponseSlow5Exception extends Throwable {
    public HttpResponseSlow5Exception() {
    }

    public HttpResponseSlow5Exception(String message) {
        super(message);
    }
}
