/*
 * Also gives UsbDevicePluginTest its channel name and its send helper, which turns the plug-in's
 * callback reply into a plain return value by running the main looper while it waits.
 */
package com.pelrirel.fusionmobile.usb;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the Flutter engine's part for UsbDevicePlugin under Robolectric, sends the two
 * calls as Dart would and prints the replies. It asserts nothing and runs only when named:
 * mvn test -Dtest=UsbDevicePluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDevicePluginExample {
    static final String CHANNEL = "CHANNEL_USB_DEVICE_GET";

    /** Sends the call and lets the main looper run until the reply has come, 30 s at most. */
    static Object send(BinaryMessenger messenger, String method) throws InterruptedException {
        // The reply may come only after the call returns, so the callback collects into a list
        // that the loop below watches.
        List<Object> replies = new ArrayList<>();
        messenger.send(CHANNEL, new MethodCall(method), replies::add);
        // Each pass runs the tasks queued on the main looper, so a reply posted there is
        // delivered, then sleeps 20 ms before checking again.
        for (long end = System.currentTimeMillis() + 30000; replies.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Null means no reply within 30 s; with the stub messenger it also means no handler was
        // set for the channel.
        return replies.isEmpty() ? null : replies.get(0);
    }

    @Test
    public void start() throws InterruptedException {
        FlutterEngine engine = new FlutterEngine();
        FlutterPluginBinding binding = new FlutterPluginBinding(engine);
        UsbDevicePlugin plugin = new UsbDevicePlugin();
        plugin.onAttachedToEngine(binding);
        System.out.println("isUseShareNetEnable: " + send(engine.getDartExecutor(), "isUseShareNetEnable"));
        // The quotes make an empty reply visible, which the tests expect when no single client is
        // found.
        System.out.println("getIp: \"" + send(engine.getDartExecutor(), "getIp") + "\"");
        // Takes the channel handler off again, so nothing stays attached to this engine.
        plugin.onDetachedFromEngine(binding);
    }
}
