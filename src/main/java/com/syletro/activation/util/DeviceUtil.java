/*
 * Static helpers that read the MAC address, the IPv4 address and the hardware serial directly from
 * java.net and the file system. The two network lookups share upInterfaces, which drops interfaces
 * that are down or loopback and turns a SocketException into an empty list. Both lookups therefore
 * end with null instead of throwing. The serial lookup falls back to Build.SERIAL, which
 * ActivationTest sets by reflection and which the server shows coming back as the device's sn.
 */
package com.syletro.activation.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * Device identity read without a Context: network interfaces and /proc/cpuinfo.
 */
public class DeviceUtil {

    /**
     * The wlan0 hardware address as aa:bb:cc:dd:ee:ff, else that of the first up, non-loopback
     * interface that has one; null when there is none.
     */
    public static String getLocalMacAddressFromWifiInfo() {
        // Keeps the first usable address, so that wlan0 still wins when it appears later in the
        // list.
        String first = null;
        for (NetworkInterface networkInterface : upInterfaces()) {
            byte[] mac = hardwareAddress(networkInterface);
            // Interfaces without a hardware address give null or an empty array, and both are
            // skipped.
            if (mac == null || mac.length == 0) {
                continue;
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                // %02x writes a Byte as unsigned with a leading zero, so 0x0A gives 0a and -1
                // gives ff.
                address.append(address.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            if ("wlan0".equals(networkInterface.getName())) {
                return address.toString();
            }
            if (first == null) {
                first = address.toString();
            }
        }
        return first;
    }

    /**
     * The first non-loopback IPv4 address of an up interface; null when there is none.
     */
    public static String getIpAddress() {
        for (NetworkInterface networkInterface : upInterfaces()) {
            // Only IPv4 counts; the first match in the interface's own address order is returned.
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * The Serial line of /proc/cpuinfo where there is one, else Build.SERIAL.
     */
    public static String getHardwareSerial() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit 2 splits at the first colon only, so a value with colons stays whole.
                // A line like 'Serial\t: 1234' gives the key Serial and the value 1234 after
                // trimming.
                String[] pair = line.split(":", 2);
                if (pair.length == 2 && "Serial".equals(pair[0].trim())) {
                    return pair[1].trim();
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file only prints its trace and falls through to
            // Build.SERIAL.
            e.printStackTrace();
        }
        // Also reached when the file has no Serial line.
        return Build.SERIAL;
    }

    private static List<NetworkInterface> upInterfaces() {
        try {
            // Collections.list copies the enumeration into an ArrayList, which removeIf can
            // modify.
            List<NetworkInterface> up = Collections.list(NetworkInterface.getNetworkInterfaces());
            up.removeIf(networkInterface -> {
                try {
                    // An interface whose state can't be read is dropped instead of failing the
                    // whole lookup.
                    return !networkInterface.isUp() || networkInterface.isLoopback();
                } catch (SocketException e) {
                    return true;
                }
            });
            return up;
        } catch (SocketException e) {
            return Collections.emptyList();
        }
    }

    private static byte[] hardwareAddress(NetworkInterface networkInterface) {
        try {
            return networkInterface.getHardwareAddress();
        } catch (SocketException e) {
            return null;
        }
    }
}
