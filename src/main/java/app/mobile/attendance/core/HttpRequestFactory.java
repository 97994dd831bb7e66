package app.mobile.attendance.core;

import android.content.Context;

import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.SSLUtil;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.net.ssl.HttpsURLConnection;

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
            try {
                https.setSSLSocketFactory(SSLUtil.getSslContextForPublicKey(pinnedKey).getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            // the pinned key identifies the server, so the certificate's host name is not checked
            https.setHostnameVerifier((host, session) -> true);
        }
    }
}
