/*
 * Stand-in for Flutter's Android embedding (not served by any registry). The Flutter engine is a
 * host, so a plain stand-in: channels pass calls and events in memory, and a caller plays the
 * Dart side through DartExecutor.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
