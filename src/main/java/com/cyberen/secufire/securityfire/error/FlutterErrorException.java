/*
 * Checked Throwable with an optional message, which catch (Exception) does not catch.
 */
package com.cyberen.secufire.securityfire.error;

public class FlutterErrorException extends Throwable {
    public FlutterErrorException() {
    }

    public FlutterErrorException(String message) {
        super(message);
    }
}
