/*
 * Stand-in for Flutter's Android embedding (not served by any registry). The Flutter engine is a
 * host, so a plain stand-in: channels pass calls and events in memory, and a caller plays the
 * Dart side through DartExecutor.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
