package app.crypto;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address and monitor helpers of the connection classes.
 */
final class NetUtil {

    private NetUtil() {
    }

    /**
     * Resolves host again, taking its first IPv6 address when ipv6 is set (its first IPv4 address
     * otherwise), or its first address when it has none of that family.
     */
    static InetAddress resolveAddress(String host, boolean ipv6) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) {
            if ((address instanceof Inet6Address) == ipv6) {
                return address;
            }
        }
        return addresses[0];
    }

    /**
     * Wakes every thread waiting on lock.
     */
    static void signal(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
