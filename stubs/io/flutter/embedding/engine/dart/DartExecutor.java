// Stands in for the Flutter engine, which is not to be had here: only what the plug-in and its start use.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
    /**
     * Returns itself, unlike Flutter's separate wrapper.
     */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
