package tmpv4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import app.ncheck.client.AdminClient;
import app.mobile.attendance.core.util.Settings;
import com.pelnenor.ncheck_personal.dataService.bo.EventLogReturnValue;
import com.pelnenor.ncheck_personal.dataService.bo.GeoLocation;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import legacy.api.client.core.discovery.ServerDiscovery;
import ncheck.stub.AttendanceServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V4ApiThrowawayTest {
    Context ctx;

    String register(String url, String dev, String user, String pw) throws Exception {
        String hash = pw.isEmpty() ? "" : Base64.encodeToString(new String(MessageDigest.getInstance("MD5").digest(pw.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII).getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);
        try {
            new AdminClient(ctx, url, dev, user, pw).registerDevice(null, user, hash, null, user + "PERSONAL_ID");
            return "OK pw=" + Settings.getPassword() + " user=" + Settings.getUserName();
        } catch (AdminClient.AdminException e) {
            return e.getErrorCode() + " " + e.getMessage();
        }
    }

    byte[] jpeg(String colour) {
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.parseColor(colour));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    String verify(String dev, String colour, double lon, double lat, String comment) {
        try {
            TaskEnrollEventData d = new AdminClient(ctx, dev).verifyUser(jpeg(colour), jpeg(colour), lon, lat, "Main St 1", comment, 0);
            return d.getStatus() + " id=" + d.getInsertedId() + " type=" + d.getEvents().get(0).getEventId() + " " + d.getUserName() + " " + d.getTimeStamp() + " " + Arrays.toString(d.getWorkHoursSec()) + " last=" + Settings.getLastEventId();
        } catch (AdminClient.AdminException e) {
            return e.getErrorCode() + " " + e.getMessage();
        }
    }

    @Test
    public void drive() throws Exception {
        AttendanceServer.start();
        try {
            ctx = RuntimeEnvironment.getApplication();
            System.out.println("discovery: " + Arrays.toString(ServerDiscovery.searchFallback()));
            String url = "https://localhost:443";
            System.out.println("unknown: " + register(url, "dev1", "nobody", "x"));
            System.out.println("blocked: " + register(url, "dev1", "carl", "carl123"));
            System.out.println("wrong pw: " + register(url, "dev1", "anna", "nope"));
            System.out.println("empty pw: " + register(url, "dev1", "anna", ""));
            System.out.println("pw disabled: " + register(url, "dev1", "dora", "dora123"));
            System.out.println("no server: " + register("https://localhost:9", "dev1", "anna", "anna123"));
            System.out.println("onprem port: " + register("https://127.0.0.1:8443", "dev1", "anna", "anna123"));
            System.out.println("ok: " + register(url, "dev1", "anna", "anna123"));
            AdminClient c = new AdminClient(ctx, "dev1");
            for (GeoLocation g : c.getRestrictedLocations())
                System.out.println("loc " + g.getLat() + "," + g.getLon() + " r=" + g.getRestrictedRadius() + " bypass=" + g.isAllowBypass());
            byte[] photo = c.getPhoto();
            System.out.println("photo " + photo.length + " blocked=" + c.isUserBlocked());
            System.out.println("verify in: " + verify("dev1", "#E0B090", 19.0402, 47.4979, null));
            System.out.println("verify wrong face: " + verify("dev1", "#4060A0", 19.0402, 47.4979, null));
            System.out.println("verify bypass: " + verify("dev1", "#E0B090", 19.2, 47.6, "Working from the client's office"));
            System.out.println("verify unknown pos: " + verify("dev1", "#E0B090", 1000, 1000, null));
            AdminClient c2 = new AdminClient(ctx, "dev1");
            List<EventLogReturnValue> logs = c2.getEventLogs(false, false, new Date(), 0, 10);
            for (EventLogReturnValue l : logs) System.out.println("log " + l.getEventTime() + " " + l.getEventTypeId() + " " + l.getDescription());
            System.out.println("page 1,1: " + c2.getEventLogs(false, false, new Date(), 1, 1).get(0).getDescription());
            System.out.println("yesterday: " + c2.getEventLogs(false, false, new Date(System.currentTimeMillis() - 86400000L), 0, 10).size());
            System.out.println("errors only: " + c2.getEventLogs(true, false, new Date(), 0, 10).size());
            try { new AdminClient(ctx, "dev2").getPhoto(); } catch (AdminClient.AdminException e) { System.out.println("dev2: " + e.getErrorCode() + " " + e.getMessage()); }
            System.out.println("verify dev2: " + verify("dev2", "#E0B090", 19.0402, 47.4979, null));
            AttendanceServer.v4.users.get(0).blocked = true;
            System.out.println("verify blocked: " + verify("dev1", "#E0B090", 19.0402, 47.4979, null));
            AdminClient c3 = new AdminClient(ctx, "dev1");
            System.out.println("isUserBlocked: " + c3.isUserBlocked());
            System.out.println("emil: " + register(url, "dev3", "emil", "emil123"));
            System.out.println("emil outside: " + verify("dev3", "#50B0B0", 19.2, 47.6, null));
            System.out.println("emil inside: " + verify("dev3", "#50B0B0", 19.0402, 47.4979, null));
        } finally {
            AttendanceServer.stop();
        }
    }
}
