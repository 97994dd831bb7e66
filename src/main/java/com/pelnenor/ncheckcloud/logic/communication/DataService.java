package com.pelnenor.ncheckcloud.logic.communication;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.pelnenor.ncheckcloud.logic.communication.bo.AuthenticationError;
import com.pelnenor.ncheckcloud.logic.communication.bo.Device;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventIdData;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventReport;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdDataSubType;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdentifiedFace;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.PageData;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.RegisterEventData;
import com.pelnenor.ncheckcloud.logic.communication.bo.UnIdentifiedIdData;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourGroupType;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourRow;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.SSLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client of the current attendance server. The protocol:
 * - each call goes to https://&lt;remote url&gt;/api/v5/&lt;path&gt;; after registration the device
 *   authenticates with HTTP Basic deviceCode:credential (the credential comes with the DeviceView);
 * - bodies are JSON (Gson), byte arrays as Base64 strings, times as DateUtil.YMDHMSS_FORMAT strings
 *   (an Eventlog's eventTime is UTC, its eventTimeZone the offset in seconds);
 * - every reply is HTTP 200 with an NCheckResponse {returnValue, statusCode, message}, except
 *   GET images/{id}, which returns the JPEG itself (404 when unknown);
 * - a failed connection or a timeout gives SOCKET_TIMEOUT, any other HTTP status UNKNOWN_ERROR.
 * When a public key is pinned, TLS accepts only a server whose certificate carries that key.
 */
public class DataService {
    private static final String TAG = "DataService";
    private static final int TIMEOUT_MS = 20000;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (src, type, ctx) ->
                    new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP)))
            .registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (json, type, ctx) ->
                    Base64.decode(json.getAsString(), Base64.DEFAULT))
            .create();
    private static volatile Context context;
    private static volatile ConnectionParameters parameters;
    private static volatile SSLSocketFactory pinnedFactory;

    /** Keeps the server, the device's credentials and the pinned key (if any) for all later calls. */
    public static void initialize(Context ctx, ConnectionParameters connectionParameters) {
        context = ctx.getApplicationContext();
        pinnedFactory = socketFactory(connectionParameters.getPublicKey());
        parameters = connectionParameters;
    }

    /** Registers this device with a token at the given server (host[:port]), trusting publicKey when given. */
    public static NCheckResponse<DeviceView> registerByTokenView(String url, Device device, String token, PublicKey publicKey) {
        RegisterRequest request = new RegisterRequest();
        request.token = token;
        request.device = device;
        try {
            return send(url, socketFactory(publicKey), null, "POST", "devices/register", request, DeviceView.class);
        } catch (SSLHandshakeException e) {
            return failure(e);
        }
    }

    /** The ping: reports this device and returns the server's current view of it. */
    public static NCheckResponse<DeviceView> updateDevice(Device device) throws SSLHandshakeException {
        if (parameters == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Not initialized");
        }
        return send(parameters.getRemoteUrl(), pinnedFactory, credentials(), "POST", "devices/ping", device, DeviceView.class);
    }

    /** Records an event; the reply is never null. */
    public static NCheckResponse<EventReport> registerEvent(RegisterEventData data) {
        return call("POST", "events", data, EventReport.class);
    }

    /** Records an event of the given roster person on a group device (multiface session). */
    public static NCheckResponse<EventReport> registerPersonEvent(long personId, RegisterEventData data) {
        return call("POST", "events?personId=" + personId, data, EventReport.class);
    }

    /** Cancels this device's last event; its id on SUCCESS, NO_TASK_TO_ABORT when already cancelled. */
    public static NCheckResponse<Long> cancelLastEvent() {
        return call("POST", "events/cancel-last", null, Long.class);
    }

    /** The person's thumbnail as Base64 (may be null). */
    public static NCheckResponse<String> getUserThumbnail(Person person) {
        return call("GET", "persons/" + person.getSystemId() + "/thumbnail", null, String.class);
    }

    /** Uploads the picture of a recorded event. */
    public static NCheckResponse<Boolean> setEventlogIdData(long eventId, EventIdData data) {
        return call("PUT", "events/" + eventId + "/image", data, Boolean.class);
    }

    /** Uploads the picture of an attempt that was not identified. */
    public static NCheckResponse<Boolean> setUnIdentifiedIdData(long errorEventId, UnIdentifiedIdData data) {
        return call("PUT", "unidentified/" + errorEventId + "/image", data, Boolean.class);
    }

    /** The image id of an unidentified attempt's picture, for downloadImage; the reply is never null. */
    public static NCheckResponse<String> getUnIdentifiedImageId(long errorEventId) {
        return call("GET", "unidentified/" + errorEventId + "/image-id", null, String.class);
    }

    /** Enrols the face of an unidentified attempt for the person of this device. */
    public static NCheckResponse<AuthenticationError> enrollBiometricFromUnidentified(long unidentifiedEventId) {
        return call("POST", "unidentified/" + unidentifiedEventId + "/enroll", null, AuthenticationError.class);
    }

    /** The roster of this group device. */
    public static NCheckResponse<PageData<Person>> getDeviceGroupUsers() {
        return call("GET", "devices/persons", null, TypeToken.getParameterized(PageData.class, Person.class).getType());
    }

    /** One page (1-based) of the person's events in [from, to). */
    public static NCheckResponse<PageData<Eventlog>> findDevicePersonEvents(Person person, Date from, Date to, int page, int pageSize) {
        return call("GET", "events?personId=" + person.getSystemId() + "&from=" + encode(DateUtil.YMDHMSS_FORMAT.format(from))
                        + "&to=" + encode(DateUtil.YMDHMSS_FORMAT.format(to)) + "&page=" + page + "&pageSize=" + pageSize,
                null, TypeToken.getParameterized(PageData.class, Eventlog.class).getType());
    }

    /** The person's worked seconds per day, week or month from dateFrom to dateTo (yyyy-MM-dd, both included). */
    public static NCheckResponse<List<WorkHourRow>> getWorkHourReport(Person person, String dateFrom, String dateTo, WorkHourGroupType groupType) {
        return call("GET", "reports/work-hours?personId=" + person.getSystemId() + "&from=" + encode(dateFrom)
                + "&to=" + encode(dateTo) + "&group=" + groupType.name(), null, TypeToken.getParameterized(List.class, WorkHourRow.class).getType());
    }

    /** Finds the faces of a group picture (JPEG) and which roster persons they belong to. */
    public static NCheckResponse<List<IdentifiedFace>> identifyGroupFaces(byte[] picture) {
        EventIdData data = new EventIdData();
        data.setIdDataSubType(IdDataSubType.FACE);
        data.setRawData(picture);
        return call("POST", "multiface/identify", data, TypeToken.getParameterized(List.class, IdentifiedFace.class).getType());
    }

    /** Downloads an image into the cache folder; null when it cannot be fetched. */
    public static File downloadImage(String imageId) {
        try {
            HttpsURLConnection connection = open(parameters.getRemoteUrl(), pinnedFactory, credentials(), "GET", "images/" + encode(imageId));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File file = new File(context.getCacheDir(), "image_" + imageId + ".jpg");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        } catch (IOException e) {
            LoggerUtil.log(TAG, "Image download failed", e);
            return null;
        }
    }

    // An authenticated call to the current server; a handshake failure counts as a failed connection
    private static <T> NCheckResponse<T> call(String method, String path, Object body, Type valueType) {
        if (parameters == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Not initialized");
        }
        try {
            return send(parameters.getRemoteUrl(), pinnedFactory, credentials(), method, path, body, valueType);
        } catch (SSLHandshakeException e) {
            return failure(e);
        }
    }

    // Sends the body as JSON and reads the reply as NCheckResponse<valueType>
    private static <T> NCheckResponse<T> send(String url, SSLSocketFactory factory, String credentials, String method,
                                              String path, Object body, Type valueType) throws SSLHandshakeException {
        try {
            HttpsURLConnection connection = open(url, factory, credentials, method, path);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new NCheckResponse<>(null, NCheckResponseStatus.UNKNOWN_ERROR, "HTTP " + code);
            }
            NCheckResponse<T> response;
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                response = gson.fromJson(reader, TypeToken.getParameterized(NCheckResponse.class, valueType).getType());
            }
            return response != null ? response : new NCheckResponse<>(null, NCheckResponseStatus.UNKNOWN_ERROR, "Empty reply");
        } catch (SSLHandshakeException e) {
            throw e;
        } catch (IOException e) {
            return failure(e);
        } catch (JsonParseException e) {
            LoggerUtil.log(TAG, "Unreadable reply to " + path, e);
            return new NCheckResponse<>(null, NCheckResponseStatus.UNKNOWN_ERROR, e.getMessage());
        }
    }

    private static HttpsURLConnection open(String url, SSLSocketFactory factory, String credentials, String method, String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + url + "/api/v5/" + path).openConnection();
        if (factory != null) {
            connection.setSSLSocketFactory(factory);
        }
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String credentials() {
        String pair = parameters.getDeviceCode() + ":" + parameters.getCredential();
        return Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // Trusts exactly the pinned key, or the default trust when none is pinned
    private static SSLSocketFactory socketFactory(PublicKey publicKey) {
        try {
            return publicKey == null ? null : SSLUtil.getSslContextForPublicKey(publicKey).getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> NCheckResponse<T> failure(IOException e) {
        LoggerUtil.log(TAG, "Connection failed: " + e);
        return new NCheckResponse<>(null, NCheckResponseStatus.SOCKET_TIMEOUT, e.getMessage());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Body of the registration by token
    private static class RegisterRequest {
        String token;
        Device device;
    }
}
