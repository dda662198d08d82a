/*
 * Checked Throwable with an optional message, so catch (Exception) blocks do not catch it.
 */
package com.cyberen.secufire.securityfire.error;

public class HttpResponseSlow20Exception extends Throwable {
    public HttpResponseSlow20Exception() {
    }

    public HttpResponseSlow20Exception(String message) {
        super(message);
    }
}
