/*
 * Each class is a bare RuntimeException with no message or cause, made by its build(). The tests
 * expect RndisNetworkInterfaceNotFound when no up rndis interface exists or the interface list
 * cannot be read, RndisNetworkInterfaceNoIpv4Bind for an IPv6-only interface, and
 * RndisNetworkIsNotAvailable after a client scan that finds nobody.
 */
package com.pelrirel.fusionmobile.exception;

/**
 * The failures of the USB tethering lookup. Each build() gives the unchecked exception that the
 * caller throws.
 */
public class Exceptions {
    public static class RndisNetworkInterfaceNotFound extends RuntimeException {
        public static RndisNetworkInterfaceNotFound build() {
            return new RndisNetworkInterfaceNotFound();
        }
    }

    public static class RndisNetworkIsNotAvailable extends RuntimeException {
        public static RndisNetworkIsNotAvailable build() {
            return new RndisNetworkIsNotAvailable();
        }
    }

    public static class RndisNetworkInterfaceNoIpv4Bind extends RuntimeException {
        public static RndisNetworkInterfaceNoIpv4Bind build() {
            return new RndisNetworkInterfaceNoIpv4Bind();
        }
    }
}
