/*
 * Builds and shows a non-cancelable dialog asking the user whether to trust a self-signed server
 * certificate. The constructor flags pick the text: certificate validation mode adds the error
 * message, and allowReRegister reveals a button that opens RegisterDeviceActivity. Cancel and
 * trust run the optional negative and positive callbacks and then close the dialog. The callbacks
 * are read at click time, so the setters may be called before or after show.
 */
package com.pelnenor.ncheckcloud.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.RegisterDeviceActivity;

public class TrustCertificateDialog {
    private Context context;
    private NegativeCallback negativeButtonCallback;
    private PositiveCallback positiveButtonCallBack;
    private String errorMessage;
    private String certificateDetails;
    private boolean isCertificateValidation;
    private boolean allowReRegister;

    public TrustCertificateDialog(Context context, String errorMessage, String certificateDetails, boolean isCertificateValidation, boolean allowReRegister) {
        this.context = context;
        this.isCertificateValidation = isCertificateValidation;
        this.allowReRegister = allowReRegister;
        this.errorMessage = errorMessage;
        this.certificateDetails = certificateDetails;
    }

    public void setNegativeButtonCallback(NegativeCallback negativeButtonCallback) {
        this.negativeButtonCallback = negativeButtonCallback;
    }

    public void setPositiveButtonCallBack(PositiveCallback positiveButtonCallBack) {
        this.positiveButtonCallBack = positiveButtonCallBack;
    }

    /**
     * Inflates a new layout and creates a new AlertDialog on each call, so calling it twice shows
     * two dialogs.
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog;
        // Back presses and outside touches do not close the dialog, so one of the three buttons
        // has to.
        builder.setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_accept_certificate, null);
        TextView txtTitle = dialogLayout.findViewById(R.id.txt_title);
        TextView txtMessage = dialogLayout.findViewById(R.id.txt_message);
        TextView txtErrorMessage = dialogLayout.findViewById(R.id.txt_errorMessage);
        TextView txtDetails = dialogLayout.findViewById(R.id.txt_details);
        Button btnShowDetails = dialogLayout.findViewById(R.id.txt_show_details);
        Button btnCollapseDetails = dialogLayout.findViewById(R.id.txt_collapse_details);
        Button btnCancel = dialogLayout.findViewById(R.id.btn_cancel);
        Button btnTrust = dialogLayout.findViewById(R.id.btn_trust);
        Button btnReRegister = dialogLayout.findViewById(R.id.btn_reRegister);

        String title, message;

        if (isCertificateValidation) {
            title = context.getString(R.string.self_signed_certificate_validation_failed_title);
            message = context.getString(R.string.self_signed_certificate_validation_failed_desc);
            txtErrorMessage.setVisibility(View.VISIBLE);
            // Shows the localized error label, a colon and the message passed to the constructor.
            txtErrorMessage.setText(context.getString(R.string.error) + ": " + errorMessage);
        } else {
            title = context.getString(R.string.self_signed_certificate_title);
            message = context.getString(R.string.self_signed_certificate_desc);
            txtErrorMessage.setVisibility(View.GONE);
        }

        // The re-register button is made visible only here. Otherwise its visibility comes from
        // the layout.
        if (allowReRegister) {
            btnReRegister.setVisibility(View.VISIBLE);
        }

        txtTitle.setText(title);
        txtMessage.setText(message);
        txtDetails.setText(certificateDetails);

        // Show and collapse swap places with each other and toggle the certificate details text.
        btnShowDetails.setOnClickListener(view -> {
            btnCollapseDetails.setVisibility(View.VISIBLE);
            btnShowDetails.setVisibility(View.GONE);
            txtDetails.setVisibility(View.VISIBLE);
        });

        btnCollapseDetails.setOnClickListener(view -> {
            btnShowDetails.setVisibility(View.VISIBLE);
            btnCollapseDetails.setVisibility(View.GONE);
            txtDetails.setVisibility(View.GONE);
        });

        builder.setView(dialogLayout);
        // The dialog is created before the button listeners are set because each of them dismisses
        // it.
        dialog = builder.create();

        // Runs the callback, if one is set, before dismissing.
        btnCancel.setOnClickListener(view -> {
            if (negativeButtonCallback != null) {
                negativeButtonCallback.negativeButtonCallback();
            }
            dialog.dismiss();
        });

        btnTrust.setOnClickListener(view -> {
            if (positiveButtonCallBack != null) {
                positiveButtonCallBack.positiveButtonCallBack();
            }
            dialog.dismiss();
        });

        // Opens registration and closes the dialog without calling either callback.
        btnReRegister.setOnClickListener(view -> {
            Intent reRegisterIntent = new Intent(context, RegisterDeviceActivity.class);
            context.startActivity(reRegisterIntent);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Called when the user presses cancel.
     */
    public interface NegativeCallback {
        void negativeButtonCallback();
    }

    /**
     * Called when the user chooses to trust the certificate.
     */
    public interface PositiveCallback {
        void positiveButtonCallBack();
    }

}
