/*
 * Picks a day with a date dialog and lists that day's events from the AdminClient, one row per
 * event with its type and time of day. reload is the single entry point for a day: it resets the
 * events list and the scroll listener, then starts a LoadEvents at index 0. Later pages start when
 * the scroll listener calls onLoadMore, using the current item count as the start index. Every
 * list change happens on the main thread, in reload or onPostExecute, so the adapter always reads
 * a consistent list.
 */
package com.pelnenor.ncheck_personal.ui;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.data.api.account.RegistrationInfo;
import app.ncheck.client.AdminClient;

import com.pelnenor.facecheck.R;
import com.pelnenor.ncheck_personal.dataService.bo.EventLogReturnValue;
import com.pelnenor.ncheckcloud.ui.util.EndlessRecyclerViewScrollListener;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the v4 person's events of one selected day, read from the v4 server a page at a time as
 * the list is scrolled.
 */
public class EventActivity extends AppCompatActivity {
    private static final String LOG_TAG = EventActivity.class.getSimpleName();
    /**
     * Each request asks for up to 50 events.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * SimpleDateFormat is not thread-safe; this one is used only in onBindViewHolder on the main
     * thread.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * The size of this list is also the start index of the next page, and the check that decides
     * whether an arriving page is kept.
     */
    private final List<EventLogReturnValue> events = new ArrayList<>();
    /**
     * The selected day; it starts as the current moment, and only its date changes when a day is
     * picked.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private AdminClient serviceClient;
    private ProgressBar loadingDetails;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView txtCalendar;
    private TextView txtNoEventData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.events));

        // The string concatenation turns a null ANDROID_ID into the text "null" rather than
        // passing null.
        serviceClient = new AdminClient(this,
                "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        loadingDetails = findViewById(R.id.loading_details);
        ((TextView) findViewById(R.id.txtName)).setText(RegistrationInfo.getRegisteredTo());
        txtNoEventData = findViewById(R.id.textNoEvent);
        txtCalendar = findViewById(R.id.txt_from_date);
        recyclerView = findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // One simple_list_item_2 row per event: the event type, then the time of day
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                EventLogReturnValue event = events.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1))
                        .setText(event.getEventTypeId() == 1 ? R.string.event_checkin : R.string.event_checkout);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(TIME_FORMAT.format(event.getEventTime()));
            }

            @Override
            public int getItemCount() {
                return events.size();
            }
        });

        // The picked day replaces the shown one and its first page is loaded
        findViewById(R.id.btn_from_date).setOnClickListener(button -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                // set changes year, month and day only, so the time of day stays that of the
                // activity's creation.
                mCalendar.set(year, month, dayOfMonth);
                reload();
            }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle(getString(R.string.select_date));
            datePickerDialog.show();
        });

        // Loads the first page for today on start.
        reload();
    }

    /**
     * Empties the list and loads the first page of the selected day. A new scroll listener starts
     * counting pages again for that day.
     */
    private void reload() {
        txtCalendar.setText(DateUtil.YMD_FORMAT.format(mCalendar.getTime()));
        txtNoEventData.setVisibility(View.GONE);
        events.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        // Removing the previous day's listener leaves only one listener requesting pages, and it
        // counts from the new empty list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                LoggerUtil.log(LOG_TAG, "Page:" + page + " TotalItems:" + totalItemsCount);
                // The item count is the offset of the next page; for example, after 50 loaded
                // events the request starts at 50.
                new LoadEvents(totalItemsCount).execute();
            }
        });
        new LoadEvents(0).execute();
    }

    /**
     * Loads up to PAGE_SIZE events of the selected day from startIndex and appends them. A failed
     * load shows the error and closes the activity.
     */
    private class LoadEvents extends AsyncTask<Void, Void, List<EventLogReturnValue>> {
        private final int startIndex;
        private String errorMessage;

        LoadEvents(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        protected void onPreExecute() {
            loadingDetails.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<EventLogReturnValue> doInBackground(Void... voids) {
            try {
                // The day is read from mCalendar when the task runs, not when it was created.
                return serviceClient.getEventLogs(false, false, mCalendar.getTime(), startIndex, PAGE_SIZE);
            } catch (Exception e) {
                // getEventLogs throws AdminClient.AdminException undeclared, so it is caught here
                LoggerUtil.log(LOG_TAG, "Loading the events failed", e);
                // Falls back to the stock message when the exception carries none.
                errorMessage = e.getMessage() != null ? e.getMessage() : getString(R.string.loading_eventlogs_failed);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<EventLogReturnValue> result) {
            loadingDetails.setVisibility(View.GONE);
            if (result == null) {
                Toast.makeText(EventActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                // Any failure, even on a later page, closes the whole screen after the toast.
                finish();
            } else if (startIndex == events.size()) {
                // A page of a day that was replaced meanwhile no longer fits and is dropped
                events.addAll(result);
                // For example, with 50 events shown, a page requested at 50 matches the size and
                // grows the list to 100; a page requested at 50 that arrives after a reload
                // emptied the list is skipped.
                recyclerView.getAdapter().notifyDataSetChanged();
                // The no-events text appears only after a successful load that leaves the list
                // empty.
                txtNoEventData.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
