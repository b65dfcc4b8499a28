/*
 * Finds the device at the other end of a USB-tethered (RNDIS) link by scanning its subnet.
 * getUsbTetheringConnectionObservable chains the steps: getRndisIpv4InterfaceAddress picks the
 * first IPv4 address on the up RNDIS interface, getRndisClientIp turns it into a subnet, and
 * getScanSubnetObservable pings every host address in parallel. Exactly one reachable host counts
 * as success; otherwise the chain ends in an error, which the outer observable turns into false.
 */
package com.pelrirel.fusionmobile.usb;

import android.util.Log;

import com.pelrirel.fusionmobile.exception.Exceptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.apache.commons.net.util.SubnetUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UsbTetheringUtils {
    public static final String IFACE_RNDIS = "rndis";
    public static final String EMPTY_IP = "_empty_";

    /**
     * Matches the "rndis" name prefix only, whether the interface is up or not, and lets a listing
     * failure escape as SocketException.
     */
    public static boolean isUsbTetheringEnabled() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            if (networkInterface.getName().startsWith(IFACE_RNDIS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first "rndis"-prefixed interface that reports up. An interface whose up-check
     * throws is logged and skipped; no match, or an unreadable interface list, throws the built
     * not-found exception.
     */
    public static NetworkInterface getRndisInterface() {
        try {
            System.out.println("Try to find rndis interface now...");
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface eachNetworkInterface = networkInterfaces.nextElement();
                System.out.println("Find new network interface:: {}." + eachNetworkInterface);
                try {
                    boolean isUp = eachNetworkInterface.isUp();
                    System.out.println("Network interface is up? : {}." + isUp);
                    if (eachNetworkInterface.getName().startsWith(IFACE_RNDIS) && isUp) {
                        System.out.println("Find rndis network interface:: {}" + eachNetworkInterface);
                        return eachNetworkInterface;
                    }
                } catch (SocketException e) {
                    System.out.println("Error occurs when checking whether network interface is up" + e);
                }
            }
            throw Exceptions.RndisNetworkInterfaceNotFound.build();
        } catch (SocketException e) {
            throw Exceptions.RndisNetworkInterfaceNotFound.build();
        }
    }

    /**
     * 获取一个usb tethering连接的可观察对象
     */
    public static Observable<Boolean> getUsbTetheringConnectionObservable(Consumer<String> consumer) {
        // subscribeOn puts the blocking lookup and scan on io threads. The consumer gets the
        // client IP on the main thread, that value is mapped to true, and any error, lookup
        // failures included, becomes a single false.
        return Observable.fromCallable(UsbTetheringUtils::getRndisIpv4InterfaceAddress)
                .flatMap(UsbTetheringUtils::getRndisClientIp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(consumer)
                .observeOn(AndroidSchedulers.mainThread())
                .map(str -> true)
                .onErrorResumeNext(e -> Observable.just(false));
    }

    public static Observable<String> getRndisClientIp(InterfaceAddress rndisInterfaceAddress) {
        short prefixLength = rndisInterfaceAddress.getNetworkPrefixLength();
        String hostAddress = rndisInterfaceAddress.getAddress().getHostAddress();
        SubnetUtils subnetUtils = new SubnetUtils(hostAddress + "/" + prefixLength);
        SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
        System.out.println("Rndis subnet info: {}" + subnetInfo);
        return getScanSubnetObservable(hostAddress, subnetInfo)
                .onErrorResumeNext(e -> Observable.error(Exceptions.RndisNetworkIsNotAvailable.build()));
    }

    private static Observable<String> getScanSubnetObservable(final String hostAddress, final SubnetUtils.SubnetInfo subnetInfo) {
        // The 3-second delay comes before the first address and repeats on each retry; 85 io rails
        // let up to 85 pings run at once.
        return Flowable.fromArray(subnetInfo.getAllAddresses()).delay(3, TimeUnit.SECONDS)
                .parallel(85)
                .runOn(Schedulers.io())
                .filter(inetAddress -> !hostAddress.equals(inetAddress) && !subnetInfo.getBroadcastAddress().equals(inetAddress))
                .flatMap(it -> Flowable.create((FlowableEmitter<String> emitter) -> {
                    try {
                        // Null interface, TTL 0 (default) and a 2000 ms timeout. Each address
                        // yields one item, either the address or the EMPTY_IP marker, then
                        // completes.
                        if (InetAddress.getByName(it).
                                isReachable(null, 0, 2000)) {
                            Log.d("get ip", "getScanSubnetObservable: " + it);
                            emitter.onNext(it);
                        } else {
                            Log.d("get ip", "Could not reach address: " + it);
                            emitter.onNext(EMPTY_IP);
                        }
                        emitter.onComplete();
                    } catch (IOException e) {
                        Log.d("get ip", "Could not reach address: " + it, e);
                        emitter.onNext(EMPTY_IP);
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER))
                .sequential()
                .filter(str -> !EMPTY_IP.equals(str))
                .singleOrError()
                .retry((failedTimes, e) -> {
                    // After the markers are dropped, singleOrError fails when no host answered or
                    // more than one did. This retry check gets the failure count: the first
                    // failure (1) resubscribes and the second (2) gives up, so the scan runs at
                    // most twice.
                    Log.d("get ip", "Failed to scan rndis client ip, failed times: " + failedTimes);
                    return failedTimes < 2;
                })
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Skips IPv6 entries. When no IPv4 address is bound, this throws the built no-IPv4 exception;
     * a missing interface propagates from getRndisInterface.
     */
    public static InterfaceAddress getRndisIpv4InterfaceAddress() {
        final NetworkInterface rndisNetworkInterface = getRndisInterface();
        List<InterfaceAddress> interfaceAddresses = rndisNetworkInterface.getInterfaceAddresses();
        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
            InetAddress inetAddress = interfaceAddress.getAddress();
            Log.d("get ip", "Find a interface address:: " + interfaceAddress);
            if (inetAddress instanceof Inet4Address) {
                return interfaceAddress;
            }
        }
        throw Exceptions.RndisNetworkInterfaceNoIpv4Bind.build();
    }

}
