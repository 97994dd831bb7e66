/*
 * Shows the device's registered person and their attendance events for one chosen day, loaded in
 * pages. onCreate wires the views, a date picker and an endless scroll listener. onStart and each
 * date pick run InitializeEventLogs, which loads the person, their thumbnail and the first 50
 * events into the static EventLogStore.eventLogs, then attaches a new adapter over that list.
 * Scrolling further appends later pages to the same list. Every query covers midnight to the next
 * midnight of mCalendar, which all three paths share. Events are fetched only in personal
 * registration mode; otherwise the first load fails and the activity closes.
 */
package com.pelnenor.ncheckcloud.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.PageData;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.store.EventLogStore;
import com.pelnenor.ncheckcloud.ui.adapter.EventLogListAdapter;
import com.pelnenor.ncheckcloud.ui.util.EndlessRecyclerViewScrollListener;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

public class EventActivity extends AbstractNCheckActivity {
    private static final String LOG_TAG = EventActivity.class.getSimpleName();

    /**
     * Intent extra key for the person id, which onCreate reads into personId with -1 when the
     * extra is absent.
     */
    public static final String PERSON_ID = "PERSON_ID";

    private CircleImageView imageView;
    /**
     * Start of the selected day, shared by the date picker, the first-page load and paging; it
     * defaults to today.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private TextView txtName;
    private TextView txtEmail;
    private ProgressBar loadingDetails;
    private RecyclerView recyclerView;
    private TextView txtCalendar;
    private TextView txtNoEventData;
    private long personId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is static, so clearing it keeps events from an earlier visit from showing
        // before the first load finishes.
        EventLogStore.eventLogs.clear();
        setContentView(R.layout.activity_event);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.events));

        loadingDetails = findViewById(R.id.loading_details);
        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        imageView = findViewById(R.id.itemPersonImage);
        recyclerView = findViewById(R.id.list);
        txtNoEventData = findViewById(R.id.textNoEvent);
        txtNoEventData.setVisibility(View.GONE);

        ImageButton btnFromDate = findViewById(R.id.btn_from_date);
        txtCalendar = findViewById(R.id.txt_from_date);
        // The selected day starts at midnight, so its query window covers the whole day
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This adapter wraps the list object that exists now. InitializeEventLogs later assigns a
        // new list and attaches a fresh adapter over it.
        recyclerView.setAdapter(new EventLogListAdapter(EventLogStore.eventLogs));

        btnFromDate.setOnClickListener(v -> {
            int mYear = mCalendar.get(Calendar.YEAR);
            int mMonth = mCalendar.get(Calendar.MONTH);
            int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

            // The picked date replaces year, month and day on the shared calendar but keeps its
            // time of day, midnight. The first page is then reloaded for that date.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                txtCalendar.setText(DateUtil.YMD_FORMAT.format(mCalendar.getTime()));
                new InitializeEventLogs().execute();
            }, mYear, mMonth, mDay);
            datePickerDialog.setTitle(this.getString(R.string.select_date));
            datePickerDialog.show();
        });

        // Each further page requests server page page + 1 with the same size of 50 as the first
        // load. The results are appended to the shared list and the attached adapter is notified.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                LoggerUtil.log(LOG_TAG, "Page:" + page + " TotalItems:" + totalItemsCount);
                final int PAGE_SIZE = 50;
                new AsyncTask<Void, Void, NCheckResponse<PageData<Eventlog>>>() {
                    @Override
                    protected NCheckResponse<PageData<Eventlog>> doInBackground(Void... voids) {
                        NCheckResponse<PageData<Eventlog>> result = null;

                        // Outside personal registration mode no query is made. The ERROR response
                        // leads onPostExecute to hide the progress bar and do nothing else.
                        if (DeviceSettings.isPersonalRegistration()) {
                            // The query window runs from the selected day's midnight to the next
                            // midnight.
                            Calendar toDate = Calendar.getInstance();
                            toDate.setTime(mCalendar.getTime());
                            // Example: day D at 00:00 gives D+1 at 00:00. Calendar.add rolls over
                            // month ends, so the 31st becomes the 1st of the next month.
                            toDate.add(Calendar.DAY_OF_MONTH, 1);
                            result = DataService.findDevicePersonEvents(DeviceSettings.getPerson(),
                                    mCalendar.getTime(), toDate.getTime(), page + 1, PAGE_SIZE);
                        } else {
                            result = new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "this cannot happen!");
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(NCheckResponse<PageData<Eventlog>> results) {
                        super.onPostExecute(results);
                        loadingDetails.setVisibility(View.GONE);
                        if (results.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                            EventLogStore.eventLogs.addAll(results.getReturnValue().getData());
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else if (results.getStatusCode() == NCheckResponseStatus.DEVICE_NOT_REGISTERED) {
                            Toast.makeText(EventActivity.this, getString(R.string.device_not_registered_check), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        loadingDetails.setVisibility(View.VISIBLE);
                    }
                }.execute();
            }
        });

        Intent intent = getIntent();
        personId = intent.getLongExtra(PERSON_ID, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        txtCalendar.setText(DateUtil.YMD_FORMAT.format(mCalendar.getTime()));
        // Runs every time the activity becomes visible, reloading page one for the date kept in
        // mCalendar.
        new InitializeEventLogs().execute();
    }

    /**
     * Loads the person and the first page of events. The PERSON progress value lets the header be
     * filled on the UI thread while the event query is still running.
     */
    private class InitializeEventLogs extends AsyncTask<Void, Integer, Boolean> {
        private Person person;
        private static final int PERSON = 1;

        @Override
        protected Boolean doInBackground(Void... voids) {
            NCheckResponse<PageData<Eventlog>> response = null;

            if (DeviceSettings.isPersonalRegistration()) {
                person = DeviceSettings.getPerson();
                NCheckResponse<String> photoResponse = DataService.getUserThumbnail(person);

                // The thumbnail arrives as Base64 text and is decoded to bytes. A null response or
                // null value leaves the person's thumbnail as it was.
                if (photoResponse != null && photoResponse.getReturnValue() != null) {
                    byte[] thumbnail = Base64.decode(photoResponse.getReturnValue(), Base64.DEFAULT);
                    person.setThumbnail(thumbnail);
                }

                publishProgress(PERSON);

                Calendar toDate = Calendar.getInstance();
                toDate.setTime(mCalendar.getTime());
                toDate.add(Calendar.DAY_OF_MONTH, 1);

                // This is page 1 with 50 entries; the scroll listener continues from there.
                response = DataService.findDevicePersonEvents(DeviceSettings.getPerson(), mCalendar.getTime(), toDate.getTime(), 1, 50);
            } else {
                response = new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "this cannot happen!");
            }

            if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // Assigning a new list rather than filling the old one means the adapter from
                // onCreate no longer sees the data. That is why onPostExecute attaches a new
                // adapter.
                EventLogStore.eventLogs = response.getReturnValue().getData();
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == PERSON) {
                txtName.setText(getString(R.string.full_name_string, person.getFirstName(), person.getLastName()));
                txtEmail.setText(person.getEmail());
                if (person.getThumbnail() != null) {
                    imageView.setImageBitmap(BitmapUtil.toBitmap(person.getThumbnail()));
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDetails.setVisibility(View.GONE);
            if (result) {
                txtNoEventData.setVisibility(View.GONE);

                // An empty page shows the no-events text. The adapter is still replaced, so the
                // list on screen is cleared.
                if (EventLogStore.eventLogs != null && EventLogStore.eventLogs.size() == 0) {
                    txtNoEventData.setVisibility(View.VISIBLE);
                }

                EventLogListAdapter eventLogListAdapter = new EventLogListAdapter(EventLogStore.eventLogs);
                recyclerView.setAdapter(eventLogListAdapter);
            } else {
                // Any failure, including being outside personal registration mode, closes the
                // activity after the toast.
                Toast.makeText(EventActivity.this, getString(R.string.loading_eventlogs_failed), Toast.LENGTH_LONG).show();
                EventActivity.this.finish();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDetails.setVisibility(View.VISIBLE);
        }
    }
}
