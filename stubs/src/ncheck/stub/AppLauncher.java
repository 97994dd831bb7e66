// Host launcher (stand-in for the Android device that runs the app): starts the stand-in server,
// then has Robolectric launch SplashActivity as Android would, grant the permissions it asks,
// follow the activities it starts, print the screen reached and save a screenshot under target/.
// It asserts nothing and is not a test; the README's start command runs it.
package ncheck.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.RegisterDeviceActivity;
import com.pelnenor.ncheckcloud.ui.SplashActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AttendanceServer.start();
        try {
            Deque<Activity> stack = new ArrayDeque<>();
            Deque<Intent> started = new ArrayDeque<>();
            String token = System.getProperty("launch.token");
            ShadowActivity.PermissionsRequest answered = null;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            stack.push(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
            started.push(intent);
            for (int step = 0; step < 20 && !stack.isEmpty(); step++) {
                Activity top = stack.peek();
                idle();
                ShadowActivity shadow = shadowOf(top);
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null && request != answered) {
                    System.out.println("[launcher] " + top.getClass().getSimpleName() + " asks " + Arrays.toString(request.requestedPermissions) + ": granted");
                    // Every requested permission is granted, unlike on Android, where the user may
                    // refuse some and the result array then holds PERMISSION_DENIED for them.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    answered = request;
                    top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    continue;
                }
                Intent next = shadow.getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    continue; // the system's permission screen, answered above
                }
                if (next != null) {
                    System.out.println("[launcher] " + top.getClass().getSimpleName() + " starts " + next.getComponent().getShortClassName());
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    if (top.isFinishing()) {
                        stack.pop();
                        started.pop();
                    }
                    stack.push(Robolectric.buildActivity(cls, next).setup().get());
                    started.push(next);
                    continue;
                }
                if (top.isFinishing()) {
                    // back to the activity below, with the result when it started this one for one
                    stack.pop();
                    Intent startIntent = started.pop();
                    if (!stack.isEmpty()) {
                        shadowOf(stack.peek()).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    continue;
                }
                if (top instanceof RegisterDeviceActivity && token != null) {
                    // -Dlaunch.token: types the registration token and presses Register, as a user would
                    System.out.println("[launcher] registers with token " + token);
                    ((TextView) top.findViewById(R.id.txt_registration_token)).setText(token);
                    top.findViewById(R.id.btn_register).performClick();
                    token = null;
                    continue;
                }
                break;
            }
            Activity screen = stack.peek();
            if (screen == null) {
                System.out.println("[launcher] the app closed");
                return;
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("[launcher] screen reached: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + screen.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launcher] screenshot: " + file);
        } finally {
            AttendanceServer.stop();
        }
    }

    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[launcher]   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
