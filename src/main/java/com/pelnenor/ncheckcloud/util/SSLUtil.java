/*
 * Builds TLS contexts for two ways of trusting a server: an in-memory key store holding one
 * certificate, handed to the platform's default trust manager factory, or a custom trust manager
 * that compares only the leaf certificate's encoded public key with a pinned one. It also formats
 * a certificate for display, with a colon-separated SHA-256 fingerprint.
 */
package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS contexts for a trusted self-signed certificate or a pinned key, the certificate details
 * shown to the user.
 */
public class SSLUtil {
    private static final String TAG = "SSLUtil";

    /**
     * A TLS context trusting the given DER certificate, with its trust manager. Bytes that are no
     * certificate give a trust manager without accepted issuers.
     */
    public static Pair<SSLContext, X509TrustManager> getSslContextForCertificateFile(byte[] certificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which must happen before any entry can
            // be set.
            keyStore.load(null, null);
            if (certificate != null) {
                try {
                    keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(certificate)));
                } catch (CertificateException e) {
                    // A parse failure is only logged, so the trust manager is built from an empty
                    // store and no server chain can be validated against it.
                    LoggerUtil.log(TAG, "Not a certificate", e);
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // The first trust manager is taken and cast; the same instance is given to the context
            // and returned in the pair.
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return new Pair<>(context, trustManager);
        } catch (GeneralSecurityException | IOException e) {
            // Key store and algorithm errors become unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /** A TLS context that accepts only a server whose certificate carries the given key (none when null). */
    public static SSLContext getSslContextForPublicKey(final PublicKey publicKey) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The context acts only as a client, so any request to check a client chain is
                // refused.
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only chain[0]'s encoded key is compared byte for byte with the pinned key's
                // encoding; a renewed certificate that keeps the same key still passes.
                if (publicKey == null || !Arrays.equals(chain[0].getPublicKey().getEncoded(), publicKey.getEncoded())) {
                    throw new CertificateException("The server's key is not the trusted key");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    /** Subject, issuer, validity and SHA-256 fingerprint of the certificate; empty for null. */
    public static String getCertificateDetails(X509Certificate certificate, Context context) {
        if (certificate == null) {
            return "";
        }
        StringBuilder fingerprint = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                // Each digest byte becomes two upper-case hex digits, joined by colons: bytes
                // 0x0A, 0xFF give 0A:FF.
                fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
        } catch (GeneralSecurityException e) {
            // On failure the fingerprint line stays empty while the other details are still
            // returned.
            LoggerUtil.log(TAG, "No fingerprint", e);
        }
        // Dates use the device's short date format for its locale.
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        return "Subject: " + certificate.getSubjectX500Principal().getName()
                + "\nIssuer: " + certificate.getIssuerX500Principal().getName()
                + "\nValid from: " + format.format(certificate.getNotBefore())
                + "\nValid until: " + format.format(certificate.getNotAfter())
                + "\nSHA-256: " + fingerprint;
    }
}
