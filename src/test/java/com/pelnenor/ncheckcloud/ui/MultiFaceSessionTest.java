/*
 * Drives MainActivity's multiface mode and the MultiFaceSessionActivity it launches, under
 * Robolectric. setUp resets the server, registers group device GRP0001 and starts MainActivity.
 * captureGroup turns multiface on through the speed dial, passes MainActivity a JPEG of coloured
 * tiles and builds the session activity from the intent MainActivity started. Rows are read by
 * laying out the RecyclerView and turning each visible row's name, tick and grey background into a
 * string, so whole lists can be compared. Session state is also checked through MultifaceSession's
 * static methods.
 */
package com.pelnenor.ncheckcloud.ui;

import static android.os.Looper.getMainLooper;
import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.StubServer;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Multiface mode in MainActivity's speed dial, and the session screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiFaceSessionTest {
    private ActivityController<MainActivity> main;
    private MultiFaceSessionActivity session;

    @After
    public void tearDown() {
        // Only MainActivity is torn down; the session activity built in captureGroup is not
        // destroyed here.
        main.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        AppTestSupport.register("cloud.example", "GRP0001", null);
        main = AppTestSupport.startMain();
    }

    // Turns multiface on, captures a JPEG of square tiles of these colours and opens the session the app starts
    private void captureGroup(String... colours) throws Exception {
        // The speed dial entry is chosen by name; once it is on, the capture button's icon becomes
        // the people icon.
        AppTestSupport.dial(main.get(), "multiFaceOnCameraButton");
        assertEquals(R.drawable.ic_people_white_48dp, captureIcon());
        // Each colour gets its own 160 x 160 square side by side, so three colours give a 480 x
        // 160 bitmap.
        Bitmap group = Bitmap.createBitmap(160 * colours.length, 160, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colours.length; i++) {
            // A new canvas for each tile, because clipRect narrows the clip for the rest of that
            // canvas's life; reusing one would clip later tiles away.
            Canvas canvas = new Canvas(group);
            canvas.clipRect(160 * i, 0, 160 * (i + 1), 160);
            canvas.drawColor(Color.parseColor(colours[i]));
        }
        main.get().findViewById(R.id.button_capture).performClick();
        // The encoded picture goes straight to onPictureTaken after the click, with no camera
        // involved.
        main.get().onPictureTaken(AppTestSupport.jpeg(group), null);
        // Waits until MainActivity has started the session, then builds that activity from the
        // same intent.
        await(() -> shadowOf(main.get()).peekNextStartedActivity());
        session = Robolectric.buildActivity(MultiFaceSessionActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        await(MultifaceSession::isSessionStarted);
    }

    private int captureIcon() {
        return shadowOf(((ImageView) main.get().findViewById(R.id.button_capture)).getDrawable()).getCreatedFromResId();
    }

    // Names of the rows shown (laid out with a height), each "+" when ticked, "x" when greyed as recorded
    private List<String> rows() {
        RecyclerView list = session.findViewById(R.id.list_group_persons);
        // Rows have no height until measured and laid out; 480 x 3000 px leaves room for every row
        // of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows of zero height or not visible count as hidden and are left out.
            if (row.getHeight() > 0 && row.getVisibility() == View.VISIBLE) {
                // E.g. a ticked, recorded Alice reads "Alice Andersen+x"; a ColorDrawable
                // background with a non-zero colour marks a recorded row.
                rows.add(((TextView) row.findViewById(R.id.txt_name)).getText()
                        + (((CheckBox) row.findViewById(R.id.chk_record)).isChecked() ? "+" : "")
                        + (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() != 0 ? "x" : ""));
            }
        }
        return rows;
    }

    // Types the name filter (which filters in the background) and waits for these rows
    private void filter(String text, String... expected) throws Exception {
        ((EditText) session.findViewById(R.id.edit_filter)).setText(text);
        // Polls, because the filtered list appears only after the background filtering finishes.
        await(() -> rows().equals(List.of(expected)));
    }

    private void click(int id) {
        session.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void identifiesTicksAndRecords() throws Exception {
        // Alice and Carla, and a stranger
        captureGroup("#D8A878", "#40A060", "#FFFFFF");
        // Identified people come ticked; the white tile matches no one, so the Record button
        // counts two.
        assertEquals(List.of("Alice Andersen+", "Bob Brown", "Carla Costa+", "Dan Dorsey", "Eve Evans"), rows());
        for (GroupPerson p : MultifaceSession.getGroupPersons()) {
            // Identified people carry an image and unidentified ones carry none.
            assertEquals(p.isIdentified(), p.getIdentifiedImage() != null);
        }
        assertEquals("Record (2)", ((TextView) session.findViewById(R.id.btn_record)).getText().toString());

        // Manual face selection (on for this device): the stranger's face is given to Bob
        RecyclerView list = session.findViewById(R.id.list_group_persons);
        // Editing is disabled on an identified row, while Bob's row, at index 1, can be edited.
        assertFalse(list.getChildAt(0).findViewById(R.id.txt_Edit).isEnabled());
        list.getChildAt(1).findViewById(R.id.txt_Edit).performClick();
        shadowOf(getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog pick = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Only the one unassigned face, the stranger's, is offered.
        assertEquals(1, pick.getListView().getCount());
        pick.getListView().performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Bob Brown+", rows().get(1));

        ShadowToast.reset();
        click(R.id.btn_record);
        // Three events: the two identified people plus Bob's manual assignment.
        assertEquals("3 of 3 events recorded", await(ShadowToast::getTextOfLatestToast));
        assertEquals(List.of("Alice Andersen+x", "Bob Brown+x", "Carla Costa+x", "Dan Dorsey", "Eve Evans"), rows());
        // Once every ticked row is recorded, the record button is disabled.
        assertFalse(session.findViewById(R.id.btn_record).isEnabled());

        // Back in MainActivity returns to the running session; turning multiface off asks first
        session.finish();
        main.get().onBackPressed();
        assertEquals(MultiFaceSessionActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Turning multiface off asks first; accepting ends the session, clears the setting and
        // restores the camera icon.
        AppTestSupport.dial(main.get(), "multiFaceOffCameraButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(MultifaceSession.isSessionStarted());
        assertFalse(SettingsActivity.isMultifaceEnabled(main.get()));
        assertEquals(R.drawable.ic_camera_alt_white_48dp, captureIcon());
    }

    @Test
    public void filterAndShowModes() throws Exception {
        captureGroup("#D8A878", "#40A060", "#FFFFFF");
        // First or last name, any case
        filter("an", "Alice Andersen+", "Dan Dorsey", "Eve Evans");
        click(R.id.radio_show_identified);
        assertEquals(List.of("Alice Andersen+"), rows());
        click(R.id.radio_show_unidentified);
        assertEquals(List.of("Dan Dorsey", "Eve Evans"), rows());
        // Clearing the filter while in unidentified mode shows all three unidentified people, Bob
        // included.
        filter("", "Bob Brown", "Dan Dorsey", "Eve Evans");
        // Rows hidden by a show mode come back
        click(R.id.radio_show_all);
        assertEquals(5, rows().size());
        // A row click unticks an identified person; unidentified ones cannot be ticked
        RecyclerView list = session.findViewById(R.id.list_group_persons);
        // Row 0 is Alice, whom the click unticks; row 3 is Dan, who stays unticked.
        list.getChildAt(0).performClick();
        list.getChildAt(3).performClick();
        assertEquals(List.of("Alice Andersen", "Bob Brown", "Carla Costa+", "Dan Dorsey", "Eve Evans"), rows());
        assertEquals("Record (1)", ((TextView) session.findViewById(R.id.btn_record)).getText().toString());
    }
}
