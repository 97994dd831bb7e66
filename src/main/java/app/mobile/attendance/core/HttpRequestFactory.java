package app.mobile.attendance.core;

import android.content.Context;

import com.pelnenor.ncheckcloud.util.AppSettings;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the HttpURLConnection requests of the v4 client. An https server is trusted by the public
 * key pinned when a self-signed certificate was accepted, else by the default TLS checks.
 */
public class HttpRequestFactory extends SimpleClientHttpRequestFactory {
    private final Context context;

    public HttpRequestFactory(Context context) {
        this.context = context;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);
        PublicKey pinnedKey = AppSettings.getPublicKey(context);
        if (connection instanceof HttpsURLConnection && pinnedKey != null) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(createPinnedContext(pinnedKey).getSocketFactory());
            // the pinned key identifies the server, so the certificate's host name is not checked
            https.setHostnameVerifier((host, session) -> true);
        }
    }

    // A TLS context that accepts only a server certificate carrying the pinned key
    private static SSLContext createPinnedContext(PublicKey pinnedKey) throws IOException {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not trusted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!Arrays.equals(chain[0].getPublicKey().getEncoded(), pinnedKey.getEncoded()))
                    throw new CertificateException("Server key does not match the pinned key");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
