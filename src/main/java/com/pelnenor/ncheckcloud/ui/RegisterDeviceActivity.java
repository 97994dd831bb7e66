/*
 * Lets the user register this device with a server in one of three modes chosen by radio buttons:
 * a cloud mode that derives the host from the registration token, an on-premises mode that uses a
 * typed or discovered host plus a token, and a V4 mode that uses a host, username and password.
 * The register button validates the input, then either starts RegisterDeviceAsyncTask directly
 * (cloud) or goes through validateCertificateAndRegister (on-premises and V4). That method checks
 * whether the host's certificate is self-signed and may ask the user to trust and pin its public
 * key. The token path saves connection settings and initializes DataService, while the V4 path
 * registers through AdminClient; both finish the activity with RESULT_OK on success. The register
 * button is disabled on click and enabled again when validation fails or a task completes.
 */
package com.pelnenor.ncheckcloud.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ncheck.client.AdminClient;
import legacy.api.client.core.discovery.ServerDiscovery;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.Device;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.ui.dialog.TrustCertificateDialog;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.NetworkUtil;
import com.pelnenor.ncheckcloud.util.SSLUtil;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class RegisterDeviceActivity extends AppCompatActivity {
    private static final String TAG = RegisterDeviceActivity.class.getSimpleName();
    private EditText txtHostname;
    private Button btnRegister;
    private View viewV5;
    private View viewV4;
    private TextView txtToken;
    private TextView txtV4Password;
    private TextView txtV4Username;
    private TextView txtHint;
    private View viewToken;
    private View viewHostname;
    private RadioButton radioCloud;
    private RadioButton radioLocal;
    private RadioButton radioV4;
    private ImageButton btnSearchService;
    private TextView txtModehint;
    private TextView txtClouddesc;
    /**
     * Request code that ties the barcode scanner launched from btnScan to the branch in
     * onActivityResult that copies the scanned text into the token field.
     */
    private static final int REQUEST_BARCODE_CAPTURE = 13278;

    /**
     * Picks the cloud host from the token: every character except the last seven is read as a
     * region number. For "12345678" the prefix is "1", so the alternate host is returned; for
     * "1234567890" the prefix is 123, which has no case, so the default host is used.
     */
    private String getCloudURL(String token) {
        // Tokens of seven characters or fewer have no region prefix and always get the default
        // host.
        if (token.trim().length() > 7) {
            try {
                int region = Integer.parseInt(token.substring(0, token.length() - 7));
                switch (region) {
                    case 1:
                        return "cloud-cn.example";
                }
            } catch (NumberFormatException e) {
                // A non-numeric prefix is only logged, and control falls through to the default
                // host.
                LoggerUtil.log(TAG, "Invalid token");
            }
        }

        return "cloud.example";
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_BARCODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanner hands back its text in the "BarcodeResult" extra; a missing
                    // extra leaves the token field unchanged.
                    String barCode = data.getStringExtra("BarcodeResult");
                    if (barCode != null) {
                        txtToken.setText(barCode);
                    }
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);
        viewV4 = findViewById(R.id.view_v4);
        viewV5 = findViewById(R.id.view_v5);
        btnRegister = findViewById(R.id.btn_register);
        // The click handler disables the button first so that a second tap cannot start another
        // registration. Every path that returns early leaves the button disabled, and the task it
        // starts enables it again.
        btnRegister.setOnClickListener(view -> {
            btnRegister.setEnabled(false);
                if (radioV4.isChecked()) {
                    String serverurl = txtHostname.getText().toString();
                    if (!serverurl.startsWith("https://") && !serverurl.startsWith("http://")) {
                        serverurl = "https://" + serverurl;
                    }
                    // This single-argument overload only checks the URL while the local option is
                    // checked; the full URL, scheme included, goes to the certificate check.
                    if (validateInput(serverurl)) {
                        validateCertificateAndRegister(serverurl, null);
                        return;
                    }
                } else {
                    String registrationToken = txtToken.getText().toString();
                    String serverurl;
                    if (radioLocal.isChecked()) {
                        serverurl = txtHostname.getText().toString();
                    } else {
                        // In cloud mode the host box is ignored, and the server comes entirely
                        // from the token prefix.
                        serverurl = getCloudURL(registrationToken);
                    }
                    if (!serverurl.startsWith("https://") && !serverurl.startsWith("http://")) {
                        serverurl = "https://" + serverurl;
                    }
                    if (validateInput(registrationToken, serverurl)) {
                        String partChar = "^(http[s]?://www\\.|http[s]?://|www\\.)";
                        serverurl = serverurl.replaceFirst(partChar,""); // remove scheme and www prefix
                        if (radioLocal.isChecked()) {
                            validateCertificateAndRegister(serverurl, registrationToken);
                            return;
                        }
                        // Cloud registration skips the certificate check and passes no public key,
                        // which makes RegisterDeviceAsyncTask clear any key stored earlier.
                        new RegisterDeviceAsyncTask(serverurl, registrationToken, null).execute();
                        return;
                    }
                }
                // Reached only when validation failed, so the user can correct the field marked
                // with an error and try again.
                btnRegister.setEnabled(true);
        });
        btnSearchService = findViewById(R.id.btn_search_server);
        ImageButton btnScan = findViewById(R.id.btn_barcode);
        viewHostname = findViewById(R.id.view_hostname);
        viewToken = findViewById(R.id.view_token);
        txtToken = findViewById(R.id.txt_registration_token);
        txtModehint = findViewById(R.id.txt_mode_hint);
        txtHostname = findViewById(R.id.text_hostname);
        txtClouddesc = findViewById(R.id.txt_cloud_desc);
        radioCloud = findViewById(R.id.radio_cloud);
        radioLocal = findViewById(R.id.radio_local);
        radioV4 = findViewById(R.id.radio_v4);
        txtV4Password = findViewById(R.id.txt_v4_password);
        txtV4Username = findViewById(R.id.txt_v4_username);
        txtHint = findViewById(R.id.txt_hint);

        ((RadioGroup) findViewById(R.id.radioGroupHost)).setOnCheckedChangeListener((group, checkedId) -> {
            updateVersionView();
            updateViewStatus();
        });
        // A stored remote URL that matches neither cloud host (ignoring case) means the device was
        // last set up on premises, so that mode is preselected and the host box is filled in.
        if (!"cloud.example".equalsIgnoreCase(AppSettings.getRemoteURL(this)) && !"cloud-cn.example".equalsIgnoreCase(AppSettings.getRemoteURL(this))) {
            radioLocal.setChecked(true);
            String url = AppSettings.getRemoteURL(this);
            txtHostname.setText(url);
        } else {
            radioCloud.setChecked(true);
        }

        btnSearchService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches the local network for a server in the background and writes "host:port"
                // into the host box.
                new AsyncTask<Void, Void, String[]>() {
                    // Chosen in onPreExecute on the UI thread before doInBackground reads it, so
                    // the radio buttons are never touched from the worker thread.
                    boolean isV5 = true;

                    @Override
                    protected String[] doInBackground(Void... voids) {
                        if(isV5)
                        return NetworkUtil.sendAndReceiveDatagram();
                        else
                            return ServerDiscovery.searchFallback();
                    }

                    @Override
                    protected void onPostExecute(String[] hostAndPort) {
                        super.onPostExecute(hostAndPort);
                        if (hostAndPort != null) {
                            // Discovery returns the host at index 0 and the port at index 1; a
                            // null result means nothing was found.
                            txtHostname.setText(hostAndPort[0] + ":" + hostAndPort[1]);
                        } else {
                            Toast.makeText(RegisterDeviceActivity.this, R.string.server_discovery_fail, Toast.LENGTH_LONG).show();
                        }
                        // Stops the blinking started in onPreExecute and enables the button again,
                        // on both success and failure.
                        btnSearchService.clearAnimation();
                        btnSearchService.setEnabled(true);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Fades the button between fully transparent and fully opaque, reversing
                        // forever until clearAnimation, so that it blinks while the search runs.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(50); //You can manage the time of the blink with this parameter
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        btnSearchService.startAnimation(anim);
                        btnSearchService.setEnabled(false);
                        if(radioV4.isChecked()){
                         isV5 = false;
                        }
                    }
                }.execute();
            }
        });

        btnScan.setOnClickListener(view -> {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            startActivityForResult(intent, REQUEST_BARCODE_CAPTURE);
        });
    }

    /**
     * Shows the token-based panel for the cloud and local modes and the V4 panel otherwise, hiding
     * the other panel so only one is visible.
     */
    private void updateVersionView() {
        View view;
        if (radioCloud.isChecked() || radioLocal.isChecked()) {
            view = viewV5;
            viewV4.setVisibility(View.GONE);
        } else {
            view = viewV4;
            viewV5.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Sets which inputs and hints each mode shows: cloud shows only the token, local shows host
     * and token, V4 shows only the host. With no selection, the token, host and hint views are
     * hidden; the cloud description is hidden in every case.
     */
    private void updateViewStatus() {
        radioCloud.setVisibility(View.VISIBLE);
        radioLocal.setVisibility(View.VISIBLE);
        txtClouddesc.setVisibility(View.GONE);
        if (radioCloud.isChecked()) {
            viewHostname.setVisibility(View.GONE);
            viewToken.setVisibility(View.VISIBLE);
            txtHint.setVisibility(View.VISIBLE);
            txtHint.setText(R.string.no_token_hint_cloud);
            // LinkMovementMethod makes the links in the cloud hint text clickable.
            txtHint.setMovementMethod(LinkMovementMethod.getInstance());
            txtModehint.setVisibility(View.VISIBLE);
            txtModehint.setText(R.string.register_cloud_mode_hint);
        } else if (radioLocal.isChecked()) {
            viewHostname.setVisibility(View.VISIBLE);
            viewToken.setVisibility(View.VISIBLE);
            txtHint.setVisibility(View.VISIBLE);
            txtHint.setText(R.string.no_token_hint_onpremis);
            txtModehint.setVisibility(View.VISIBLE);
            txtModehint.setText(R.string.register_on_premises_mode_hint);
        } else if (radioV4.isChecked()) {
            viewHostname.setVisibility(View.VISIBLE);
            viewToken.setVisibility(View.GONE);
            txtHint.setVisibility(View.GONE);
            txtModehint.setVisibility(View.GONE);
        } else {
            txtHint.setVisibility(View.GONE);
            viewToken.setVisibility(View.GONE);
            viewHostname.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the server certificate before registering on premises or in V4 mode. A self-signed
     * certificate leads to a trust prompt for token registration, while a certificate that is not
     * self-signed registers without pinning a key.
     */
    private void validateCertificateAndRegister(final String url, final String token) {
        new AsyncTask<Void, Void, Boolean>() {
            // Filled on the worker thread and read in onPostExecute and in the dialog callbacks;
            // it stays null if the certificate could not be fetched or parsed.
            X509Certificate currentCertificate = null;
            private ProgressDialog dialog;
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean isSelfsigned = NetworkUtil.checkSelfSignedCertificate(url);
                if (isSelfsigned) {
                    byte[] cer;
                    try {
                        cer = NetworkUtil.getCertificate(url);
                        if (cer != null) {
                            Pair<SSLContext, X509TrustManager> result = SSLUtil.getSslContextForCertificateFile(cer);
                            // The first accepted issuer of a trust manager built from the fetched
                            // certificate is taken as the server certificate.
                            if (result.second.getAcceptedIssuers().length > 0)
                                currentCertificate = result.second.getAcceptedIssuers()[0];

                        }
                    } catch (Exception e) {
                        // A failure here is only logged; onPostExecute still sees the certificate
                        // as self-signed and then reports it cannot connect, because
                        // currentCertificate stays null.
                        LoggerUtil.log(TAG, "Exception on retriving certificate ", e);
                    }
                }
                return isSelfsigned;
            }

            @Override
            protected void onPostExecute(Boolean isSelfsigned) {
                super.onPostExecute(isSelfsigned);
                dialog.dismiss();
                // The button is enabled once the check finishes, even though a registration task
                // may start next.
                btnRegister.setEnabled(true);
                if (!isSelfsigned) {
                    if (radioV4.isChecked()) {
                        // A certificate that is not self-signed needs no trust decision; the token
                        // path passes a null key.
                        new RegisterDeviceV4AsyncTask(url, txtV4Username.getText().toString(), txtV4Password.getText().toString()).execute();
                    } else {
                        new RegisterDeviceAsyncTask(url, token, null).execute();
                    }
                    return;
                }

                if(radioV4.isChecked()) {
                    // V4 registration goes ahead even with a self-signed certificate and without
                    // asking the user or pinning a key.
                    new RegisterDeviceV4AsyncTask(url, txtV4Username.getText().toString(), txtV4Password.getText().toString()).execute();
                    return;
                }
                // Without the server's certificate there is nothing to trust
                if (currentCertificate == null) {
                    Toast.makeText(RegisterDeviceActivity.this, R.string.cannot_connect, Toast.LENGTH_LONG).show();
                    return;
                }
                PublicKey key = AppSettings.getPublicKey(RegisterDeviceActivity.this);
                TrustCertificateDialog dlg;
                if (key != null) {
                    // The pinned key is compared by encoded bytes. When it matches, registration
                    // continues silently with the pinned key; when it differs, the user is asked
                    // again.
                    if (!Arrays.equals(currentCertificate.getPublicKey().getEncoded(), key.getEncoded())) {
                        String details = SSLUtil.getCertificateDetails(currentCertificate, RegisterDeviceActivity.this);
                        dlg = new TrustCertificateDialog(RegisterDeviceActivity.this, null,
                                details, false, false);
                        dlg.setPositiveButtonCallBack(() -> {
                            // The new key is pinned only when the user accepts, and before the
                            // registration that uses it starts.
                            AppSettings.setPublicKey(RegisterDeviceActivity.this, currentCertificate.getPublicKey());
                            new RegisterDeviceAsyncTask(url, token, currentCertificate.getPublicKey()).execute();
                        });
                    } else {
                        // Returns here because no dialog was built, so dlg.show below must not be
                        // reached.
                        new RegisterDeviceAsyncTask(url, token, key).execute();
                        return;
                    }
                } else {
                    // No key is pinned yet, so the first self-signed server always asks the user.
                    String details = SSLUtil.getCertificateDetails(currentCertificate, RegisterDeviceActivity.this);
                    dlg = new TrustCertificateDialog(RegisterDeviceActivity.this, null,
                            details, false, false);
                    dlg.setPositiveButtonCallBack(() -> {
                        AppSettings.setPublicKey(RegisterDeviceActivity.this, currentCertificate.getPublicKey());
                        new RegisterDeviceAsyncTask(url, token, currentCertificate.getPublicKey()).execute();
                    });
                }
                dlg.show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(RegisterDeviceActivity.this);
                dialog.setCancelable(false);
                dialog.show();
                dialog.setMessage("Obtaining the certificate...");
            }
        }.execute();
    }

    /**
     * Used for the cloud and local modes. An empty token fails first; the URL is only checked in
     * local mode, and cloud URLs pass without checks.
     */
    private boolean validateInput(String registrationToken, String url) {
        if (registrationToken.length() == 0) {
            txtToken.setError(getString(R.string.invalid_token));
            return false;
        } else if (radioLocal.isChecked()) {
            if (!URLUtil.isValidUrl(url) || !String.valueOf(Uri.parse(url).getHost()).matches("[A-Za-z0-9.-]+")) {
                txtHostname.setError(getString(R.string.invalid_url));
                return false;
            } else if (!URLUtil.isHttpsUrl(url)) {
                txtHostname.setError(getString(R.string.invalid_https_url));
                return false;
            }
        }
        return true;
    }

    /**
     * Used for V4 mode. It applies the URL and HTTPS checks only while the local option is
     * checked; otherwise it accepts any URL.
     */
    private boolean validateInput(String url) {
         if (radioLocal.isChecked()) {
            if (!URLUtil.isValidUrl(url)) {
                txtHostname.setError(getString(R.string.invalid_url));
                return false;
            } else if (!URLUtil.isHttpsUrl(url)) {
                txtHostname.setError(getString(R.string.invalid_https_url));
                return false;
            }
        }
        return true;
    }
    /**
     * Returns false for an empty token and marks the token field with an error.
     */
    private boolean validateToken(String registrationToken) {
        if (registrationToken.length() == 0) {
            txtToken.setError(getString(R.string.invalid_token));
            return false;
        }
        return true;
    }

    /**
     * Registers with a token on a worker thread and, on success, saves the device and connection
     * settings and starts DataService. The progress codes below only change the text of the
     * progress dialog.
     */
    private class RegisterDeviceAsyncTask extends AsyncTask<Void, Integer, NCheckResponseStatus> {
        private static final int START_REGISTER = 0;
        private static final int INITIALIZE_DATA_SERVICE = 1;
        private ProgressDialog dialog;
        private Device device;
        private String token;
        private PublicKey publicKey;
        private String url;
        /**
         * Captured when the task is constructed, on the UI thread.
         */
        boolean isCloud = radioCloud.isChecked();

        RegisterDeviceAsyncTask(String url, String token, PublicKey publicKey) {
            this.url = url;
            this.token = token;
            this.publicKey = publicKey;
        }

        @Override
        protected NCheckResponseStatus doInBackground(Void... voids) {
            publishProgress(START_REGISTER);
            // publicKey is null for cloud registrations and for servers whose certificate is not
            // self-signed; otherwise it is the pinned key.
            NCheckResponse<DeviceView> response = DataService.registerByTokenView(url, device, token, publicKey);
            if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // A success status without device data is turned into DEVICE_NOT_REGISTERED, so
                // nothing is saved.
                if (response.getReturnValue() == null || response.getReturnValue().getDevice() == null) {
                    return NCheckResponseStatus.DEVICE_NOT_REGISTERED;
                }
                publishProgress(INITIALIZE_DATA_SERVICE);
                DeviceView deviceInfo = response.getReturnValue();
                DeviceSettings.registerDevice(deviceInfo);
                // The connection parameters must be saved before DataService.initialize reads them
                // back on the next line.
                AppSettings.updateConnectionParameters(RegisterDeviceActivity.this, url, deviceInfo);
                // Registering without a pinned key clears any key stored for an earlier server, so
                // a later self-signed server will ask for trust again.
                if (publicKey == null) {
                    AppSettings.setPublicKey(RegisterDeviceActivity.this, null);
                }
                DataService.initialize(RegisterDeviceActivity.this, AppSettings.getConnectionParameters(RegisterDeviceActivity.this));

            }

            return response.getStatusCode();
        }

        @Override
        protected void onPostExecute(NCheckResponseStatus statusCode) {
            super.onPostExecute(statusCode);
            btnRegister.setEnabled(true);
            if (statusCode == NCheckResponseStatus.SUCCESS) {
                Toast.makeText(RegisterDeviceActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
                // The token path sets registration mode to false, while the V4 path sets it to
                // true.
                SettingsUtil.setRegistrationMode(RegisterDeviceActivity.this, false);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                LoggerUtil.log(TAG, statusCode.toString());
                Toast toast;
                switch (statusCode) {
                    // A timeout means the server could not be reached, so no field is marked.
                    case SOCKET_TIMEOUT: {
                        Toast.makeText(RegisterDeviceActivity.this, R.string.cannot_connect,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    case INVALID_TOKEN:
                    // Invalid and rejected tokens share one message and also mark the token field.
                    case AUTHENTICATION_FAILED:
                        toast = Toast.makeText(RegisterDeviceActivity.this, R.string.invalid_token,
                                Toast.LENGTH_LONG);
                        toast.show();
                        txtToken.setError(getResources().getString(R.string.invalid_token));
                        break;
                    case TOKEN_EXPIRED:
                        toast = Toast.makeText(RegisterDeviceActivity.this, R.string.token_expired,
                                Toast.LENGTH_LONG);
                        toast.show();
                        txtToken.setError(getResources().getString(R.string.token_expired));
                        break;
                    // The toast says the token is not compatible, but the field shows the generic
                    // invalid-token error.
                    case REGISTRATION_NOT_ALLOWED:
                        toast = Toast.makeText(RegisterDeviceActivity.this, R.string.token_not_compatible,
                                Toast.LENGTH_LONG);
                        toast.show();
                        txtToken.setError(getResources().getString(R.string.invalid_token));
                        break;
                    default: {
                        Toast.makeText(RegisterDeviceActivity.this, R.string.device_registration_failed,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
            // The dialog is dismissed after every outcome, including the success path that has
            // already called finish.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(RegisterDeviceActivity.this);
            dialog.setCancelable(false);
            dialog.show();
            // The device description is read on the UI thread before doInBackground sends it.
            device = DeviceSettings.getDevice(true);
            LoggerUtil.log(TAG, "Cloud checked: " + radioCloud.isChecked());
            LoggerUtil.log(TAG, "URL: " + url);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case START_REGISTER:
                    LoggerUtil.log(TAG, "Starting to register");
                    dialog.setMessage("Registering the device...");
                    break;
                case INITIALIZE_DATA_SERVICE:
                    LoggerUtil.log(TAG, "Initializing dataservice");
                    dialog.setMessage("Initializing the data service...");
                    break;
            }
        }
    }

    /**
     * Registers the device with a V4 server through AdminClient using a username and password. The
     * result and any error code are handed from the worker thread to onPostExecute through the
     * task's fields.
     */
    private class RegisterDeviceV4AsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String url, username, password;
        private ProgressDialog dialog;
        /**
         * Stays OK unless AdminClient throws; it is read only when doInBackground returned false.
         */
        AdminClient.ResultCode errCode = AdminClient.ResultCode.OK;
        String errMessage = null;

        public RegisterDeviceV4AsyncTask(String serverUrl, String username, String password) {
            this.url = serverUrl;
            this.username = username;
            this.password = password;
        }
        /**
         * Field initializers run before the constructor body, so the Android ID is read when the
         * task is created. The string concatenation turns a null ID into text.
         */
        String deviceCode = "" + Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        /**
         * A connection failure gets its own message; returning true tells the caller that the
         * error has already been shown.
         */
        private boolean handleConnectionError(AdminClient.ResultCode errCode) {
            if (errCode == AdminClient.ResultCode.CONNECTION_FAILED) {
                Toast.makeText(RegisterDeviceActivity.this, R.string.msg_server_connectivity_failed, Toast.LENGTH_LONG).show();
                return true;
            }
            return false;
        }
        /**
         * Takes the MD5 digest of the ASCII bytes and returns it after a US-ASCII string round
         * trip, one byte per digest byte. It returns null if MD5 is unavailable.
         */
        public byte[] convertToHashByteAscii(String materialData) {
            byte hash[];
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                hash = digest.digest(materialData.getBytes(StandardCharsets.US_ASCII));
                return new String(hash, StandardCharsets.US_ASCII).getBytes(StandardCharsets.US_ASCII);
            } catch (NoSuchAlgorithmException e) {
               e.toString();
            }
            return null;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            // An empty password is sent as an empty hash; otherwise the digest is Base64-encoded
            // with the default flags.
            String hashStr = (!password.isEmpty()) ? Base64.encodeToString(convertToHashByteAscii(password), Base64.DEFAULT) : "";
            boolean result = false;
            try {
                AdminClient client = new AdminClient(RegisterDeviceActivity.this, url, deviceCode , username, password);
                // The personal ID is the username followed by the literal "PERSONAL_ID", so user
                // "ann" sends "annPERSONAL_ID".
                client.registerDevice(null, username, hashStr, null, username + "PERSONAL_ID");
                return true;
            } catch (AdminClient.AdminException e) {
                // Only AdminException is caught here, and its code and message are kept for the
                // error toast.
                errCode = e.getErrorCode();
                errMessage = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            btnRegister.setEnabled(true);
            if (result) {
                Toast.makeText(RegisterDeviceActivity.this, R.string.register_success,
                        Toast.LENGTH_LONG).show();
                // A successful V4 registration sets registration mode to true.
                SettingsUtil.setRegistrationMode(RegisterDeviceActivity.this, true);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                LoggerUtil.log(TAG, "makeDeviceRegistration Error code: " + errCode);
                if (!handleConnectionError(errCode)) {
                    Toast toast;
                    switch (errCode) {
                        case AUTHORIZATION_FAILED:
                        case USER_NOT_FOUND:
                            toast = Toast.makeText(RegisterDeviceActivity.this, R.string.msg_device_registration_error, Toast.LENGTH_LONG);
                            break;
                        case USER_BLOCKED:
                            toast = Toast.makeText(RegisterDeviceActivity.this, R.string.msg_operation_is_restricted, Toast.LENGTH_LONG);
                            break;
                        case PASSWORD_LOGIN_DISABLED:
                            toast = Toast.makeText(RegisterDeviceActivity.this, R.string.password_login_disabled, Toast.LENGTH_LONG);
                            break;
                        case INVALID_DATA:
                            toast = Toast.makeText(RegisterDeviceActivity.this, R.string.msg_server_did_not_accept_enrolled_data, Toast.LENGTH_LONG);
                            break;
                        case UNKNOWN:
                            toast = Toast.makeText(RegisterDeviceActivity.this, R.string.msg_unknown_error, Toast.LENGTH_LONG);
                            break;
                        default:
                            // Codes without their own message show the server's exception text.
                            toast = Toast.makeText(RegisterDeviceActivity.this, errMessage, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(RegisterDeviceActivity.this);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setMessage("Registering the device...");
        }
    }
}
