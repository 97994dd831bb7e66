/*
 * Settings dialog for entering a fixed location as latitude, longitude and address.
 * onBindDialogView wires the fields to the inflated layout and fills them from the stored
 * predefined location. When the user confirms, onDialogClosed validates the input and stores a new
 * location through SettingsUtil, marked LocationSource.PREDEFINED. The clear button removes the
 * stored location at once, without waiting for the dialog to close.
 */
package com.pelnenor.ncheckcloud.ui.dialog;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;
import com.pelnenor.ncheckcloud.util.NCheckLocation;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

public class PredefinedLocationDialogPreference extends DialogPreference {
    private Context context;
    private TextInputEditText txtLatitude;
    private TextInputEditText txtLongitude;
    private TextInputEditText txtAddress;

    public PredefinedLocationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.dialog_predefined_location);
    }

    /**
     * Checks latitude, then longitude, and stops at the first problem, setting an error only on
     * that field. Bounds are inclusive, so 90 and -180 pass. 90.5 gives a range error, and empty
     * or non-numeric text such as "abc" gives an invalid-value error. The address is not checked.
     */
    private boolean validate() {
        try {
            float lat = Float.parseFloat(txtLatitude.getText().toString());

            if (lat < -90 || lat > 90) {
                txtLatitude.setError(context.getString(R.string.invalid_range));
                return false;
            }
        } catch (NumberFormatException e) {
            txtLatitude.setError(context.getString(R.string.invalid_value));
            return false;
        }
        try {
            float lng = Float.parseFloat(txtLongitude.getText().toString());

            if (lng < -180 || lng > 180) {
                txtLongitude.setError(context.getString(R.string.invalid_range));
                return false;
            }
        } catch (NumberFormatException e) {
            txtLongitude.setError(context.getString(R.string.invalid_value));
            return false;
        }

        return true;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Fields are looked up on every bind. validate and onDialogClosed use these references, so
        // they depend on this having run.
        txtLatitude = view.findViewById(R.id.txt_latitude);
        txtLongitude = view.findViewById(R.id.txt_longitude);
        txtAddress = view.findViewById(R.id.txt_address);
        Button btnClear = view.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(v -> {
            SettingsUtil.setPredefinedLocation(context, null);
            txtLatitude.setText("");
            txtLongitude.setText("");
            txtAddress.setText("");
            Toast.makeText(context, R.string.predefined_location_clear, Toast.LENGTH_LONG).show();
        });
        //init the fields from the saved predefined location, if there is one
        NCheckLocation location = SettingsUtil.getPredefinedLocation(context);
        // With nothing stored, the fields keep the layout's initial text.
        if (location != null) {
            txtLatitude.setText(String.valueOf(location.getLatitude()));
            txtLongitude.setText(String.valueOf(location.getLongitude()));
            txtAddress.setText(String.valueOf(location.getAddress()));
        }
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Nothing is saved on cancel or when validate fails. The fields are parsed again here
        // because validate returns only a flag.
        if (positiveResult && validate()) {
            NCheckLocation location = new NCheckLocation(Float.parseFloat(txtLatitude.getText().toString()), Float.parseFloat(txtLongitude.getText().toString()), 0, txtAddress.getText().toString(), LocationSource.PREDEFINED);
            SettingsUtil.setPredefinedLocation(context, location);
            Toast.makeText(context, R.string.predefined_location_saved, Toast.LENGTH_LONG).show();
        }
    }
}
