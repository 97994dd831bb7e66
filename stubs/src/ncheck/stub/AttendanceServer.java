// Stands in for the attendance servers the app talks to: the cloud (cloud.example and
// cloud-cn.example on port 443, with a certificate the JVM trusts through target/stub/truststore.p12),
// an on-premises server (port 8443, self-signed certificate) and the LAN discovery responders (UDP
// 8777 for the current server, 45454 for the v4 server); both ports also serve the older v4 server's
// paths (V4Api). Keys are made with keytool under target/stub/ and kept there for later runs.
package ncheck.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AttendanceServer {
    public static final int CLOUD_PORT = 443;
    public static final int ON_PREM_PORT = 8443;
    public static final int DISCOVERY_PORT = 8777;
    static final String DISCOVERY_REQUEST = "NCHECK_DISCOVER";
    static final int V4_DISCOVERY_PORT = 45454;
    static final String V4_DISCOVERY_REQUEST = "NCHECK_V4_DISCOVER";
    static final String PASSWORD = "changeit";
    static final Path DIR = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stub/truststore.p12")).getParent();
    static final String ON_PREM_NAME = "CN=ncheck-onprem";
    static final String ON_PREM_SAN = "SAN=ip:127.0.0.1,dns:localhost";

    // The state of the running server (tests may change its seed) and its two HTTPS servers
    public static CloudApi cloud;
    public static V4Api v4;
    public static HttpsServer cloudServer;
    private static HttpsServer onPremServer;
    private static DatagramSocket discovery, v4Discovery;
    private static ExecutorService executor;

    // Starts from the seed again each time
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        cloud = new CloudApi(Paths.get("stubs", "seed.json"));
        v4 = new V4Api(Paths.get("stubs", "seed.json"));
        Files.createDirectories(DIR);
        Path cloudStore = keyStore("cloud", "CN=cloud.example", "SAN=dns:cloud.example,dns:cloud-cn.example,dns:localhost", false);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("cloud", load(cloudStore).getCertificate("cloud"));
        try (OutputStream out = Files.newOutputStream(DIR.resolve("truststore.p12"))) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        executor = Executors.newCachedThreadPool();
        cloudServer = serve(CLOUD_PORT, cloudStore);
        onPremServer = serve(ON_PREM_PORT, keyStore("onprem", ON_PREM_NAME, ON_PREM_SAN, false));
        discovery = answerDiscovery(DISCOVERY_PORT, DISCOVERY_REQUEST, "127.0.0.1:" + ON_PREM_PORT);
        // The v4 endpoint: the cloud port, whose certificate the app trusts for localhost
        v4Discovery = answerDiscovery(V4_DISCOVERY_PORT, V4_DISCOVERY_REQUEST, "localhost:" + CLOUD_PORT);
    }

    public static void stop() {
        cloudServer.stop(0);
        onPremServer.stop(0);
        discovery.close();
        v4Discovery.close();
        executor.shutdownNow();
    }

    // A new key and certificate for the on-premises server: a device that trusted the old one is asked again
    // (the server is replaced, so no TLS session of the old key can be resumed)
    public static void regenerateOnPremKey() throws Exception {
        onPremServer.stop(0);
        onPremServer = serve(ON_PREM_PORT, keyStore("onprem", ON_PREM_NAME, ON_PREM_SAN, true));
    }

    private static HttpsServer serve(int port, Path store) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(store)));
        server.createContext(CloudApi.PREFIX, cloud);
        server.createContext(V4Api.PREFIX, v4);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    // Answers each request datagram on the port with the server's "host:port", from a daemon thread
    private static DatagramSocket answerDiscovery(int port, String request, String host) throws IOException {
        DatagramSocket socket = new DatagramSocket(port);
        byte[] answer = host.getBytes(StandardCharsets.US_ASCII);
        Thread responder = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                    socket.receive(packet);
                    if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim().equals(request)) {
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    System.out.println("Discovery responder " + port + ": " + e);
                }
            }
        }, "discovery-" + port);
        responder.setDaemon(true);
        responder.start();
        return socket;
    }

    // target/stub/<name>.p12 with an RSA key and a self-signed certificate, made by keytool unless it exists (or renew)
    private static Path keyStore(String name, String dname, String san, boolean renew) throws Exception {
        Path store = DIR.resolve(name + ".p12");
        if (renew) {
            Files.deleteIfExists(store);
        }
        if (!Files.exists(store)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", dname, "-ext", san, "-keystore", store.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed for " + store);
            }
        }
        return store;
    }

    private static KeyStore load(Path store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    private static SSLContext sslContext(Path store) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(load(store), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
