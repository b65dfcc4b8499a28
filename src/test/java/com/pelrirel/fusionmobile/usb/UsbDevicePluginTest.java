/*
 * Drives UsbDevicePlugin and UsbTetheringUtils against a mocked NetworkInterface list, through the
 * stub messenger and the shared send helper. Each test gets a fresh engine, binding and plug-in,
 * with the static NetworkInterface mock and the io scheduler swap set before attaching and undone
 * after. given() decides which interfaces the next lookup sees. Replies keep a fixed vocabulary:
 * "ok" or "bad" for isUseShareNetEnable, an address or the empty string for getIp.
 */
package com.pelrirel.fusionmobile.usb;

import static android.os.Looper.getMainLooper;
import static com.pelrirel.fusionmobile.usb.UsbDevicePluginExample.CHANNEL;
import static com.pelrirel.fusionmobile.usb.UsbDevicePluginExample.send;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import com.pelrirel.fusionmobile.exception.Exceptions;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbDevicePluginTest {
    /**
     * JUnit makes a new instance for every test, so these fields are never shared between tests.
     */
    private final FlutterEngine engine = new FlutterEngine();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(engine);
    private final UsbDevicePlugin plugin = new UsbDevicePlugin();
    private MockedStatic<NetworkInterface> interfaces;

    @Before
    public void attach() {
        // Closed again in reset; a static mock left open on this thread would make the next
        // mockStatic of this class fail.
        interfaces = mockStatic(NetworkInterface.class);
        // The static mock holds on this thread only, so the lookup that runs on io stays here.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void reset() {
        interfaces.close();
        // Also undoes the computation handler that the scan test sets.
        RxJavaPlugins.reset();
    }

    private void given(NetworkInterface... list) {
        // thenAnswer builds a new enumeration on every call, since one is used up once read; with
        // no arguments the list is empty.
        interfaces.when(NetworkInterface::getNetworkInterfaces).thenAnswer(i -> Collections.enumeration(Arrays.asList(list)));
    }

    /** An interface with one address; loopback ones, so that no probe leaves the machine. */
    private static NetworkInterface networkInterface(String name, boolean up, String address, int prefixLength) throws Exception {
        InterfaceAddress interfaceAddress = mock(InterfaceAddress.class);
        when(interfaceAddress.getAddress()).thenReturn(InetAddress.getByName(address));
        // The prefix length sets the subnet the client scan searches, as the getIp tests show.
        when(interfaceAddress.getNetworkPrefixLength()).thenReturn((short) prefixLength);
        NetworkInterface networkInterface = mock(NetworkInterface.class);
        when(networkInterface.getName()).thenReturn(name);
        when(networkInterface.isUp()).thenReturn(up);
        when(networkInterface.getInterfaceAddresses()).thenReturn(List.of(interfaceAddress));
        return networkInterface;
    }

    @Test
    public void isUseShareNetEnableIsOkOnlyForAnUpRndisInterface() throws Exception {
        given(networkInterface("rndis0", true, "127.1.0.1", 30));
        assertEquals("ok", send(engine.getDartExecutor(), "isUseShareNetEnable"));
        // Only an rndis name together with isUp gives ok; another name or a down interface both
        // give bad.
        given(networkInterface("eth0", true, "127.1.0.1", 30));
        assertEquals("bad", send(engine.getDartExecutor(), "isUseShareNetEnable"));
        given(networkInterface("rndis0", false, "127.1.0.1", 30));
        assertEquals("bad", send(engine.getDartExecutor(), "isUseShareNetEnable"));
    }

    @Test
    public void getIpRepliesTheOneReachableClient() throws Exception {
        given(networkInterface("rndis0", true, "127.1.0.1", 30));
        assertEquals("127.1.0.2", send(engine.getDartExecutor(), "getIp"));
    }

    @Test
    public void getIpRepliesEmptyWithoutRndisOrWithMoreThanOneClient() throws Exception {
        given();
        // With no interfaces the lookup fails, yet the reply is the empty string, not an error.
        assertEquals("", send(engine.getDartExecutor(), "getIp"));
        // A /29 holds the hosts .1 to .6, so five candidates; more than one answering also gives
        // the empty string.
        given(networkInterface("rndis0", true, "127.1.0.1", 29));
        assertEquals("", send(engine.getDartExecutor(), "getIp"));
    }

    @Test
    public void registerWithAndOnAttachedToEngineAnswerOnTheSameChannelUntilDetached() throws Exception {
        given();
        FlutterEngine registered = new FlutterEngine();
        // Each engine has its own messenger, so the plug-in registered here answers apart from the
        // attached one.
        UsbDevicePlugin.registerWith(registered);
        assertEquals("bad", send(registered.getDartExecutor(), "isUseShareNetEnable"));
        assertEquals("bad", send(engine.getDartExecutor(), "isUseShareNetEnable"));
        // Detaching takes the handler off, so the stub messenger drops the call and the reply list
        // stays empty; send() would wait the full 30 s instead.
        plugin.onDetachedFromEngine(binding);
        List<Object> replies = new ArrayList<>();
        engine.getDartExecutor().send(CHANNEL, new MethodCall("isUseShareNetEnable"), replies::add);
        assertEquals(List.of(), replies);
    }

    @Test
    public void lookupSkipsUnreadableInterfacesAndThrowsWhatIsMissing() throws Exception {
        // isUsbTetheringEnabled still says true for this down rndis interface, while
        // getRndisInterface also needs it up.
        NetworkInterface down = networkInterface("rndis0", false, "::1", 64);
        given(down);
        assertTrue(UsbTetheringUtils.isUsbTetheringEnabled());
        assertThrows(Exceptions.RndisNetworkInterfaceNotFound.class, UsbTetheringUtils::getRndisInterface);
        NetworkInterface upWithIpv6Only = networkInterface("rndis1", true, "::1", 64);
        // isUp now throws: the lookup must skip this interface and go on to rndis1 rather than
        // fail.
        when(down.isUp()).thenThrow(new SocketException());
        given(down, upWithIpv6Only);
        assertSame(upWithIpv6Only, UsbTetheringUtils.getRndisInterface());
        // rndis1 has only an IPv6 address, so the IPv4 lookup fails with its own exception.
        assertThrows(Exceptions.RndisNetworkInterfaceNoIpv4Bind.class, UsbTetheringUtils::getRndisIpv4InterfaceAddress);
        // A failing enumeration comes back as RndisNetworkInterfaceNotFound, not as the
        // SocketException.
        interfaces.when(NetworkInterface::getNetworkInterfaces).thenThrow(new SocketException());
        assertThrows(Exceptions.RndisNetworkInterfaceNotFound.class, UsbTetheringUtils::getRndisInterface);
    }

    @Test
    public void aScanWithNoAnsweringClientIsRetriedOnceThenNotAvailable() throws Exception {
        // Only the address is kept; the mock interface around it is not needed.
        InterfaceAddress rndisAddress = networkInterface("rndis0", true, "127.1.0.1", 30).getInterfaceAddresses().get(0);
        InetAddress unreachable = mock(InetAddress.class);
        // The probes run after the delay on computation: keep them on this thread too.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        try (MockedStatic<InetAddress> inetAddresses = mockStatic(InetAddress.class)) {
            // The first lookup gives a mock whose isReachable answers false by default; the
            // second, the retry, throws, so it finds no client either.
            inetAddresses.when(() -> InetAddress.getByName("127.1.0.2"))
                    .thenReturn(unreachable).thenThrow(new UnknownHostException());
            TestObserver<String> scan = UsbTetheringUtils.getRndisClientIp(rndisAddress).test();
            shadowOf(getMainLooper()).idle();
            scan.assertError(Exceptions.RndisNetworkIsNotAvailable.class);
            // The probe uses no particular network interface, a ttl of 0, which the JDK takes as
            // its default, and a 2000 ms timeout.
            verify(unreachable).isReachable(null, 0, 2000);
            // Two lookups of the one candidate show that the scan ran once and was retried once.
            inetAddresses.verify(() -> InetAddress.getByName("127.1.0.2"), times(2));
        }
    }
}
