/*
 * Builds one of two dialog contents, chosen in onCreateView by whether PeopleStorage holds an
 * enrolled-face path. The enrolment view runs the Runnable from setEnrollListener when the user
 * confirms. The result view reads TempEventStore.eventReport, reuses EventLogListAdapter.showEvent
 * for the event line, and notifies every added SelfEnrollListener when its cancel-event button is
 * clicked. onDismiss clears the face path only after an enrolment view was shown.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.CacheStorage;
import com.pelnenor.ncheckcloud.logic.PeopleStorage;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventReport;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourSummary;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.ui.adapter.EventLogListAdapter;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The attendance result dialog (TempEventStore.eventReport), or, while a downloaded face is stored
 * in PeopleStorage, the self-enrolment view of that face.
 */
public class SelfEnrollFragment extends DialogFragment {

    private static final String TAG = "SelfEnrollFragment";

    /**
     * Each listener is called on the cancel-event click in the order it was added; a listener
     * added twice is called twice.
     */
    private final List<SelfEnrollListener> listeners = new ArrayList<>();
    private Runnable enrollListener;
    /**
     * Remembers which view was built, so onDismiss clears the face path only after the enrolment
     * view.
     */
    private boolean enrollView;

    public void addListener(SelfEnrollListener listener) {
        listeners.add(listener);
    }

    // Run when the self-enrolment view's confirm button is clicked
    public void setEnrollListener(Runnable enrollListener) {
        this.enrollListener = enrollListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String facePath = PeopleStorage.getEnrolledFacePath();
        // Any non-null path selects the enrolment view, even if decoding the file later gives no
        // image.
        enrollView = facePath != null;
        return enrollView ? createEnrollView(inflater, container, facePath) : createResultView(inflater, container);
    }

    // The downloaded face with the confirm and cancel buttons
    private View createEnrollView(LayoutInflater inflater, ViewGroup container, String facePath) {
        View view = inflater.inflate(R.layout.fragment_self_enroll, container, false);
        ((ImageView) view.findViewById(R.id.img_face)).setImageBitmap(BitmapFactory.decodeFile(facePath));
        view.findViewById(R.id.btn_enroll).setOnClickListener(v -> {
            LoggerUtil.log(TAG, "Self enrolment confirmed");
            // With no listener set, confirming only logs and closes the dialog.
            if (enrollListener != null) {
                enrollListener.run();
            }
            dismiss();
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    // The person, the event and the work-hour summary of the latest event
    private View createResultView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_event_result, container, false);
        // The report is read without a fallback, so TempEventStore.eventReport must be set before
        // the result dialog creates its view.
        EventReport report = TempEventStore.eventReport;
        Person person = report.getEventLog().getPerson();
        ((TextView) view.findViewById(R.id.txt_name)).setText(getString(R.string.full_name_string,
                person.getFirstName(), person.getLastName()));
        // The reply's thumbnail, else the cached one; the layout holds the default picture
        byte[] thumbnail = person.getThumbnail() != null ? person.getThumbnail() : CacheStorage.getImage(person.getSystemId());
        if (thumbnail != null) {
            ((ImageView) view.findViewById(R.id.img_face)).setImageBitmap(BitmapUtil.toBitmap(thumbnail));
        }
        // showEvent fills the event icon, label and local time, so this layout must contain the
        // item_event_log view ids.
        EventLogListAdapter.showEvent(view, report.getEventLog());
        TextView txtWorkHours = view.findViewById(R.id.txt_work_hours);
        WorkHourSummary summary = report.getSummary();
        // Without a summary, the work-hour line is hidden rather than left empty.
        if (summary != null) {
            txtWorkHours.setText(getString(R.string.work_hour_summary, toHours(summary.getDaySeconds()),
                    toHours(summary.getWeekSeconds()), toHours(summary.getMonthSeconds())));
        } else {
            txtWorkHours.setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_cancel_event).setOnClickListener(v -> {
            // The cancel-event button only notifies the listeners and does not dismiss the dialog
            // itself.
            for (SelfEnrollListener listener : listeners) {
                listener.onDismissClicked();
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        return view;
    }

    // For example 30600 s gives "8:30"
    private static String toHours(long seconds) {
        // 30600 / 3600 gives 8 hours, and 30600 / 60 = 510, 510 % 60 = 30 minutes. Hours are not
        // capped at 24, so 600000 s prints 166:40.
        return String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The downloaded face is offered once; the next showing is a result dialog again
        if (enrollView) {
            PeopleStorage.setEnrolledFacePath(null);
        }
    }

    public interface SelfEnrollListener {
        void onDismissClicked();
    }
}
