/*
 * Reports whether any non-loopback network interface is up, using only java.net, so it needs no
 * Context. An interface that is up does not show that a server can be reached.
 */
package com.norvatro.lamchaheb;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device is on a network.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, which then
            // gives false.
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch(SocketException e) {
            // A failure to list interfaces is logged and counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
