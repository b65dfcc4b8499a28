// Stands in for the Flutter engine, which is not to be had here: only what the plug-in and its start use.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;

    /**
     * No arguments, unlike Flutter's MethodCall.
     */
    public MethodCall(String method) {
        this.method = method;
    }
}
