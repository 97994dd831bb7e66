/*
 * Drives the group-photo attendance screen using the static MultifaceSession state. onCreate shows
 * the captured image and the roster adapter. If the session has not started, IdentifyFaces uploads
 * the photo and hands each returned face crop either to a matching roster person or to the
 * unidentified-face pool. Row clicks, checkbox changes and manual face picks all change
 * GroupPerson flags and then recount the record button through toRecord. recordEvents posts one
 * event per pending person in the background and flags only the successes, so pressing again
 * retries the failures. The finish button is the only place here that resets the session.
 */
package com.pelnenor.ncheckcloud.ui;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdentifiedFace;
import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.RegisterEventData;
import com.pelnenor.ncheckcloud.ui.adapter.GroupPersonRecyclerViewAdapter;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.LocationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The multiface session of the group photo in MultifaceSession: the faces are identified once when
 * the session starts, then the roster shows who was found, and events are recorded for the ticked
 * persons. Back keeps the session running; "finish session" ends it.
 */
public class MultiFaceSessionActivity extends AbstractNCheckActivity implements
        GroupPersonRecyclerViewAdapter.CheckedStatechangedListener,
        GroupPersonRecyclerViewAdapter.OnSelectionListener,
        GroupPersonRecyclerViewAdapter.Callback {

    private static final String TAG = "MultiFaceSessionActivity";

    private GroupPersonRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Shared progress view, shown both while faces are identified and while events are posted.
     */
    private View loading;
    /**
     * Its label and enabled state follow the toRecord count through updateRecordButton.
     */
    private Button btnRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiface_session);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.multiface_session));

        loading = findViewById(R.id.loading_faces);
        btnRecord = findViewById(R.id.btn_record);
        recyclerView = findViewById(R.id.list_group_persons);
        ((ImageView) findViewById(R.id.img_group)).setImageBitmap(MultifaceSession.getCapturedImage());

        // The activity is passed as all three listeners, so checked-state changes, row selections
        // and face clicks arrive in the methods below.
        adapter = new GroupPersonRecyclerViewAdapter(this, this, this);
        // The activity is also set as the Callback; faceClicked below implements that interface.
        adapter.setCallback(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The name filter and the show mode rebind the rows
        ((EditText) findViewById(R.id.edit_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the adapter's filter with the whole current text, so clearing
                // the field passes an empty string.
                adapter.getFilter().filter(s.toString());
            }
        });
        ((RadioGroup) findViewById(R.id.radio_show_mode)).setOnCheckedChangeListener((group, checkedId) -> {
            // Any other id falls back to SHOW_ALL, including the -1 that RadioGroup passes when
            // the group is cleared.
            adapter.setShowMode(checkedId == R.id.radio_show_identified ? GroupPersonRecyclerViewAdapter.OptionMode.SHOW_IDENTIFIED
                    : checkedId == R.id.radio_show_unidentified ? GroupPersonRecyclerViewAdapter.OptionMode.SHOW_UN_IDENTIFIED
                    : GroupPersonRecyclerViewAdapter.OptionMode.SHOW_ALL);
            // A full notify follows the mode change so that every row is rebound under the new
            // mode.
            adapter.notifyDataSetChanged();
        });

        btnRecord.setOnClickListener(v -> recordEvents());
        findViewById(R.id.btn_finish_session).setOnClickListener(v -> {
            // Resetting before finishing means the next opening finds isSessionStarted false and
            // identifies the faces again.
            MultifaceSession.resetSession();
            finish();
        });

        // Counted before any identification, so a reopened session shows its pending count at
        // once. A new session shows 0 and a disabled button until IdentifyFaces completes.
        updateRecordButton();
        // The faces are identified once; a reopened session shows its current state
        if (!MultifaceSession.isSessionStarted()) {
            // Only a successful identification sets the started flag. A failure also closes the
            // screen, so the next opening tries again.
            new IdentifyFaces().execute();
        }
    }

    @Override
    public void checkedStateChanged(GroupPerson person, boolean checked) {
        // The button is recounted from the persons' flags through toRecord; the person and checked
        // arguments are not needed here.
        updateRecordButton();
    }

    // A row click ticks or unticks an identified person whose event is not recorded yet
    @Override
    public void onItemSelected(GroupPerson person) {
        // Unidentified persons and persons already recorded ignore the click, so this path cannot
        // tick a recorded person again.
        if (person.isIdentified() && !person.isEventRecorded()) {
            person.setMarkedForRecording(!person.isMarkedForRecording());
            adapter.notifyDataSetChanged();
            updateRecordButton();
        }
    }

    // Manual face selection: the chosen unidentified face is given to the person, who is then ticked
    @Override
    public void faceClicked(GroupPerson person) {
        // The dialog lists the bitmaps held in this list, and the pick below removes the chosen
        // one from it.
        List<Bitmap> faces = MultifaceSession.getUnidentifiedFaces();
        // Each thumbnail row is as tall as the platform's thumbnail_height dimension in pixels for
        // the current density, and as wide as the list.
        int size = getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height);
        // Resource id 0 is passed because getView builds its ImageViews itself instead of
        // inflating a layout.
        ArrayAdapter<Bitmap> faceAdapter = new ArrayAdapter<Bitmap>(this, 0, faces) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row can be cast straight back, since every row this adapter creates
                // is an ImageView.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                view.setImageBitmap(getItem(position));
                return view;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_face_for, getString(R.string.full_name_string,
                        person.getPerson().getFirstName(), person.getPerson().getLastName())))
                .setAdapter(faceAdapter, (dialog, which) -> {
                    // which is the clicked position. remove returns that bitmap and shifts the
                    // later faces down, so each crop can be given to one person only.
                    person.setIdentifiedImage(faces.remove(which));
                    // Manual assignment leaves the same state as a server match: identified, with
                    // a face, and ticked for recording.
                    person.setIdentified(true);
                    person.setMarkedForRecording(true);
                    adapter.notifyDataSetChanged();
                    updateRecordButton();
                })
                .setNegativeButton(R.string.msg_cancel, null)
                .show();
    }

    // Shows how many ticked persons still need an event
    private void updateRecordButton() {
        // For example, three ticked persons of whom one is already recorded give a count of 2 and
        // an enabled button; a count of 0 disables it.
        int count = toRecord().size();
        btnRecord.setText(getString(R.string.record_events_count, count));
        btnRecord.setEnabled(count > 0);
    }

    /**
     * Returns the ticked persons whose event is not yet recorded, in roster order; both the button
     * count and recordEvents rely on it.
     */
    private List<GroupPerson> toRecord() {
        List<GroupPerson> persons = new ArrayList<>();
        for (GroupPerson person : MultifaceSession.getGroupPersons()) {
            if (person.isMarkedForRecording() && !person.isEventRecorded()) {
                persons.add(person);
            }
        }
        return persons;
    }

    /**
     * Records one event per ticked person, built as ProcessEvent builds it but without a picture:
     * the latest fix (or 1000/1000 when none), the timezone offset in seconds, and a null event
     * type so that the server decides.
     */
    private void recordEvents() {
        // One RegisterEventData is built and sent with every person's request, so all events carry
        // the same time, place and timezone.
        RegisterEventData data = new RegisterEventData();
        data.setRegisterEventIdData(new ArrayList<>());
        Location location = LocationUtil.getCurrentBestLocation();
        data.setLat(location != null ? location.getLatitude() : 1000);
        data.setLon(location != null ? location.getLongitude() : 1000);
        // The address is looked up only when a location fix exists.
        data.setAddress(location != null ? LocationUtil.getAddress() : "");
        data.setLocationSource(location != null ? LocationSource.GPS : LocationSource.NOT_AVAILABLE);
        // getOffset is in milliseconds and includes daylight saving at the current instant; for
        // example UTC+2 gives 7200000 ms, which becomes 7200 s.
        data.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        // The timestamp is taken once, before any request is sent.
        data.setTime(DateUtil.YMDHMSS_FORMAT.format(new Date()));
        // The list is fixed before the task starts, so persons ticked while it runs wait for the
        // next press.
        List<GroupPerson> persons = toRecord();
        // Disabling the button blocks a second press while requests are in flight.
        // updateRecordButton in onPostExecute enables it again if persons remain.
        btnRecord.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<GroupPerson>>() {
            @Override
            protected List<GroupPerson> doInBackground(Void... params) {
                List<GroupPerson> recorded = new ArrayList<>();
                for (GroupPerson person : persons) {
                    // Requests run one after another; a failed one is logged and the loop goes on
                    // with the next person.
                    NCheckResponse<?> response = DataService.registerPersonEvent(person.getPerson().getSystemId(), data);
                    if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                        recorded.add(person);
                    } else {
                        LoggerUtil.log(TAG, "Event of " + person.getPerson().getSystemId() + " failed: " + response.getStatusCode());
                    }
                }
                return recorded;
            }

            @Override
            protected void onPostExecute(List<GroupPerson> recorded) {
                // Flags are set on the main thread after the whole loop, so toRecord still returns
                // the persons whose request failed.
                for (GroupPerson person : recorded) {
                    person.setEventRecorded(true);
                }
                loading.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                updateRecordButton();
                // The toast compares successes with attempts, for example 4 of 5 when one request
                // failed.
                Toast.makeText(MultiFaceSessionActivity.this, getString(R.string.multiface_events_recorded,
                        recorded.size(), persons.size()), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Sends the group photo to the server. Identified roster persons get their face crop and are
     * ticked; the other crops are kept for manual selection. A failure closes the screen.
     */
    private class IdentifyFaces extends AsyncTask<Void, Void, NCheckResponse<List<IdentifiedFace>>> {
        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected NCheckResponse<List<IdentifiedFace>> doInBackground(Void... params) {
            // The bitmap is turned into bytes and sent in one request; the reply holds one
            // IdentifiedFace per face found.
            return DataService.identifyGroupFaces(BitmapUtil.toByteArray(MultifaceSession.getCapturedImage()));
        }

        @Override
        protected void onPostExecute(NCheckResponse<List<IdentifiedFace>> response) {
            loading.setVisibility(View.GONE);
            // On failure the session is not marked as started and the screen closes.
            if (response.getStatusCode() != NCheckResponseStatus.SUCCESS) {
                LoggerUtil.log(TAG, "Group identification failed: " + response.getStatusCode() + " " + response.getMessage());
                Toast.makeText(MultiFaceSessionActivity.this, R.string.fail_to_identify, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            for (IdentifiedFace face : response.getReturnValue()) {
                Bitmap crop = BitmapUtil.toBitmap(face.getFace());
                GroupPerson person = null;
                for (GroupPerson groupPerson : MultifaceSession.getGroupPersons()) {
                    // A face with system id 0 never matches, so it always goes to the unidentified
                    // pool; a face whose id is not in the roster goes there too.
                    if (face.getSystemId() != 0 && groupPerson.getPerson().getSystemId() == face.getSystemId()) {
                        person = groupPerson;
                    }
                }
                if (person == null) {
                    MultifaceSession.getUnidentifiedFaces().add(crop);
                } else {
                    person.setIdentified(true);
                    person.setIdentifiedImage(crop);
                    person.setMarkedForRecording(true);
                }
            }
            // The session is marked as started only after every face is placed, so onCreate skips
            // identification on the next opening.
            MultifaceSession.setSessionStarted(true);
            adapter.notifyDataSetChanged();
            updateRecordButton();
        }
    }
}
