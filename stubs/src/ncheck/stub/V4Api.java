// Stands in for the older (v4) attendance server that the app's AdminClient talks to (paths under
// /ncheck/IAdministratorService/, PascalCase JSON as AdminClient's converter writes it): the version
// check, device registration by user name and password, the active user, a day's event log, face
// verification events and their comments, kept in memory from the "v4Users" of stubs/seed.json.
package ncheck.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class V4Api implements HttpHandler {
    public static final String PREFIX = "/ncheck/IAdministratorService/";
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

    // The seed's users (tests may change them while the server runs), the registered devices and the events
    public final List<User> users;
    private final Map<String, Registration> devices = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private long nextId = 1;

    public static class User {
        public long id;
        public String login, password, name, photo;
        public List<String> faces = new ArrayList<>();
        public List<CloudApi.Area> restrictedLocations = new ArrayList<>();
        // deviceDisabled: an administrator has disabled the user's devices
        public boolean blocked, passwordLoginDisabled, shift, deviceDisabled;
        transient List<double[]> signatures = new ArrayList<>();
    }

    // A registered device: its user and the code issued to it (the old-version path's password)
    static class Registration {
        String login, credential;
    }

    static class Event {
        long id, type;
        User user;
        Date time;
        String description;

        Event(long id, User user, Date time, long type) {
            this.id = id;
            this.user = user;
            this.time = time;
            this.type = type;
            description = type == 1 ? "Check-in" : "Check-out";
        }
    }

    public V4Api(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile)) {
            users = new Gson().fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("v4Users"), new TypeToken<List<User>>() {}.getType());
        }
        for (User u : users) {
            u.signatures = FaceMatcher.faces(u.faces);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> q = CloudApi.query(exchange.getRequestURI().getRawQuery());
            JsonObject body = method.equals("PUT") ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
            String pair = CloudApi.credentials(exchange.getRequestHeaders().getFirst("Authorization"));
            String route = method + " " + path.replaceAll("/-?\\d+$", "/{id}");
            // The version check takes user:user; registration checks its own credentials; the rest takes
            // user:user or user:<a device's issued code>
            boolean device = pair.equals("user:user") || devices.values().stream().anyMatch(d -> pair.equals("user:" + d.credential));
            if (route.equals("GET version/isVersionSupported") ? !pair.equals("user:user") : !route.equals("PUT userdevices/{id}") && !device) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ncheck\"");
                CloudApi.send(exchange, 401, new byte[0], "text/plain");
                return;
            }
            switch (route) {
                case "GET version/isVersionSupported":
                    // This 4.x server supports 4.x clients
                    reply(exchange, null, envelope("Ok", String.valueOf(q.get("version")).startsWith("4.")));
                    return;
                case "PUT userdevices/{id}":
                    reply(exchange, "PutDeviceByUser", envelope("Ok", register(body, pair)));
                    return;
                case "GET users/info/params":
                    reply(exchange, null, activeUser(q));
                    return;
                case "GET raweventLogviews/rangefortask":
                    reply(exchange, null, eventLogs(q));
                    return;
                case "PUT VerifyUser":
                    reply(exchange, "VerifyUser", verify(body));
                    return;
                case "GET eventLogs/{id}":
                    Event event = event(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
                    reply(exchange, null, event == null ? envelope("Error", null) : envelope("Ok", CloudApi.map("EventLogId", event.id, "Description", event.description)));
                    return;
                case "PUT eventLogs/update":
                    JsonObject log = body.getAsJsonObject("log");
                    event = event(log.get("EventLogId").getAsLong());
                    if (event != null) {
                        event.description = CloudApi.str(log, "Description");
                    }
                    reply(exchange, "UpdateEventLog", envelope(event == null ? "Error" : "Ok", null));
                    return;
                default:
                    CloudApi.send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            CloudApi.send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    // PutDeviceByUser: with user:user the password is proven by its hash, on the old-version path by the
    // Basic credentials (login and raw password); Success records the device as the user's
    private Map<String, Object> register(JsonObject body, String pair) throws Exception {
        JsonObject entity = body.getAsJsonObject("entity");
        String code = entity == null ? null : CloudApi.str(entity, "DeviceCode");
        String login = CloudApi.str(body, "loginName");
        User user = user(login);
        String state = code == null || code.isEmpty() ? "Error" : user == null ? "UserNotFound"
                : user.passwordLoginDisabled ? "PasswordLoginDisabled"
                : !(pair.equals("user:user") ? hash(user.password).equals(String.valueOf(CloudApi.str(body, "password")).trim())
                : pair.equals(login + ":" + user.password)) ? "VerificationFailed"
                : user.blocked ? "UserBlocked" : "Success";
        if (!state.equals("Success")) {
            return CloudApi.map("TaskState", state);
        }
        Registration registration = new Registration();
        registration.login = login;
        registration.credential = UUID.randomUUID().toString();
        devices.put(code, registration);
        return CloudApi.map("TaskState", state, "DeviceCode", registration.credential);
    }

    // The password as the app sends it: Base64 of the MD5 of its ASCII bytes, each byte above 127 read as '?'
    static String hash(String password) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < md5.length; i++) {
            md5[i] = md5[i] < 0 ? (byte) '?' : md5[i];
        }
        return Base64.getEncoder().encodeToString(md5);
    }

    // The device's registered user: status, last event type, restricted locations and photo (errors carry a value)
    private Map<String, Object> activeUser(Map<String, String> q) {
        User user = user(q.get("userName"));
        if (user == null || !registeredFor(q.get("deviceCode"), user) || user.deviceDisabled) {
            return envelope(user == null ? "UserNotFound" : !registeredFor(q.get("deviceCode"), user) ? "DeviceNotFound" : "DeviceNotActivated", CloudApi.map());
        }
        Event last = last(user);
        List<Map<String, Object>> locations = user.restrictedLocations.stream().map(a -> CloudApi.map("Lat", a.latitude,
                "Lon", a.longitude, "AllowBypass", a.allowBypass, "RestrictedRadius", a.radius)).collect(Collectors.toList());
        return envelope("Ok", CloudApi.map("UserId", user.id, "Status", user.blocked ? "Blocked" : "Active",
                "LastEventId", last == null ? 0 : last.type,
                "AllRestrictedLocations", Boolean.parseBoolean(q.get("loadRestrictedLocations")) ? locations : null,
                "Photo", user.photo == null ? null : Base64.getEncoder().encodeToString(FaceMatcher.render(user.photo, 96, 96))));
    }

    // The user's events from the day of "from" through the day of "to", oldest first, count rows from
    // startIndex; every recorded event is a successful one, so asking for errors only lists none
    private Map<String, Object> eventLogs(Map<String, String> q) {
        User user = users.stream().filter(u -> String.valueOf(u.id).equals(q.get("userId"))).findFirst().orElse(null);
        String from = q.get("from"), to = q.get("to");
        if (user == null || from == null || to == null || from.length() < 10 || to.length() < 10) {
            return envelope("Error", null);
        }
        List<Map<String, Object>> rows = events(user).stream()
                .filter(e -> !Boolean.parseBoolean(q.get("showOnlyErrors")))
                .filter(e -> CloudApi.format(CloudApi.DAY, e.time).compareTo(from.substring(0, 10)) >= 0
                        && CloudApi.format(CloudApi.DAY, e.time).compareTo(to.substring(0, 10)) <= 0)
                .skip(Long.parseLong(q.get("startIndex"))).limit(Long.parseLong(q.get("count")))
                .map(e -> CloudApi.map("EventTime", CloudApi.format(DATE, e.time), "EventTypeId", e.type, "Description", e.description))
                .collect(Collectors.toList());
        return envelope("Ok", CloudApi.map("List", rows));
    }

    // VerifyUser: the device, blocked, where, whose face, a shift; then records the next type (check-in 1, check-out 2)
    private Map<String, Object> verify(JsonObject body) {
        User user = user(CloudApi.str(body.getAsJsonObject("knownUserData"), "LoginName"));
        Date time = CloudApi.parse(DATE, CloudApi.str(body, "timeStamp"));
        if (user == null || time == null) {
            return envelope(user == null ? "UserNotFound" : "Error", null);
        }
        String status = !registeredFor(CloudApi.str(body, "deviceCode"), user) ? "DeviceNotFound"
                : user.deviceDisabled ? "DeviceNotActivated" : user.blocked ? "UserBlocked"
                : !locationAllowed(user, CloudApi.num(body, "locLat"), CloudApi.num(body, "locLon")) ? "LocationRestricted"
                : !faceMatches(user, body.getAsJsonObject("idData").getAsJsonArray("List")) ? "VerificationFailed"
                : !user.shift ? "TasksNotFound" : "EnrolledForEvent";
        if (!status.equals("EnrolledForEvent")) {
            return envelope("Ok", CloudApi.map("Status", status));
        }
        Event last = last(user);
        Event event = new Event(nextId++, user, time, last != null && last.type == 1 ? 2 : 1);
        events.add(event);
        List<Long> hours = List.of(worked(user, d -> CloudApi.format(CloudApi.DAY, d), time), worked(user, CloudApi::week, time),
                worked(user, d -> CloudApi.format("yyyy-MM", d), time));
        return envelope("Ok", CloudApi.map("Status", status, "InsertedId", event.id, "Events", List.of(CloudApi.map("EventId", event.type)),
                "UserName", user.name, "TimeStamp", CloudApi.format(DATE, time), "WorkHoursSec", hours));
    }

    // No restriction, inside a circle, or a circle that may be bypassed (the app asks for the comment and
    // adds it to the event afterwards); 1000 marks an unknown position
    private static boolean locationAllowed(User user, double lat, double lon) {
        return user.restrictedLocations.isEmpty() || user.restrictedLocations.stream().anyMatch(a -> a.allowBypass
                || lat != 1000 && CloudApi.metres(lat, lon, a.latitude, a.longitude) <= a.radius);
    }

    // The identification picture lies within the threshold of one of the user's enrolled faces
    private static boolean faceMatches(User user, JsonArray idData) {
        String data = idData.size() == 0 ? null : CloudApi.str(idData.get(0).getAsJsonObject(), "IdentificationValue");
        BufferedImage image = data == null ? null : FaceMatcher.decode(Base64.getMimeDecoder().decode(data));
        return image != null && FaceMatcher.nearest(FaceMatcher.signature(image), Map.of(user, user.signatures)) != null;
    }

    // Seconds from each check-in to the user's next event when that is a check-out, in the time's period
    private long worked(User user, Function<Date, String> period, Date time) {
        List<Event> list = events(user);
        long sum = 0;
        for (int i = 0; i + 1 < list.size(); i++) {
            if (list.get(i).type == 1 && list.get(i + 1).type == 2 && period.apply(list.get(i).time).equals(period.apply(time))) {
                sum += (list.get(i + 1).time.getTime() - list.get(i).time.getTime()) / 1000;
            }
        }
        return sum;
    }

    private boolean registeredFor(String deviceCode, User user) {
        Registration registration = devices.get(deviceCode);
        return registration != null && registration.login.equals(user.login);
    }

    private User user(String login) {
        return users.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    private List<Event> events(User user) {
        return events.stream().filter(e -> e.user == user).sorted(Comparator.comparing(e -> e.time)).collect(Collectors.toList());
    }

    private Event last(User user) {
        List<Event> list = events(user);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private Event event(long id) {
        return events.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    private static Map<String, Object> envelope(String code, Object value) {
        return CloudApi.map("Code", code, "ReturnValue", value);
    }

    // A bare envelope, or {"<operation>Result": envelope} for a wrapped operation
    private static void reply(HttpExchange exchange, String operation, Map<String, Object> envelope) throws IOException {
        CloudApi.reply(exchange, operation == null ? envelope : CloudApi.map(operation + "Result", envelope));
    }
}
