package app.core.data.api.account;

import android.net.Uri;

import app.mobile.attendance.core.util.Settings;

/**
 * What the personal (v4) screen shows about the registration, read from the v4 Settings.
 */
public class RegistrationInfo {

    // "login@server host"
    public static String getRegisteredTo() {
        return Settings.getUserName() + "@" + Uri.parse(Settings.getServerUrl()).getHost();
    }

    public static String getRegistrationMode() {
        return Settings.getServerUrl();
    }

    // The last event's type id: 1 = checked in, 2 = checked out, 0 = unknown
    public static long getPersonStatus() {
        long lastEventId = Settings.getLastEventId();
        return lastEventId == 1L || lastEventId == 2L ? lastEventId : 0L;
    }
}
