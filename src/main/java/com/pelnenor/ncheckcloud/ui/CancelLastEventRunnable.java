/*
 * Applies the result of a request to cancel the last attendance event, then tells the user how it
 * went. The Runnable holds the ProcessEvent, the server response and the event log being
 * cancelled. On success it writes TempEventStore.lastEventlog into DeviceSettings, refreshes the
 * person status and notifications, and clears the pending event report. A toast follows whatever
 * the outcome.
 */
package com.pelnenor.ncheckcloud.ui;

import android.widget.Toast;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventType;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.util.DeviceSettings;

class CancelLastEventRunnable implements Runnable {
    final MainActivity.ProcessEvent processEvent;
    final NCheckResponse result;
    final Eventlog cancellingEventlog;

    CancelLastEventRunnable(final MainActivity.ProcessEvent processEvent, final NCheckResponse result, final Eventlog cancellingEventlog) {
        this.processEvent = processEvent;
        this.result = result;
        this.cancellingEventlog = cancellingEventlog;
    }

    @Override
    public void run() {
        if (result.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            // The event that now counts as last comes from TempEventStore, not from the response.
            // It may be null, and it is written to DeviceSettings even then.
            Eventlog lastEventlog = TempEventStore.lastEventlog;
            DeviceSettings.setLastEventlog(lastEventlog);

            if (lastEventlog != null && DeviceSettings.isPersonalRegistration()) {
                processEvent.mainActivity.updatePersonStatus(lastEventlog.getEventType());
            }

            // Cancelling anything other than a check-in re-sends the notification for the
            // remaining last event. Cancelling a check-in instead calls cancelNotifications.
            if (cancellingEventlog.getEventType() != EventType.CHECKIN) {
                if (lastEventlog != null) {
                    processEvent.sendNotification(lastEventlog);
                }
            } else {
                processEvent.cancelNotifications(processEvent.mainActivity);
            }

            // The report is cleared only on success, so a failed cancel leaves it in place.
            TempEventStore.eventReport = null;
        }

        // A toast for success, for an event already cancelled, and for any other failure.
        Toast.makeText(processEvent.mainActivity, result.getStatusCode() == NCheckResponseStatus.SUCCESS ? R.string.attendance_cancelled
                : result.getStatusCode() == NCheckResponseStatus.NO_TASK_TO_ABORT ? R.string.attendance_already_cancelled
                : R.string.attendance_cancel_falied, Toast.LENGTH_LONG).show();
    }
}
