/*
 * Reads and writes the connection settings in a private SharedPreferences file. It holds the
 * server host, the device code and credential stored by updateConnectionParameters, and a public
 * key with its algorithm. getConnectionParameters combines them into one ConnectionParameters.
 * Each getter reads the preferences again, and writes use apply, which saves in the background
 * while later reads in the process see the new values at once.
 */
package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnenor.ncheckcloud.logic.communication.ConnectionParameters;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Where the server is (host[:port] without scheme), the device's credentials for it, and the
 * pinned public key of a trusted self-signed certificate.
 */
public class AppSettings {
    private static final String TAG = "AppSettings";
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_REMOTE_URL = "remote_url";
    private static final String KEY_DEVICE_CODE = "device_code";
    private static final String KEY_CREDENTIAL = "credential";
    private static final String KEY_PUBLIC_KEY = "public_key";
    private static final String KEY_PUBLIC_KEY_ALGORITHM = "public_key_algorithm";
    /**
     * isCloud compares the stored host with these two names, ignoring case.
     */
    private static final String CLOUD_URL = "cloud.example";
    private static final String CN_CLOUD_URL = "cloud-cn.example";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The server's host[:port]; the cloud host until a server is registered. */
    public static String getRemoteURL(Context context) {
        return prefs(context).getString(KEY_REMOTE_URL, CLOUD_URL);
    }

    public static boolean isCloud(Context context) {
        String url = getRemoteURL(context);
        // The whole stored string is compared, so a value with a port appended does not count as
        // cloud.
        return CLOUD_URL.equalsIgnoreCase(url) || CN_CLOUD_URL.equalsIgnoreCase(url);
    }

    /** The pinned key, or null when no self-signed certificate is trusted. */
    public static PublicKey getPublicKey(Context context) {
        SharedPreferences prefs = prefs(context);
        String encoded = prefs.getString(KEY_PUBLIC_KEY, null);
        if (encoded == null) {
            return null;
        }
        try {
            // The algorithm defaults to RSA when only the key was stored. A key the factory cannot
            // parse is logged and treated as absent.
            return KeyFactory.getInstance(prefs.getString(KEY_PUBLIC_KEY_ALGORITHM, "RSA"))
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
        } catch (GeneralSecurityException e) {
            LoggerUtil.log(TAG, "Stored public key is unreadable", e);
            return null;
        }
    }

    /** Stores the key X.509 encoded in Base64; null removes it. */
    public static void setPublicKey(Context context, PublicKey publicKey) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (publicKey == null) {
            // The key and its algorithm are removed together.
            editor.remove(KEY_PUBLIC_KEY).remove(KEY_PUBLIC_KEY_ALGORITHM);
        } else {
            // getEncoded gives the X.509 SubjectPublicKeyInfo bytes that the X509EncodedKeySpec in
            // getPublicKey reads back.
            editor.putString(KEY_PUBLIC_KEY, Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP))
                    .putString(KEY_PUBLIC_KEY_ALGORITHM, publicKey.getAlgorithm());
        }
        editor.apply();
    }

    public static ConnectionParameters getConnectionParameters(Context context) {
        SharedPreferences prefs = prefs(context);
        // The device code and credential stay null until updateConnectionParameters has run.
        return new ConnectionParameters(getRemoteURL(context), prefs.getString(KEY_DEVICE_CODE, null),
                prefs.getString(KEY_CREDENTIAL, null), getPublicKey(context));
    }

    /** Keeps the server and the credentials of the device registered there. */
    public static void updateConnectionParameters(Context context, String url, DeviceView deviceView) {
        // The host, device code and credential are written in one edit so they change together;
        // the stored key is left as it is.
        prefs(context).edit()
                .putString(KEY_REMOTE_URL, url)
                .putString(KEY_DEVICE_CODE, deviceView.getDevice().getDeviceCode())
                .putString(KEY_CREDENTIAL, deviceView.getCredential())
                .apply();
    }
}
