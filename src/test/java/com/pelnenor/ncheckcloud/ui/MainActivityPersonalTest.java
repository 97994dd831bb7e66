package com.pelnenor.ncheckcloud.ui;

import static android.os.Looper.getMainLooper;
import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.material.snackbar.Snackbar;
import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ncheck.stub.AttendanceServer;
import ncheck.stub.CloudApi;

/** Alice's phone (a personal device): face, fingerprint and non-biometric events; the checkout reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityPersonalTest {
    private static final String ALICE = "#D8A878";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Map<String, String> settings;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        settings = AttendanceServer.cloud.seed.devices.get(2).settings;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    // Registers by the personal token (taking the seed's current settings) and starts inside the 500 m area
    private void start() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppTestSupport.register("cloud.example", "PER0001", null);
        controller = AppTestSupport.startMain();
        activity = controller.get();
        AppTestSupport.locate(52.3702, 4.8962);
    }

    private View resultView() {
        return AppTestSupport.resultView(activity);
    }

    // Clicks the button (the camera's picture handed over when a colour is given): the result's "person event type", or the toast
    private String event(int button, String colour) throws InterruptedException {
        ShadowToast.reset();
        if (resultView() != null) {
            resultView().findViewById(R.id.btn_close).performClick();
        }
        if (colour != null) {
            AppTestSupport.capture(activity, button, colour);
        } else {
            activity.findViewById(button).performClick();
        }
        return await(() -> AppTestSupport.outcome(activity));
    }

    private int status() {
        return shadowOf(((ImageView) activity.findViewById(R.id.image_person_status)).getDrawable()).getCreatedFromResId();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void faceFingerprintAndWithoutBiometrics() throws Exception {
        settings.put("ALLOW_WITHOUT_BIOMETRIC", "false");
        start();
        assertFalse(shown(R.id.image_person_status));
        assertEquals("Alice Andersen Check-in", event(R.id.button_checkin, ALICE));
        assertEquals(R.drawable.ic_checkin, status());

        // Fingerprint: the sensor as Robolectric's biometric shadows give it
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.authentication_mode_key), "fingerprint").commit();
        ShadowBiometricManager sensor = Shadow.extract(ctx.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        ShadowToast.reset();
        start();
        assertEquals("No fingerprint hardware detected", ShadowToast.getTextOfLatestToast());
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED); // the shadow answers with this status
        start();
        Snackbar offer = await(() -> activity.snackBar != null && activity.snackBar.isShown() ? activity.snackBar : null);
        assertEquals("No fingerprint enrolled on this device", AppTestSupport.text(offer.getView(), com.google.android.material.R.id.snackbar_text));
        sensor.setAuthenticatorType(0);
        sensor.setCanAuthenticate(true);
        start();
        assertTrue(shown(R.id.fingerprint_view) && shown(R.id.btn_fingerprint_checkout) && !shown(R.id.button_checkin));
        activity.findViewById(R.id.btn_fingerprint_checkout).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // No picture is sent: only the employee code tells the server who it is
        assertEquals("Alice Andersen Check-out", await(() -> resultView() != null ? AppTestSupport.outcome(activity) : null));
        assertEquals(R.drawable.ic_checkout, status());

        // Without biometrics (the ping, 5 s after a restart, rebuilds the screen): one record button, or check-in / check-out with manual events
        settings.put("ALLOW_WITHOUT_BIOMETRIC", "true");
        settings.put("ENABLE_MANUAL_EVENTS", "false");
        controller.pause().stop().start().resume();
        await(() -> shown(R.id.non_bio_view));
        assertTrue(shown(R.id.btn_record) && !shown(R.id.btn_nonbio_checkin) && !shown(R.id.fingerprint_view));
        assertEquals("Alice Andersen Check-in", event(R.id.btn_record, null));
        settings.put("ENABLE_MANUAL_EVENTS", "true");
        start();
        assertEquals("Alice Andersen Check-out", event(R.id.btn_nonbio_checkout, null));
        assertEquals("Already checked out", event(R.id.btn_nonbio_checkout, null));
    }

    // The states of the reminders WorkManager holds
    private List<WorkInfo.State> reminders() {
        try {
            return WorkManager.getInstance(ctx).getWorkInfosByTag("MainActivity").get().stream().map(WorkInfo::getState).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Alice's shift starts now (to the second) and lasts this long
    private static void shift(int seconds) {
        CloudApi.Person alice = AttendanceServer.cloud.seed.persons.get(0);
        alice.shiftStart = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        alice.shiftSpanSeconds = seconds;
    }

    @Test
    public void checkoutReminder() throws Exception {
        // WorkManager keeps one instance per JVM, made for the first test's application: this test's gets its own, as in
        // a new process. WorkManager runs work in the app's main process only, which Robolectric leaves unnamed.
        ShadowApplication.setProcessName(ctx.getApplicationInfo().processName);
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        shift(3600);
        start();
        assertEquals("Alice Andersen Check-in", event(R.id.btn_nonbio_checkin, null));
        assertEquals(List.of(WorkInfo.State.ENQUEUED), reminders());
        long delay = ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getMinLatencyMillis();
        assertTrue(delay > 3500_000 && delay <= 3600_000); // due at the shift's end
        // A cancelled check-in removes the reminder
        resultView().findViewById(R.id.btn_cancel_event).performClick();
        await(() -> reminders().contains(WorkInfo.State.CANCELLED));
        assertEquals("Alice Andersen Check-in", event(R.id.btn_nonbio_checkin, null));
        assertEquals("Alice Andersen Check-out", event(R.id.btn_nonbio_checkout, null));
        assertFalse(reminders().contains(WorkInfo.State.ENQUEUED));

        // A shift ending in 3 s: WorkManager (on the wall clock) runs the reminder then, and NotificationHandler posts it
        shift(3);
        assertEquals("Alice Andersen Check-in", event(R.id.btn_nonbio_checkin, null));
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return reminders().contains(WorkInfo.State.SUCCEEDED);
        });
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(MainActivity.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Check out", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your shift has ended. Don't forget to check out.", shadowOf(notification).getContentText().toString());
    }
}
