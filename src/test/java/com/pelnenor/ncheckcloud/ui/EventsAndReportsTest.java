/*
 * Robolectric tests of the day's events list and the work-hour report on a personal device,
 * against the server in ncheck.stub that StubServer restarts before each test. Each event is
 * recorded straight through DataService.registerEvent, after the server's clock has been moved to
 * the chosen moment, so the screens read a known history spread over several days. The events test
 * covers paging of today's 60 events in pages of 50, picking another day, an empty day and a
 * stopped server. The report test checks the default range, the Refresh step after a new start
 * date, and regrouping by day, week and month against totals worked out by expected().
 */
package com.pelnenor.ncheckcloud.ui;

import static android.os.Looper.getMainLooper;
import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static com.pelnenor.ncheckcloud.AppTestSupport.pickDay;
import static com.pelnenor.ncheckcloud.AppTestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.StubServer;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventIdData;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdDataSubType;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.RegisterEventData;
import com.pelnenor.ncheckcloud.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ncheck.stub.AttendanceServer;

/** Events of a day and the work-hour report on Alice's phone, with events recorded over several days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsAndReportsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JPEG bytes of one colour, built in setUp and sent as the face of every event.
     */
    private byte[] face;

    @Before
    public void setUp() throws Exception {
        // Restarted first so that no event from an earlier test shows, then the device is
        // registered with a personal token.
        StubServer.reset();
        AppTestSupport.register("cloud.example", "PER0001", null);
        face = AppTestSupport.jpeg("#D8A878");
    }

    private static Calendar day(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        // The lenient Calendar carries extra minutes into hours: day(1, 540) is yesterday at
        // 09:00:00.000, and day(1, 1020) is 17:00.
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String format(String pattern, Calendar c) {
        // Formats in the default time zone, the same one day() uses, so the dates match the
        // calendar days.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    // Alice shows her face at that minute of that day; the device and the stand-in live at that moment
    private void event(int daysAgo, int minute) {
        Date at = day(daysAgo, minute).getTime();
        // The offset is the event time minus now, negative for past events.
        AttendanceServer.cloud.clockOffsetMs = at.getTime() - System.currentTimeMillis();
        EventIdData id = new EventIdData();
        id.setIdDataSubType(IdDataSubType.FACE);
        id.setRawData(face);
        RegisterEventData data = new RegisterEventData();
        data.setRegisterEventIdData(List.of(id));
        data.setLat(52.3702);
        data.setLon(4.8952);
        // The zone offset at that instant in seconds, daylight saving included; UTC+2 gives 7200.
        data.setTimezone(TimeZone.getDefault().getOffset(at.getTime()) / 1000);
        data.setTime(DateUtil.YMDHMSS_FORMAT.format(at));
        // Every event must be accepted, or the test stops here.
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.registerEvent(data).getStatusCode());
    }

    private static String screenText(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void scrollToEnd(RecyclerView list) {
        // Reaching the last item is what makes the list ask for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void eventsOfADayPageAndEmptyDay() throws Exception {
        event(1, 540);
        // Yesterday at 09:00 and at 17:00.
        event(1, 1020);
        // today from midnight on: a window from the time the screen opens would miss those before it
        for (int i = 0; i < 60; i++) {
            // Sixty events today, at 00:00 through 00:59.
            event(0, i);
        }
        Activity a = Robolectric.buildActivity(EventActivity.class, new Intent(ctx, EventActivity.class)).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // The first page holds 50 of today's 60 events.
        await(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("Alice Andersen", screenText(a, R.id.txtName));
        assertEquals("alice@example.com", screenText(a, R.id.txtEmail));
        // The person's image is shown 96 pixels wide.
        assertEquals(96, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.itemPersonImage)).getDrawable()).getBitmap().getWidth());
        assertEquals(format("yyyy-MM-dd", day(0, 0)), screenText(a, R.id.txt_from_date));
        scrollToEnd(list);
        // The second page brings the remaining 10.
        await(() -> list.getAdapter().getItemCount() == 60);

        // Yesterday: check-in at 9:00, check-out at 17:00
        pickDay(a, R.id.btn_from_date, 1);
        // Also waits until the second row is bound, so its view holder can be read.
        await(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Check-in", text(first, R.id.txt_event_type));
        assertEquals(format("yyyy-MM-dd", day(1, 0)) + " 09:00", text(first, R.id.txt_event_time));
        assertEquals("Check-out", text(second, R.id.txt_event_type));
        assertEquals(format("yyyy-MM-dd", day(1, 0)) + " 17:00", text(second, R.id.txt_event_time));

        // Back to today: paging starts again from page 2
        pickDay(a, R.id.btn_from_date, 0);
        await(() -> list.getAdapter().getItemCount() == 50);
        scrollToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 60);
        // Half a second more passes with no further page appearing, so 60 is the final count.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(60, list.getAdapter().getItemCount());

        pickDay(a, R.id.btn_from_date, 2);
        // Two days ago has no events, so the empty notice shows and the list is empty.
        await(() -> a.findViewById(R.id.textNoEvent).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        // No server: a toast and the screen closes
        AttendanceServer.cloudServer.stop(0);
        // Cleared so the assertion only sees a toast from the screen opened below.
        ShadowToast.reset();
        Activity failed = Robolectric.buildActivity(EventActivity.class, new Intent(ctx, EventActivity.class)).setup().get();
        // await keeps polling until the toast text is no longer null and returns it.
        assertEquals("Loading the events failed", await(ShadowToast::getTextOfLatestToast));
        assertTrue(failed.isFinishing());
    }

    // Waits for a report fragment other than old to load; its rows as period -> hours
    private static Map<String, String> report(ReportActivity a, Fragment old) throws InterruptedException {
        return await(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
            // Returning null keeps await polling. The old fragment is skipped so that a report
            // shown before the change is never read.
            if (f == old || f == null || f.getView() == null || f.getView().findViewById(R.id.loading_report).getVisibility() != View.GONE) {
                return null;
            }
            Map<String, String> rows = new HashMap<>();
            ViewGroup group = f.getView().findViewById(R.id.work_hour_rows);
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each row maps the period text to the hours text.
                rows.put(text(group.getChildAt(i), R.id.txt_period), text(group.getChildAt(i), R.id.txt_hours));
            }
            return rows;
        });
    }

    // The expected rows of the days daysAgo..0 by period, from the worked minutes per day
    private static Map<String, String> expected(int fromDaysAgo, Map<Integer, Integer> worked, String periodPattern, boolean weeks) {
        Map<String, Integer> minutes = new HashMap<>();
        for (int d = fromDaysAgo; d >= 0; d--) {
            Calendar c = day(d, 0);
            if (weeks) {
                c.setFirstDayOfWeek(Calendar.MONDAY);
                // With Monday as the first day, each day moves to its week's Monday, so days of
                // the same week share one key.
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            // Days without events add 0, so every period in the range still gets a row.
            minutes.merge(format(periodPattern, c), worked.getOrDefault(d, 0), Integer::sum);
        }
        Map<String, String> rows = new HashMap<>();
        // The minutes become h:mm, e.g. 435 minutes gives "7:15 h".
        minutes.forEach((period, m) -> rows.put(period, String.format("%d:%02d h", m / 60, m % 60)));
        return rows;
    }

    @Test
    public void reportRangeRefreshAndGrouping() throws Exception {
        // Each entry is {days ago, start minute, end minute}: 09:00 to 16:15 is 435 minutes, 09:00
        // to 17:00 is 480, and 08:00 to 09:30 is 90.
        int[][] days = {{8, 540, 975}, {1, 540, 1020}, {0, 480, 570}};
        Map<Integer, Integer> worked = new HashMap<>();
        for (int[] d : days) {
            event(d[0], d[1]);
            event(d[0], d[2]);
            worked.put(d[0], d[2] - d[1]);
        }
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class, new Intent(ctx, ReportActivity.class)).setup().get();
        Calendar first = day(0, 0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(format("yyyy-MM-dd", first), screenText(a, R.id.txt_from_date));
        assertEquals(format("yyyy-MM-dd", day(0, 0)), screenText(a, R.id.txt_to_date));
        Map<String, String> rows = report(a, null);
        // One row per day of the month so far, e.g. 12 rows on the 12th.
        assertEquals(day(0, 0).get(Calendar.DAY_OF_MONTH), rows.size());
        // Today's 90 minutes.
        assertEquals("1:30 h", rows.get(format("yyyy-MM-dd", day(0, 0))));

        // A picked start veils the report until Refresh
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        pickDay(a, R.id.btn_from_date, 8);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_transparent).getVisibility());
        // Picking a start date veils the report but does not replace it.
        assertSame(shown, a.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder));
        a.findViewById(R.id.btn_refresh).performClick();
        // Refresh lifts the veil and loads a new report fragment.
        assertEquals(View.GONE, a.findViewById(R.id.view_transparent).getVisibility());
        rows = report(a, shown);
        assertEquals(expected(8, worked, "yyyy-MM-dd", false), rows);
        // 435 minutes eight days ago.
        assertEquals("7:15 h", rows.get(format("yyyy-MM-dd", day(8, 0))));

        // Weekly and monthly regroup at once
        shown = a.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        a.findViewById(R.id.radioWeekyly).performClick();
        // A period button regroups without Refresh; each click replaces the fragment, so the
        // previous one is excluded when waiting.
        assertEquals(expected(8, worked, "yyyy-MM-dd", true), report(a, shown));
        shown = a.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        a.findViewById(R.id.radioMonthly).performClick();
        assertEquals(expected(8, worked, "yyyy-MM", false), report(a, shown));
    }
}
