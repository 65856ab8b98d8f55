package ch.dunes.util.network;

import ch.dunes.log.IgnoredException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Names and addresses of this host.
 */
public final class IPHelper {

    private IPHelper() {
    }

    /**
     * @return the canonical name of this host, or "localhost" when it cannot be found
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            IgnoredException.ignore(e);
            return "localhost";
        }
    }

    /**
     * @return the names of the addresses of this host's network interfaces, loopback and link-local left out
     */
    public static String[] getExternalHostnames() {
        Set<String> names = new LinkedHashSet<String>();
        for (InetAddress address : getExternalAddresses()) {
            names.add(withoutZone(address.getCanonicalHostName()));
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return the addresses of this host's network interfaces without zone suffix, loopback and link-local left out
     */
    public static String[] getExternalIPAddresses() {
        List<String> result = new ArrayList<String>();
        for (InetAddress address : getExternalAddresses()) {
            result.add(withoutZone(address.getHostAddress()));
        }
        return result.toArray(new String[result.size()]);
    }

    private static String withoutZone(String name) {
        int zone = name.indexOf('%');
        return zone == -1 ? name : name.substring(0, zone);
    }

    private static List<InetAddress> getExternalAddresses() {
        List<InetAddress> result = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        result.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            IgnoredException.ignore(e);
        }
        return result;
    }
}
