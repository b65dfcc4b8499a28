// Stands in for the Flutter engine, which is not to be had here: only what the plug-in and its start use.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Keeps one handler for each channel name and hands a call sent on that name to it. There is no codec. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** A null handler takes the channel's handler off. */
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Does nothing when no handler is set for the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // Runs this side's own handler on the calling thread; Flutter's messenger sends the
            // call on to Dart instead.
            handler.onMethodCall(call, result);
        }
    }
}
