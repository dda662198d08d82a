/*
 * Stand-in for Flutter's Android embedding (not served by any registry). The Flutter engine is a
 * host, so a plain stand-in: channels pass calls and events in memory, and a caller plays the
 * Dart side through DartExecutor.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
