/*
 * Shows a dialog about a server certificate, built from an exception's message and the details of
 * the first element of the certificate array. Accepting stores that certificate's public key in
 * AppSettings, schedules MainActivity's ping task and reinitializes DataService on a new thread.
 * Declining finishes MainActivity.
 */
package com.pelnenor.ncheckcloud.ui;

import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.ui.dialog.TrustCertificateDialog;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.SSLUtil;

import java.security.cert.X509Certificate;

class TrustCertificateRunnable implements Runnable {
    final MainActivity mainActivity;
    final Exception exception;
    final X509Certificate[] certificate;

    TrustCertificateRunnable(final MainActivity mainActivity, final Exception exception, final X509Certificate[] certificate) {
        this.mainActivity = mainActivity;
        this.exception = exception;
        this.certificate = certificate;
    }

    @Override
    public void run() {
        TrustCertificateDialog dialog = new TrustCertificateDialog(mainActivity, exception.getMessage(), SSLUtil.getCertificateDetails(certificate[0], mainActivity), true, true);
        dialog.setPositiveButtonCallBack(() -> {
            // Without a certificate no key is stored, but the ping task and reinitialization still
            // go ahead.
            if (certificate[0] != null) {
                AppSettings.setPublicKey(mainActivity, certificate[0].getPublicKey());
            }
            mainActivity.schedulePingTask();

            // Initialization runs on its own thread, so the button callback returns without
            // waiting for it.
            new Thread(() -> {
                DataService.initialize(mainActivity, AppSettings.getConnectionParameters(mainActivity));
            }).start();
        });
        dialog.setNegativeButtonCallback(mainActivity::finish);
        dialog.show();
    }
}
