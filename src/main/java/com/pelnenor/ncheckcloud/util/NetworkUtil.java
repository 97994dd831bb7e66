package com.pelnenor.ncheckcloud.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * LAN discovery of a current server and the certificate checks of an HTTPS server. A url is
 * "host[:port]" or "https://host[:port]".
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final String DISCOVERY_REQUEST = "NCHECK_DISCOVER";
    private static final int DEFAULT_DISCOVERY_PORT = 8777;
    private static final int REPLY_TIMEOUT_MS = 2000;
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends the discovery datagram (System properties "ncheck.discovery.host" and
     * "ncheck.discovery.port") and returns {host, port} from the "host:port" reply, or null when
     * no server answered within 2 s.
     */
    public static String[] sendAndReceiveDatagram() {
        return discover(DISCOVERY_REQUEST, Integer.getInteger("ncheck.discovery.port", DEFAULT_DISCOVERY_PORT));
    }

    /** Sends the request datagram to the discovery host and port and returns the {host, port} reply, or null. */
    public static String[] discover(String requestText, int port) {
        String host = System.getProperty("ncheck.discovery.host", "255.255.255.255");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            byte[] request = requestText.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            socket.receive(reply);
            String[] hostPort = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII).trim().split(":");
            if (hostPort.length == 2) {
                return hostPort;
            }
            LoggerUtil.log(TAG, "Unexpected discovery reply");
        } catch (IOException e) {
            LoggerUtil.log(TAG, "No server found: " + e);
        }
        return null;
    }

    /** True when a handshake with the default trust fails because the certificate path is not trusted. */
    public static boolean checkSelfSignedCertificate(String url) {
        try {
            HttpsURLConnection connection = open(url);
            connection.connect();
            connection.disconnect();
        } catch (SSLHandshakeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateException) {
                    return true;
                }
            }
            LoggerUtil.log(TAG, "Handshake failed: " + e);
        } catch (IOException e) {
            LoggerUtil.log(TAG, "Connection failed: " + e);
        }
        return false;
    }

    /** The server's leaf certificate (DER), read through a handshake that trusts any server; null on failure. */
    public static byte[] getCertificate(String url) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    LoggerUtil.log(TAG, "Client certificates are not checked");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    LoggerUtil.log(TAG, "Reading the server certificate of " + chain[0].getSubjectX500Principal());
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpsURLConnection connection = open(url);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((hostname, session) -> true);
            connection.connect();
            byte[] certificate = connection.getServerCertificates()[0].getEncoded();
            connection.disconnect();
            return certificate;
        } catch (IOException | GeneralSecurityException e) {
            LoggerUtil.log(TAG, "Cannot read the certificate of " + url, e);
            return null;
        }
    }

    /** Connects trusting only publicKey; throws when the server's key is another one (or none is given). */
    public static void validateCertificate(String url, PublicKey publicKey) throws IOException, GeneralSecurityException {
        HttpsURLConnection connection = open(url);
        connection.setSSLSocketFactory(SSLUtil.getSslContextForPublicKey(publicKey).getSocketFactory());
        connection.connect();
        connection.disconnect();
    }

    private static HttpsURLConnection open(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + url.replaceFirst("^https?://", "")).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
