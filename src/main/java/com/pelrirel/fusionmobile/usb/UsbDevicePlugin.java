/*
 * Answers Flutter method-channel calls on CHANNEL_USB_DEVICE_GET about a USB-tethered (RNDIS)
 * link. Each call goes by method name to a helper. The helper replies through result.success with
 * either the tethered client's IPv4 address or "ok"/"bad" for whether an up RNDIS interface
 * exists. The handler is set either by registerWith or by the attach callback, and detaching
 * clears it.
 */
package com.pelrirel.fusionmobile.usb;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.reactivex.rxjava3.functions.Consumer;

public class UsbDevicePlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;
    private static final String CHANNEL_USB_DEVICE_GET = "CHANNEL_USB_DEVICE_GET";

    public static void registerWith(FlutterEngine flutterEngine) {
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_USB_DEVICE_GET);
        channel.setMethodCallHandler(new UsbDevicePlugin());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "getIp":
                getIp(result);
                break;
            case "isUseShareNetEnable":
                isUseShareNetEnable(result);
                break;
        }
    }
    /**
     * Replies "ok" when getRndisInterface finds an up RNDIS interface and "bad" when the lookup
     * throws, so Dart gets a string instead of an error.
     */
    private void isUseShareNetEnable(Result result) {
        try {
            // 检查 RNDIS 设备是否可用
            UsbTetheringUtils.getRndisInterface();
            result.success("ok");
        } catch (Exception e) {
            Log.d("isUseShareNetEnable", "check fail: ", e);
            result.success("bad");
        }
    }

    private void getIp(Result result) {
        // Single-element array so the anonymous consumer can store the client IP; it stays "" when
        // the scan fails, because the consumer never runs then.
        final String[] deviceIp = {""};
        UsbTetheringUtils.getUsbTetheringConnectionObservable(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                deviceIp[0] = s;
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Throwable {
                result.success(deviceIp[0]);
            }
        });
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), CHANNEL_USB_DEVICE_GET);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }
}
