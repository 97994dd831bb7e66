// Stands in for the device API of the current attendance server (what the app's DataService calls,
// protocol in DataService's class comment): registration by token, ping, events, pictures,
// self-enrolment, rosters, event pages, work-hour reports and multiface identification, kept in
// memory from stubs/seed.json.
package ncheck.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CloudApi implements HttpHandler {
    public static final String PREFIX = "/api/v5/";
    static final String TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    static final String DAY = "yyyy-MM-dd";
    static final long MAX_CLOCK_SKEW_MS = 10 * 60 * 1000;

    public final Seed seed;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (src, type, ctx) -> new JsonPrimitive(Base64.getEncoder().encodeToString(src)))
            .create();
    private final List<Event> events = new ArrayList<>();
    private final Map<Long, Unidentified> unidentified = new HashMap<>();
    private long nextId = 1000;
    // The stand-in's clock runs this far ahead of the machine's; tests move it to record events on other days
    public long clockOffsetMs;

    // The seed file's model; tests may change it (e.g. a device setting) while the server runs
    public static class Seed {
        public List<Token> tokens;
        public List<Device> devices;
        public List<Person> persons;
    }

    public static class Token {
        public String token;
        public long device;
        public String expires;
        public boolean compatible = true;
    }

    public static class Device {
        public long id;
        public String name;
        public boolean personal;
        public long person;
        public List<Long> roster = new ArrayList<>();
        public Map<String, String> settings = new HashMap<>();
        public List<Area> restrictedLocations = new ArrayList<>();
        // Set by the registration and the ping
        public String deviceCode, credential, model, os, appVersion;
    }

    public static class Area {
        public double latitude, longitude, radius;
        public boolean allowBypass;
    }

    public static class Person {
        public long id;
        public String firstName, lastName, email, employeeCode, thumbnail, shiftStart;
        public List<String> faces = new ArrayList<>();
        public int shiftSpanSeconds;
        public boolean blocked;
        transient byte[] thumbnailJpeg;
        transient List<double[]> signatures = new ArrayList<>();
    }

    // A picture a device uploads for an event or an attempt
    static class Capture {
        long deviceId;
        byte[] image;
    }

    static class Event extends Capture {
        long id, personId, timeZone;
        String type, comment;
        Date time;
        boolean cancelled;
    }

    // An attempt nobody was identified for; personId is the device's person on a personal device
    static class Unidentified extends Capture {
        Long personId;
    }

    public CloudApi(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        for (Person p : seed.persons) {
            p.signatures = FaceMatcher.faces(p.faces);
            p.thumbnailJpeg = p.thumbnail == null ? null : FaceMatcher.render(p.thumbnail, 96, 96);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = null;
            if (!method.equals("GET")) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                body = json.isJsonObject() ? json.getAsJsonObject() : null;
            }
            if (path.equals("devices/register")) {
                reply(exchange, register(exchange.getRequestHeaders().getFirst("Host"), body));
                return;
            }
            Device device = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (device == null) {
                reply(exchange, response(null, "DEVICE_NOT_REGISTERED", "Unknown device or credential"));
                return;
            }
            String[] p = path.split("/");
            String route = method + " " + path.replaceAll("/\\d+", "/{id}");
            switch (route) {
                case "POST devices/ping":
                    device.model = str(body, "model");
                    device.os = str(body, "os");
                    device.appVersion = str(body, "appVersion");
                    reply(exchange, response(view(device), "SUCCESS", null));
                    return;
                case "GET devices/persons":
                    reply(exchange, response(map("data", roster(device).stream().map(this::person).collect(Collectors.toList())), "SUCCESS", null));
                    return;
                case "POST events":
                    reply(exchange, registerEvent(device, body, query.get("personId")));
                    return;
                case "GET events":
                    reply(exchange, events(device, query));
                    return;
                case "POST events/cancel-last":
                    reply(exchange, cancelLast(device));
                    return;
                case "PUT events/{id}/image":
                case "PUT unidentified/{id}/image":
                    long id = Long.parseLong(p[1]);
                    Capture capture = p[0].equals("events") ? event(device, id) : unidentified(device, id);
                    if (capture != null) {
                        capture.image = bytes(body);
                    }
                    reply(exchange, capture != null ? response(true, "SUCCESS", null) : response(false, "ERROR", "Unknown " + p[0]));
                    return;
                case "GET unidentified/{id}/image-id":
                    Unidentified attempt = unidentified(device, Long.parseLong(p[1]));
                    reply(exchange, attempt != null && attempt.image != null ? response(p[1], "SUCCESS", null) : response(null, "ERROR", "No image"));
                    return;
                case "POST unidentified/{id}/enroll":
                    reply(exchange, enroll(device, Long.parseLong(p[1])));
                    return;
                case "GET persons/{id}/thumbnail":
                    Person person = rosterPerson(device, Long.parseLong(p[1]));
                    reply(exchange, person == null ? response(null, "ERROR", "Unknown person")
                            : response(person.thumbnailJpeg == null ? null : Base64.getEncoder().encodeToString(person.thumbnailJpeg), "SUCCESS", null));
                    return;
                case "GET reports/work-hours":
                    reply(exchange, report(device, query));
                    return;
                case "POST multiface/identify":
                    reply(exchange, identifyGroup(device, body));
                    return;
                case "GET images/{id}":
                    // An unidentified attempt's picture: its image id is the attempt's id
                    attempt = unidentified(device, Long.parseLong(p[1]));
                    byte[] image = attempt == null ? null : attempt.image;
                    send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/jpeg");
                    return;
                default:
                    send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    // A token is valid on the host of its region: cloud-cn.example for region 1, any other host for none
    private Map<String, Object> register(String host, JsonObject body) {
        String text = str(body, "token") == null ? "" : str(body, "token").trim();
        String regionDigits = text.length() > 7 ? text.substring(0, text.length() - 7) : "";
        int region = regionDigits.matches("\\d+") ? Integer.parseInt(regionDigits) : 0;
        int hostRegion = host != null && host.startsWith("cloud-cn.") ? 1 : 0;
        Token token = seed.tokens.stream().filter(t -> t.token.equals(text)).findFirst().orElse(null);
        if (token == null || region != hostRegion) {
            return response(null, "INVALID_TOKEN", "Unknown token");
        }
        if (!token.compatible) {
            return response(null, "REGISTRATION_NOT_ALLOWED", "The token is not for this kind of device");
        }
        if (format(DAY, new Date()).compareTo(token.expires) > 0) {
            return response(null, "TOKEN_EXPIRED", "The token expired on " + token.expires);
        }
        Device device = seed.devices.stream().filter(d -> d.id == token.device).findFirst().get();
        JsonObject sent = body.getAsJsonObject("device");
        device.deviceCode = str(sent, "deviceCode");
        device.model = str(sent, "model");
        device.os = str(sent, "os");
        device.appVersion = str(sent, "appVersion");
        device.credential = UUID.randomUUID().toString();
        return response(view(device), "SUCCESS", null);
    }

    private Device authenticate(String authorization) {
        String pair = credentials(authorization);
        for (Device d : seed.devices) {
            if (d.credential != null && pair.equals(d.deviceCode + ":" + d.credential)) {
                return d;
            }
        }
        return null;
    }

    // The order of the checks: clock, location, who it is, may they, which type
    private Map<String, Object> registerEvent(Device device, JsonObject data, String personId) {
        Date time = parse(TIME, str(data, "time"));
        if (time == null || Math.abs(time.getTime() - System.currentTimeMillis() - clockOffsetMs) > MAX_CLOCK_SKEW_MS) {
            return response(null, "INVALID_CLIENT_TIME", "The device clock is off");
        }
        String bypass = str(data, "bypass");
        if (!device.restrictedLocations.isEmpty() && !locationAllowed(device, num(data, "lat"), num(data, "lon"), bypass)) {
            return response(null, "LOCATION_RESTRICTED", "Outside the allowed locations");
        }
        List<Person> candidates = roster(device);
        String code = str(data, "employeeCode");
        JsonArray idData = data.has("registerEventIdData") ? data.getAsJsonArray("registerEventIdData") : new JsonArray();
        Person person;
        if (personId != null) {
            person = rosterPerson(device, Long.parseLong(personId));
            if (person == null) {
                return response(null, "ERROR", "Not on this device's roster");
            }
        } else if (code != null) {
            person = candidates.stream().filter(p -> code.equals(p.employeeCode)).findFirst().orElse(null);
            if (person == null) {
                return response(null, "NO_MATCH_FOUND", "Unknown employee code");
            }
        } else if (idData.size() == 0 && device.personal && Boolean.parseBoolean(device.settings.get("ALLOW_WITHOUT_BIOMETRIC"))) {
            person = person(device.person); // a personal device may record without biometrics
        } else {
            BufferedImage image = idData.size() == 0 ? null : FaceMatcher.decode(bytes(idData.get(0).getAsJsonObject()));
            if (image == null) {
                return response(null, "FAILED_TO_EXTRACT", "No face picture");
            }
            Map<Person, List<double[]>> enrolled = candidates.stream().filter(p -> !p.signatures.isEmpty())
                    .collect(Collectors.toMap(p -> p, p -> p.signatures, (a, b) -> a, LinkedHashMap::new));
            if (enrolled.isEmpty()) {
                return failedAttempt(device, "NO_TEMPLATES_AVAILABLE");
            }
            person = FaceMatcher.nearest(FaceMatcher.signature(image), enrolled);
            if (person == null) {
                return failedAttempt(device, "NO_MATCH_FOUND");
            }
        }
        if (person.blocked) {
            return response(null, "ATTENDANCE_NOT_ALLOWED", "Blocked on this device");
        }
        if (person.shiftStart == null) {
            return response(null, "TASK_NOT_AVAILABLE", "No shift assigned");
        }
        Event last = lastEvent(person.id);
        String asked = str(data, "eventType");
        if (asked != null && last != null && asked.equals(last.type) && format(DAY, last.time).equals(format(DAY, time))) {
            return response(null, "ALREADY_" + asked, "Already " + asked.toLowerCase() + " today");
        }
        Event event = new Event();
        event.id = nextId++;
        event.personId = person.id;
        event.deviceId = device.id;
        event.type = asked != null ? asked : last != null && last.type.equals("CHECKIN") ? "CHECKOUT" : "CHECKIN";
        event.time = time;
        event.timeZone = (long) num(data, "timezone");
        event.comment = bypass == null || bypass.isEmpty() ? null : bypass;
        events.add(event);
        Map<String, Object> summary = map("daySeconds", worked(person.id, d -> format(DAY, d)).getOrDefault(format(DAY, time), 0L),
                "weekSeconds", worked(person.id, CloudApi::week).getOrDefault(week(time), 0L),
                "monthSeconds", worked(person.id, d -> format("yyyy-MM", d)).getOrDefault(format("yyyy-MM", time), 0L));
        return response(map("eventLog", eventlog(event), "summary", summary, "errorEventId", 0), "SUCCESS", null);
    }

    // Inside a circle, or outside a bypassable one with a comment
    private static boolean locationAllowed(Device device, double lat, double lon, String bypass) {
        for (Area area : device.restrictedLocations) {
            if (metres(lat, lon, area.latitude, area.longitude) <= area.radius
                    || area.allowBypass && bypass != null && !bypass.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Keeps the attempt so its picture can be uploaded and enrolled; the reply carries its id
    private Map<String, Object> failedAttempt(Device device, String status) {
        Unidentified attempt = new Unidentified();
        attempt.deviceId = device.id;
        attempt.personId = device.personal ? device.person : null;
        long id = nextId++;
        unidentified.put(id, attempt);
        return response(map("errorEventId", id), status, "Not identified");
    }

    // The device's most recent event is cancelled unless it already is
    private Map<String, Object> cancelLast(Device device) {
        Event last = events.stream().filter(e -> e.deviceId == device.id).reduce((a, b) -> b).orElse(null);
        if (last == null || last.cancelled) {
            return response(null, "NO_TASK_TO_ABORT", "Nothing to cancel");
        }
        last.cancelled = true;
        return response(last.id, "SUCCESS", null);
    }

    private Map<String, Object> enroll(Device device, long attemptId) {
        Unidentified attempt = unidentified(device, attemptId);
        if (attempt == null || attempt.personId == null) {
            return response(null, "ERROR", "No person to enrol for this attempt");
        }
        BufferedImage image = FaceMatcher.decode(attempt.image);
        if (image == null) {
            return response("EXTRACTION_ERROR", "SUCCESS", null);
        }
        double[] signature = FaceMatcher.signature(image);
        Map<Person, List<double[]>> others = seed.persons.stream().filter(p -> p.id != attempt.personId && !p.signatures.isEmpty())
                .collect(Collectors.toMap(p -> p, p -> p.signatures));
        if (FaceMatcher.nearest(signature, others) != null) {
            return response("DUPLICATE_FOUND", "SUCCESS", null);
        }
        person(attempt.personId).signatures.add(signature);
        return response("OK", "SUCCESS", null);
    }

    // Events of a roster person in the times [from, to), oldest first, one page (1-based)
    private Map<String, Object> events(Device device, Map<String, String> query) {
        Person person = rosterPerson(device, Long.parseLong(query.get("personId")));
        Date from = parse(TIME, query.get("from")), to = parse(TIME, query.get("to"));
        if (person == null || from == null || to == null) {
            return response(null, "ERROR", "Bad query");
        }
        int page = Integer.parseInt(query.get("page")), size = Integer.parseInt(query.get("pageSize"));
        List<Map<String, Object>> rows = personEvents(person.id).stream()
                .filter(e -> !e.time.before(from) && e.time.before(to))
                .skip((long) (page - 1) * size).limit(size).map(this::eventlog).collect(Collectors.toList());
        return response(map("data", rows), "SUCCESS", null);
    }

    // Worked seconds per period for every period touching [from, to] (days, both included)
    private Map<String, Object> report(Device device, Map<String, String> query) {
        Person person = rosterPerson(device, Long.parseLong(query.get("personId")));
        Date from = parse(DAY, query.get("from")), to = parse(DAY, query.get("to"));
        if (person == null || from == null || to == null) {
            return response(null, "ERROR", "Bad query");
        }
        Function<Date, String> period = query.get("group").equals("WEEKLY") ? CloudApi::week
                : query.get("group").equals("MONTHLY") ? d -> format("yyyy-MM", d) : d -> format(DAY, d);
        Map<String, Long> sums = worked(person.id, period);
        Map<String, Long> rows = new LinkedHashMap<>();
        Calendar day = Calendar.getInstance();
        for (day.setTime(from); !day.getTime().after(to); day.add(Calendar.DAY_OF_MONTH, 1)) {
            rows.put(period.apply(day.getTime()), sums.getOrDefault(period.apply(day.getTime()), 0L));
        }
        return response(rows.entrySet().stream().map(r -> map("period", r.getKey(), "seconds", r.getValue()))
                .collect(Collectors.toList()), "SUCCESS", null);
    }

    // Each face tile of the group picture, with the roster person it matches (0 for nobody)
    private Map<String, Object> identifyGroup(Device device, JsonObject data) {
        BufferedImage image = FaceMatcher.decode(bytes(data));
        if (image == null) {
            return response(null, "FAILED_TO_EXTRACT", "No picture");
        }
        Map<Long, List<double[]>> enrolled = roster(device).stream().filter(p -> !p.signatures.isEmpty())
                .collect(Collectors.toMap(p -> p.id, p -> p.signatures));
        List<Map<String, Object>> faces = new ArrayList<>();
        for (Rectangle r : FaceMatcher.tiles(image)) {
            Long id = FaceMatcher.nearest(FaceMatcher.signature(image, r), enrolled);
            faces.add(map("systemId", id == null ? 0L : id, "face", FaceMatcher.crop(image, r)));
        }
        return response(faces, "SUCCESS", null);
    }

    // Seconds from each check-in to the person's next event when that is a check-out, per period of the check-in
    private Map<String, Long> worked(long personId, Function<Date, String> period) {
        List<Event> list = personEvents(personId);
        Map<String, Long> sums = new HashMap<>();
        for (int i = 0; i + 1 < list.size(); i++) {
            if (list.get(i).type.equals("CHECKIN") && list.get(i + 1).type.equals("CHECKOUT")) {
                sums.merge(period.apply(list.get(i).time), (list.get(i + 1).time.getTime() - list.get(i).time.getTime()) / 1000, Long::sum);
            }
        }
        return sums;
    }

    // The Monday of the date's week
    static String week(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return format(DAY, c.getTime());
    }

    private List<Event> personEvents(long personId) {
        return events.stream().filter(e -> e.personId == personId && !e.cancelled)
                .sorted(Comparator.comparing(e -> e.time)).collect(Collectors.toList());
    }

    private Event lastEvent(long personId) {
        List<Event> list = personEvents(personId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private Event event(Device device, long id) {
        return events.stream().filter(e -> e.id == id && e.deviceId == device.id).findFirst().orElse(null);
    }

    private Unidentified unidentified(Device device, long id) {
        Unidentified attempt = unidentified.get(id);
        return attempt != null && attempt.deviceId == device.id ? attempt : null;
    }

    private List<Person> roster(Device device) {
        return device.personal ? List.of(person(device.person))
                : device.roster.stream().map(this::person).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Person rosterPerson(Device device, long id) {
        return roster(device).stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private Person person(long id) {
        return seed.persons.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    // The app's DeviceView: headers are the device name and the person (or "Group device")
    private Map<String, Object> view(Device d) {
        Person person = d.personal ? person(d.person) : null;
        return map("device", map("id", d.id, "deviceCode", d.deviceCode, "model", d.model, "os", d.os, "appVersion", d.appVersion),
                "person", person == null ? null : person(person),
                "thumbnail", person == null ? null : person.thumbnailJpeg,
                "personal", d.personal,
                "settings", d.settings,
                "headers", List.of(d.name, person == null ? "Group device" : person.firstName + " " + person.lastName),
                "restrictedLocations", d.restrictedLocations,
                "credential", d.credential);
    }

    private Map<String, Object> person(Person p) {
        return map("systemId", p.id, "firstName", p.firstName, "lastName", p.lastName, "email", p.email,
                "employeeCode", p.employeeCode, "thumbnail", p.thumbnailJpeg);
    }

    // The app's Eventlog: eventTime in UTC (the client's local time less its offset); the shift starts on the event's day
    private Map<String, Object> eventlog(Event e) {
        Person p = person(e.personId);
        return map("eventId", e.id, "eventType", e.type, "eventTime", format(TIME, new Date(e.time.getTime() - e.timeZone * 1000)), "eventTimeZone", e.timeZone,
                "shiftStart", format(DAY, e.time) + " " + p.shiftStart + ".000", "shiftSpanSeconds", p.shiftSpanSeconds,
                "person", person(p), "comment", e.comment);
    }

    static Map<String, Object> response(Object value, String status, String message) {
        return map("returnValue", value, "statusCode", status, "message", message);
    }

    // A map of key-value pairs that keeps their order and allows null values
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static void reply(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    // Closes the connection after each reply, so a client always meets the current certificate
    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // A number (or a numeric string); 1000, the apps' mark of an unknown position, when absent
    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 1000 : e.getAsDouble();
    }

    // "user:password" of a Basic Authorization header, or ""
    static String credentials(String authorization) {
        return authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    }

    // The Base64 rawData of an EventIdData
    private static byte[] bytes(JsonObject o) {
        String data = str(o, "rawData");
        return data == null ? null : Base64.getMimeDecoder().decode(data);
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    static Date parse(String pattern, String text) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
