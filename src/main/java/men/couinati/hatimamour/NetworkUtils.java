package men.couinati.hatimamour;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            // Only "up" and "not loopback" are checked. Addresses and reachability are not.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        // Also reached when there are no interfaces to list.
        return false;
    }
}
