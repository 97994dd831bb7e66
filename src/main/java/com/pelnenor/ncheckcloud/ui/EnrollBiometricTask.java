/*
 * Enrolls a biometric record from an unidentified event in the background and reports the result
 * on the UI thread. doInBackground passes the stored event id to DataService. onPostExecute reads
 * the AuthenticationError carried by a successful response and shows a toast for it. The
 * activity's snackbar is dismissed only when the result is OK.
 */
package com.pelnenor.ncheckcloud.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.AuthenticationError;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;

class EnrollBiometricTask extends AsyncTask<Void, Void, NCheckResponse<AuthenticationError>> {
    final MainActivity mainActivity;
    final long unidentifiedEventId;

    EnrollBiometricTask(MainActivity activity, long unidentifiedEventId) {
        this.mainActivity = activity;
        this.unidentifiedEventId = unidentifiedEventId;
    }

    @Override
    protected NCheckResponse<AuthenticationError> doInBackground(Void... params) {
        return DataService.enrollBiometricFromUnidentified(unidentifiedEventId);
    }

    @Override
    protected void onPostExecute(NCheckResponse<AuthenticationError> response) {
        super.onPostExecute(response);
        // There are two layers of outcome: the status says whether the call worked, and the return
        // value says whether enrollment did. A null response or any non-success status gets the
        // generic failure toast.
        if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            AuthenticationError result = response.getReturnValue();
            switch (result) {
                case OK:
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.enroll_success), Toast.LENGTH_SHORT).show();
                    // The snackbar stays visible in every other case.
                    mainActivity.snackBar.dismiss();
                    break;

                case EXTRACTION_ERROR:
                    Toast.makeText(mainActivity, R.string.extraction_failed, Toast.LENGTH_SHORT).show();
                    break;

                case DUPLICATE_FOUND:
                    Toast.makeText(mainActivity, R.string.duplicate_record, Toast.LENGTH_SHORT).show();
                    break;

                // Any other AuthenticationError value shows nothing.
                default:
            }
        } else {
            Toast.makeText(mainActivity, R.string.failed_to_enroll, Toast.LENGTH_SHORT).show();
        }
    }
}
