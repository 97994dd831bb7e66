package legacy.api.client.core.discovery;

import com.pelnenor.ncheckcloud.util.NetworkUtil;

/**
 * Finds a v4 server on the LAN: a request datagram goes to the discovery address (System properties
 * "ncheck.discovery.host" and "ncheck.discovery.port") and the server answers "host:port".
 */
public class ServerDiscovery {
    public static final String DISCOVERY_REQUEST = "NCHECK_V4_DISCOVER";
    public static final int DEFAULT_PORT = 45454;

    // Returns {host, port}, or null when no server answered in time
    public static String[] searchFallback() {
        return NetworkUtil.discover(DISCOVERY_REQUEST, Integer.getInteger("ncheck.discovery.port", DEFAULT_PORT));
    }
}
