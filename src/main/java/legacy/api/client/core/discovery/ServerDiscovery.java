package legacy.api.client.core.discovery;

import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Finds a v4 server on the LAN: a request datagram goes to the discovery address (System properties
 * "ncheck.discovery.host" and "ncheck.discovery.port") and the server answers "host:port".
 */
public class ServerDiscovery {
    private static final String TAG = "ServerDiscovery";
    public static final String DISCOVERY_REQUEST = "NCHECK_V4_DISCOVER";
    public static final int DEFAULT_PORT = 45454;
    private static final int REPLY_TIMEOUT_MS = 2000;

    // Returns {host, port}, or null when no server answered in time
    public static String[] searchFallback() {
        String host = System.getProperty("ncheck.discovery.host", "255.255.255.255");
        int port = Integer.getInteger("ncheck.discovery.port", DEFAULT_PORT);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            socket.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII).trim();
            int colon = text.lastIndexOf(':');
            if (colon > 0)
                return new String[]{text.substring(0, colon), text.substring(colon + 1)};
            LoggerUtil.log(TAG, "Unexpected discovery reply: " + text);
        } catch (IOException e) {
            LoggerUtil.log(TAG, "No v4 server found: " + e);
        }
        return null;
    }
}
