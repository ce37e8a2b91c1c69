/*
 * Stands in for the carrier's servers (mobile support, lookup and status update services, and the
 * reverse-geocoding web service), which can't be reached from here. It is written from the app's
 * callers: APIHandler and PlaceAPI for the paths, request fields and reply envelope, and the
 * activities and services that read the replies for the field names, types and nesting. Every
 * answer is computed from the request and from in-memory state loaded at start from
 * stubs/carrier-data.json (system property evvelio.server.data overrides the path). It listens on
 * 127.0.0.1 only. The app is pointed at it with the system property evvelio.server = baseUrl().
 *
 * Start it alone (optional argument: the port, 8080 by default; it prints its base URL):
 *   mvn -q test-compile exec:exec -Dexec.executable=java "-Dexec.args=-cp %classpath com.evvelio.stubserver.CarrierServer"
 * or, once the pom's exec plugin takes its mainClass from the exec.mainClass property,
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.evvelio.stubserver.CarrierServer
 */
package com.evvelio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every request on one handler that routes by path while holding a single lock, so the
 * in-memory data tree and the ping and status lists change one request at a time. Handlers check
 * the request through device and billOf, which add messages and return null on failure. answer
 * turns any message of severity 20 or more into a 400 that carries only the envelope; otherwise it
 * attaches the envelope to a 200 body. Geocoding is answered for any method, while every other
 * path needs a POST with a JSON object body. The public views for tests return deep copies taken
 * under the same lock.
 */
public class CarrierServer {

    private static final String MOBILE = "/svc/mobilesupport/api";
    private static final String LOOKUP = "/svc/ui/lookup";
    private static final String STATUS = "/svc/stsupd/rpc";
    private static final String GEOCODE = "/maps/api/geocode/json";

    private static final String NOT_RECORDED = "0001-01-01T00:00:00";
    /** The stop update entry flags: each has allowX and requireX, false unless the data says true. */
    private static final String[] ENTRY_FLAGS = {"Comment", "DateTime", "LateReason", "SignedFor",
            "CustomerResource", "WeightPieces", "ETA", "Exception", "ScheduledDeparture"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Object lock = new Object();
    private final JsonObject db;
    private final List<JsonObject> pings = new ArrayList<>();
    private final List<JsonObject> applicationStatuses = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private CarrierServer(JsonObject data, int port) throws IOException {
        db = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "carrier-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 picks a free port). */
    public static CarrierServer start(int port) throws IOException {
        String path = System.getProperty("evvelio.server.data", "stubs/carrier-data.json");
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        CarrierServer carrierServer = new CarrierServer(data, port);
        carrierServer.server.start();
        return carrierServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final CarrierServer carrierServer = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(carrierServer::stop));
        System.out.println(carrierServer.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- read-only views for tests

    /** A copy of the whole data and state: phones, tractors, freight bills with their stops. */
    public JsonObject state() {
        synchronized (lock) {
            JsonObject copy = db.deepCopy();
            JsonArray p = new JsonArray();
            for (JsonObject o : pings) p.add(o.deepCopy());
            copy.add("pings", p);
            JsonArray a = new JsonArray();
            for (JsonObject o : applicationStatuses) a.add(o.deepCopy());
            copy.add("applicationStatuses", a);
            return copy;
        }
    }

    /** Every location received by /submitLocations, in arrival order, with phoneNumber and receivedAt. */
    public List<JsonObject> pings() {
        synchronized (lock) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject o : pings) copy.add(o.deepCopy());
            return copy;
        }
    }

    public List<JsonObject> applicationStatuses() {
        synchronized (lock) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject o : applicationStatuses) copy.add(o.deepCopy());
            return copy;
        }
    }

    public boolean isAccepted(String freightBillNumber) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            return bill != null && bool(bill, "accepted");
        }
    }

    public boolean isDeclined(String freightBillNumber) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            return bill != null && bool(bill, "declined");
        }
    }

    /** The phone number the bill is assigned to, "" when none. */
    public String assignedTo(String freightBillNumber) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            return bill == null ? "" : str(bill, "assignedTo");
        }
    }

    public boolean isRegistered(String phoneNumber) {
        synchronized (lock) {
            JsonObject phone = findPhone(digits(phoneNumber));
            return phone != null && !str(phone, "registeredDeviceID").isEmpty();
        }
    }

    public boolean termsAccepted(String phoneNumber) {
        synchronized (lock) {
            JsonObject phone = findPhone(digits(phoneNumber));
            return phone != null && hasAcceptedTerms(phone);
        }
    }

    public boolean isSuspended(String phoneNumber) {
        synchronized (lock) {
            JsonObject phone = findPhone(digits(phoneNumber));
            return phone != null && bool(phone, "suspended");
        }
    }

    public String lockStatus(String phoneNumber) {
        synchronized (lock) {
            JsonObject phone = findPhone(digits(phoneNumber));
            return phone == null ? "" : str(phone, "lockdownStatus");
        }
    }

    /** OUTOFSERVICE or AVAILABLE, "" for an unknown tractor. */
    public String tractorStatus(String tractor) {
        synchronized (lock) {
            JsonObject t = obj(db, "tractors").getAsJsonObject(tractor);
            return t == null ? "" : str(t, "status");
        }
    }

    /** Status of one rate confirmation version (S, C, R, X), "" when there is none. */
    public String crcStatus(String freightBillNumber, String version) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            JsonObject v = bill == null ? null : findCrcVersion(bill, version);
            return v == null ? "" : str(v, "status");
        }
    }

    public int advancedAmount(String freightBillNumber) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            return bill == null || !bill.has("tripAdvance") ? 0 : integer(obj(bill, "tripAdvance"), "alreadyAdvanceAmount");
        }
    }

    /** stopIndex counts from 1 as in the replies. */
    public boolean isUpdateCompleted(String freightBillNumber, int stopIndex, String statusUpdateCode) {
        synchronized (lock) {
            JsonObject bill = findBill(freightBillNumber);
            if (bill == null || stopIndex < 1 || stopIndex > arr(bill, "stops").size()) return false;
            JsonObject stop = arr(bill, "stops").get(stopIndex - 1).getAsJsonObject();
            for (JsonElement e : arr(stop, "stopUpdates")) {
                JsonObject su = e.getAsJsonObject();
                if (statusUpdateCode.equals(activityCode(su)) && bool(su, "updateCompleted")) return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        try {
            synchronized (lock) {
                reply = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), readBody(exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Messages m = new Messages();
            m.general("SYS9000", 30, "The server could not process the request: " + e);
            reply = new Reply(500, messagesOnly(m));
        }
        System.out.println("[carrier-server] " + exchange.getRequestMethod() + " " + path + " -> " + reply.status);
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply route(String method, String path, String query, String body) {
        if (path.equals(GEOCODE)) {
            return geocode(query);
        }
        if (!method.equals("POST")) {
            Messages m = new Messages();
            m.general("SYS9001", 30, method + " is not supported on " + path + ".");
            return new Reply(405, messagesOnly(m));
        }
        JsonObject req;
        try {
            JsonElement parsed = new JsonParser().parse(body);
            req = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null) {
            Messages m = new Messages();
            m.general("SYS9002", 30, "The request body is not a JSON object.");
            return new Reply(400, messagesOnly(m));
        }
        switch (path) {
            case MOBILE + "/register": return register(req);
            case MOBILE + "/acceptTerms": return acceptTerms(req);
            case MOBILE + "/login": return login(req);
            case MOBILE + "/logout": return logout(req);
            case MOBILE + "/applicationStatus": return applicationStatus(req);
            case MOBILE + "/assignFreightBill": return assignFreightBill(req);
            case LOOKUP + "/refreshCache": return refreshCache(req);
            case LOOKUP + "/cityLocations": return cityLocations(req);
            case STATUS + "/getAuthorizedFreightBillInfo": return freightBillList(req);
            case STATUS + "/getFreightBillDetailGPS": return freightBillDetail(req);
            case STATUS + "/submitFreightBillAcceptDecline": return acceptDecline(req);
            case STATUS + "/submitStatusUpdate": return submitStatusUpdate(req);
            case STATUS + "/updateLockStatus": return updateLockStatus(req);
            case STATUS + "/submitLocations": return submitLocations(req);
            case STATUS + "/getActiveCarrierRateConfirmation": return activeRateConfirmation(req);
            case STATUS + "/getCarrierRateConfirmationByVersion": return rateConfirmationByVersion(req);
            case STATUS + "/getCarrierRateConfirmationHistory": return rateConfirmationHistory(req);
            case STATUS + "/acceptDeclineCarrierRateConfirmation": return acceptDeclineRateConfirmation(req);
            case STATUS + "/getCarrierRateConfirmationCaveats": return rateConfirmationCaveats(req);
            case STATUS + "/requestPreTripAdvance": return tripAdvance(req);
            default:
                Messages m = new Messages();
                m.general("SYS9004", 30, "There is no service at " + path + ".");
                return new Reply(404, messagesOnly(m));
        }
    }

    // ---------------------------------------------------------------- message envelope

    /**
     * The reply envelope the app reads (GenerateErrorMessage): messages.hasMessages, the
     * nonPropertyMessages array and one message object per request field, each message with text,
     * messageType, severity and code. "references" holds an array of messages.
     */
    private static final class Messages {
        final boolean generalOnly;
        final JsonArray nonProperty = new JsonArray();
        final JsonObject property = new JsonObject();
        int maxSeverity = -1;

        Messages() {
            this(false);
        }

        /** generalOnly: field messages go to nonPropertyMessages too (the city search reads only those). */
        Messages(boolean generalOnly) {
            this.generalOnly = generalOnly;
        }

        void general(String code, int severity, String text) {
            nonProperty.add(message(code, severity, text));
            maxSeverity = Math.max(maxSeverity, severity);
        }

        void field(String field, String code, int severity, String text) {
            if (generalOnly) {
                general(code, severity, text);
                return;
            }
            property.add(field, message(code, severity, text));
            maxSeverity = Math.max(maxSeverity, severity);
        }

        void reference(String code, int severity, String text) {
            if (!property.has("references")) property.add("references", new JsonArray());
            property.getAsJsonArray("references").add(message(code, severity, text));
            maxSeverity = Math.max(maxSeverity, severity);
        }

        boolean isEmpty() {
            return maxSeverity < 0;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("hasMessages", !isEmpty());
            o.add("nonPropertyMessages", nonProperty.deepCopy());
            for (String key : property.keySet()) o.add(key, property.get(key).deepCopy());
            return o;
        }

        private static JsonObject message(String code, int severity, String text) {
            JsonObject o = new JsonObject();
            o.addProperty("text", text);
            o.addProperty("messageType", severity >= 30 ? "Error" : severity >= 20 ? "Warning" : "Information");
            o.addProperty("severity", severity);
            o.addProperty("code", code);
            return o;
        }
    }

    private static JsonObject messagesOnly(Messages m) {
        JsonObject o = new JsonObject();
        o.add("messages", m.toJson());
        return o;
    }

    /** Errors (severity 20 and up) answer 400 with the messages; notices ride along a 200 body. */
    private static Reply answer(JsonObject body, Messages m) {
        if (!m.isEmpty() && m.maxSeverity >= 20) {
            return new Reply(400, messagesOnly(m));
        }
        body.add("messages", m.toJson());
        return new Reply(200, body);
    }

    // ---------------------------------------------------------------- phones

    private JsonObject findPhone(String number) {
        if (number.isEmpty()) return null;
        for (JsonElement e : arr(db, "phones")) {
            if (digits(str(e.getAsJsonObject(), "phoneNumber")).equals(number)) return e.getAsJsonObject();
        }
        return null;
    }

    private boolean hasAcceptedTerms(JsonObject phone) {
        return str(obj(db, "terms"), "version").equals(str(phone, "termsAcceptedVersion"));
    }

    /** The phone of a request that must come from its registered device; null after adding messages. */
    private JsonObject device(JsonObject req, Messages m, boolean needTerms) {
        String number = digits(str(req, "phoneNumber"));
        if (number.isEmpty()) {
            m.field("phoneNumber", "MOB1000", 30, "Phone number is required.");
            return null;
        }
        JsonObject phone = findPhone(number);
        if (phone == null) {
            m.field("phoneNumber", "MOB1004", 30, "Phone number " + number + " is not set up for Carrier Connect. Contact your agent.");
            return null;
        }
        String registered = str(phone, "registeredDeviceID");
        if (registered.isEmpty()) {
            m.field("phoneNumber", "MOB1001", 30, "Phone number " + number + " is not registered. Register it in Settings.");
            return null;
        }
        if (!registered.equals(str(req, "deviceID"))) {
            m.field("deviceID", "MOB1002", 30, "Phone number " + number + " is registered on another device. Register it again on this device.");
            return null;
        }
        if (needTerms && !hasAcceptedTerms(phone)) {
            m.general("MOB1003", 30, "The terms and conditions have not been accepted. Register the phone again to review them.");
            return null;
        }
        return phone;
    }

    private boolean gpsEnabled(JsonObject phone) {
        return !str(phone, "registeredDeviceID").isEmpty()
                && !bool(phone, "suspended") && bool(phone, "gpsTrackingEnabled");
    }

    /** True while tracking is suspended and the return time the driver gave has passed. */
    private boolean wakeGPS(JsonObject phone) {
        if (!bool(phone, "suspended")) return false;
        Date back = parseTimestamp(str(phone, "returnTime"));
        return back != null && !back.after(new Date());
    }

    private void addGps(JsonObject body, JsonObject phone) {
        body.addProperty("globalGPSEnabled", gpsEnabled(phone));
        body.addProperty("wakeGPS", wakeGPS(phone));
    }

    // ---------------------------------------------------------------- mobile support api

    private Reply register(JsonObject req) {
        Messages m = new Messages();
        String number = digits(str(req, "phoneNumber"));
        JsonObject phone = null;
        if (number.isEmpty()) {
            m.field("phoneNumber", "MOB1000", 30, "Phone number is required.");
        } else {
            phone = findPhone(number);
            if (phone == null) {
                m.field("phoneNumber", "MOB1004", 30, "Phone number " + number + " is not set up for Carrier Connect. Contact your agent.");
            }
        }
        String deviceID = str(req, "deviceID");
        if (deviceID.isEmpty()) {
            m.field("deviceID", "MOB1005", 30, "The device ID is missing.");
        }
        if (phone == null || !m.isEmpty()) return answer(new JsonObject(), m);

        // Portal user link
        String lsolUniqueId = str(phone, "lsolUniqueId").isEmpty() ? "0" : str(phone, "lsolUniqueId");
        if (str(req, "lsolRemove").equals("true")) {
            lsolUniqueId = "0";
        } else if (req.has("lsolUserID")) {
            JsonObject user = null;
            for (JsonElement e : arr(db, "portalUsers")) {
                JsonObject u = e.getAsJsonObject();
                if (str(u, "userID").equalsIgnoreCase(str(req, "lsolUserID")) && str(u, "password").equals(str(req, "lsolPassword"))) {
                    user = u;
                }
            }
            if (user == null) {
                m.general("MOB1010", 30, "The user ID or password is not valid.");
            } else {
                lsolUniqueId = str(user, "uniqueId");
            }
        }

        // Motor carrier link
        String mcNumber = str(phone, "motorCarrierNumber");
        String signature = str(phone, "carrierSignature");
        if (str(req, "motorCarrierRemove").equals("true")) {
            mcNumber = "";
            signature = "";
        } else if (!digits(str(req, "motorCarrierNumber")).isEmpty()) {
            String requested = digits(str(req, "motorCarrierNumber"));
            JsonObject carrier = findCarrier(requested);
            if (carrier == null) {
                m.general("MOB1020", 30, "Motor carrier number MC" + requested + " was not found.");
            } else if (!requested.equals(mcNumber) && str(req, "carrierSignature").isEmpty()) {
                m.general("MOB1021", 30, "A signature is required to link motor carrier MC" + requested + ".");
            } else {
                mcNumber = requested;
                if (!str(req, "carrierSignature").isEmpty()) signature = str(req, "carrierSignature");
            }
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);

        phone.addProperty("registeredDeviceID", deviceID);
        phone.addProperty("devicePushToken", str(req, "devicePushToken"));
        phone.addProperty("osType", str(req, "osType"));
        phone.addProperty("osVersion", str(req, "osVersion"));
        phone.addProperty("clientAppVersion", str(req, "clientAppVersion"));
        phone.addProperty("lsolUniqueId", lsolUniqueId);
        phone.addProperty("motorCarrierNumber", mcNumber);
        phone.addProperty("carrierSignature", signature);
        phone.addProperty("registeredAt", now());

        JsonObject terms = obj(db, "terms");
        JsonObject body = new JsonObject();
        body.addProperty("phoneNumber", number);
        body.addProperty("termsRequired", !hasAcceptedTerms(phone));
        body.addProperty("currentTerms", str(terms, "html"));
        body.addProperty("currentTermsVersion", str(terms, "version"));
        body.addProperty("globalGPSEnabled", gpsEnabled(phone));
        body.addProperty("lsolUniqueId", lsolUniqueId);
        body.addProperty("motorCarrierNumber", mcNumber);
        body.addProperty("versionStatus", versionStatus(str(req, "clientAppVersion")));
        return answer(body, m);
    }

    /** C current, O older than current (update offered), M older than the minimum (update needed). */
    private String versionStatus(String clientVersion) {
        JsonObject versions = obj(db, "clientVersions");
        if (compareVersions(clientVersion, str(versions, "minimum")) < 0) return "M";
        if (compareVersions(clientVersion, str(versions, "current")) < 0) return "O";
        return "C";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(digits(x[i])) : 0;
            int q = i < y.length ? toInt(digits(y[i])) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private JsonObject findCarrier(String mcNumber) {
        for (JsonElement e : arr(db, "motorCarriers")) {
            if (str(e.getAsJsonObject(), "mcNumber").equals(mcNumber)) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply acceptTerms(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, false);
        if (phone == null) return answer(new JsonObject(), m);
        String version = str(obj(db, "terms"), "version");
        if (!version.equals(str(req, "termsVersion"))) {
            m.general("MOB1030", 30, "Terms version " + str(req, "termsVersion") + " is not the current version. Register again to review the current terms.");
            return answer(new JsonObject(), m);
        }
        if (parseTimestamp(str(req, "eventTimestamp")) == null) {
            m.field("eventTimestamp", "MOB1031", 30, "The acceptance time is missing or not valid.");
            return answer(new JsonObject(), m);
        }
        phone.addProperty("termsAcceptedVersion", version);
        phone.addProperty("termsAcceptedAt", str(req, "eventTimestamp"));
        JsonObject body = new JsonObject();
        body.addProperty("termsVersion", version);
        body.addProperty("globalGPSEnabled", gpsEnabled(phone));
        return answer(body, m);
    }

    private Reply login(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        phone.addProperty("suspended", false);
        phone.remove("returnTime");
        phone.addProperty("lastLogin", now());
        JsonObject body = new JsonObject();
        addGps(body, phone);
        return answer(body, m);
    }

    private Reply logout(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        Date back = parseTimestamp(str(req, "returnTime"));
        if (back == null) {
            m.field("returnTime", "MOB1040", 30, "A return time is required.");
        } else if (!back.after(new Date())) {
            m.field("returnTime", "MOB1041", 30, "The return time must be later than now.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        phone.addProperty("suspended", true);
        phone.addProperty("returnTime", str(req, "returnTime"));
        JsonObject body = new JsonObject();
        body.addProperty("returnTime", str(req, "returnTime"));
        addGps(body, phone);
        return answer(body, m);
    }

    private Reply applicationStatus(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, false);
        if (phone == null) return answer(new JsonObject(), m);
        if (!req.has("statusMessages") || !req.get("statusMessages").isJsonArray()) {
            m.general("MOB1050", 30, "No status messages were sent.");
            return answer(new JsonObject(), m);
        }
        JsonObject report = new JsonObject();
        report.addProperty("phoneNumber", str(phone, "phoneNumber"));
        report.addProperty("deviceID", str(req, "deviceID"));
        report.addProperty("receivedAt", now());
        report.add("statusMessages", req.get("statusMessages").deepCopy());
        applicationStatuses.add(report);
        JsonObject body = new JsonObject();
        body.addProperty("received", req.getAsJsonArray("statusMessages").size());
        return answer(body, m);
    }

    private Reply assignFreightBill(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        String number = str(req, "freightBill").trim();
        JsonObject bill = findBill(number);
        if (!bool(phone, "allowCarrierFunctions")) {
            m.general("ASG6000", 30, "Assigning freight bills is not enabled for this phone.");
        } else if (number.isEmpty()) {
            m.general("ASG6001", 30, "Freight bill number is required.");
        } else if (bill == null) {
            m.general("ASG6002", 30, "Freight bill " + number + " was not found.");
        } else if (str(bill, "assignedTo").equals(str(phone, "phoneNumber")) && !bool(bill, "declined")) {
            m.general("ASG6003", 20, "Freight bill " + billLabel(bill) + " is already assigned to this phone.");
        } else if (!str(bill, "assignedTo").isEmpty() && !str(bill, "assignedTo").equals(str(phone, "phoneNumber"))) {
            m.general("ASG6004", 30, "Freight bill " + billLabel(bill) + " is assigned to another driver.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        bill.addProperty("assignedTo", str(phone, "phoneNumber"));
        bill.addProperty("accepted", false);
        bill.addProperty("declined", false);
        bill.addProperty("assignedAt", now());
        JsonObject body = new JsonObject();
        body.addProperty("freightBillPrefix", str(bill, "freightBillPrefix"));
        body.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        body.addProperty("assignedTo", str(phone, "phoneNumber"));
        return answer(body, m);
    }

    // ---------------------------------------------------------------- lookup service

    private Reply refreshCache(JsonObject req) {
        String type = str(req, "cacheType");
        JsonObject lookups = obj(db, "lookups");
        String key = null;
        for (String k : lookups.keySet()) {
            if (k.equalsIgnoreCase(type)) key = k;
        }
        if (key == null) {
            Messages m = new Messages();
            m.general("LKP1001", 30, "There is no list named " + type + ".");
            return new Reply(404, messagesOnly(m));
        }
        JsonObject list = lookups.getAsJsonObject(key);
        if (str(list, "version").equals(str(req, "version"))) {
            return new Reply(304, null);
        }
        JsonObject body = new JsonObject();
        body.addProperty("cacheType", key);
        body.addProperty("version", str(list, "version"));
        body.add("cacheData", arr(list, "data").deepCopy());
        return answer(body, new Messages());
    }

    private Reply cityLocations(JsonObject req) {
        Messages m = new Messages(true);
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        String text = str(req, "searchText").trim().toLowerCase(Locale.US);
        double lat = toDouble(str(req, "currentLatitude"));
        double lng = toDouble(str(req, "currentLongitude"));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement e : arr(db, "cities")) {
            JsonObject c = e.getAsJsonObject();
            String label = (str(c, "city") + ", " + str(c, "state")).toLowerCase(Locale.US);
            boolean wordMatch = false;
            for (String word : str(c, "city").toLowerCase(Locale.US).split(" ")) {
                if (word.startsWith(text)) wordMatch = true;
            }
            if (!text.isEmpty() && (label.startsWith(text) || wordMatch || str(c, "postalCode").startsWith(text))) {
                matches.add(c);
            }
        }
        matches.sort((a, b) -> Double.compare(distanceMiles(lat, lng, a), distanceMiles(lat, lng, b)));
        JsonArray results = new JsonArray();
        for (JsonObject c : matches.subList(0, Math.min(10, matches.size()))) {
            JsonObject data = new JsonObject();
            data.addProperty("city", str(c, "city"));
            data.addProperty("stateCode", str(c, "state"));
            data.addProperty("state", str(c, "stateName"));
            data.addProperty("countryCode", str(c, "country"));
            data.addProperty("county", str(c, "county") + " County");
            data.addProperty("postalCode", str(c, "postalCode"));
            data.addProperty("latitude", str(c, "latitude"));
            data.addProperty("longitude", str(c, "longitude"));
            data.addProperty("distanceMiles", Math.round(distanceMiles(lat, lng, c)));
            JsonObject r = new JsonObject();
            r.addProperty("text", str(c, "city") + ", " + str(c, "state"));
            r.add("data", data);
            results.add(r);
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        return answer(body, m);
    }

    private static double distanceMiles(double lat, double lng, JsonObject city) {
        double la1 = Math.toRadians(lat);
        double la2 = Math.toRadians(toDouble(str(city, "latitude")));
        double dLa = la2 - la1;
        double dLo = Math.toRadians(toDouble(str(city, "longitude")) - lng);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 3958.8 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- reverse geocoding (Google Geocoding JSON)

    private Reply geocode(String rawQuery) {
        // Only latlng is read; the key and every other query parameter are ignored. The public
        // Geocoding API answers REQUEST_DENIED when no valid key is sent.
        String latlng = "";
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("latlng")) {
                    latlng = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("results", new JsonArray());
        String[] parts = latlng.split(",");
        double lat;
        double lng;
        try {
            if (parts.length != 2) throw new NumberFormatException(latlng);
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            body.addProperty("status", "INVALID_REQUEST");
            body.addProperty("error_message", "Invalid request. Invalid 'latlng' parameter.");
            return new Reply(200, body);
        }
        // Always picks the single nearest city in the data file, however far away it is. The
        // public service can return several results of finer types, such as street addresses, or
        // ZERO_RESULTS where no address is found.
        JsonObject nearest = null;
        for (JsonElement e : arr(db, "cities")) {
            JsonObject c = e.getAsJsonObject();
            if (nearest == null || distanceMiles(lat, lng, c) < distanceMiles(lat, lng, nearest)) nearest = c;
        }
        if (nearest == null) {
            body.addProperty("status", "ZERO_RESULTS");
            return new Reply(200, body);
        }
        JsonArray components = new JsonArray();
        components.add(component(str(nearest, "city"), str(nearest, "city"), "locality", "political"));
        components.add(component(str(nearest, "county") + " County", str(nearest, "county") + " County", "administrative_area_level_2", "political"));
        components.add(component(str(nearest, "stateName"), str(nearest, "state"), "administrative_area_level_1", "political"));
        components.add(component(str(nearest, "countryName"), str(nearest, "country"), "country", "political"));
        components.add(component(str(nearest, "postalCode"), str(nearest, "postalCode"), "postal_code", null));
        JsonObject location = new JsonObject();
        location.addProperty("lat", toDouble(str(nearest, "latitude")));
        location.addProperty("lng", toDouble(str(nearest, "longitude")));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        // The location is always the city's own coordinates, marked APPROXIMATE, whatever point
        // was asked for.
        geometry.addProperty("location_type", "APPROXIMATE");
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", str(nearest, "city") + ", " + str(nearest, "state") + " "
                + str(nearest, "postalCode") + ", " + (str(nearest, "country").equals("US") ? "USA" : str(nearest, "countryName")));
        result.add("geometry", geometry);
        JsonArray types = new JsonArray();
        // The result types are always locality and political, unlike the public service, whose
        // first result is often a street address.
        types.add("locality");
        types.add("political");
        result.add("types", types);
        body.getAsJsonArray("results").add(result);
        body.addProperty("status", "OK");
        return new Reply(200, body);
    }

    private static JsonObject component(String longName, String shortName, String type, String type2) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        if (type2 != null) types.add(type2);
        o.add("types", types);
        return o;
    }

    // ---------------------------------------------------------------- freight bills

    private JsonObject findBill(String number) {
        String n = digits(number);
        if (n.isEmpty() || n.length() > 9) return null;
        for (JsonElement e : arr(db, "freightBills")) {
            if (integer(e.getAsJsonObject(), "freightBillNumber") == Integer.parseInt(n)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String billLabel(JsonObject bill) {
        return str(bill, "freightBillPrefix") + " " + str(bill, "freightBillNumber");
    }

    /** The bill named by key in the request, when it is assigned to this phone; null after adding messages. */
    private JsonObject billOf(JsonObject req, String key, JsonObject phone, Messages m) {
        String number = str(req, key).trim();
        if (number.isEmpty()) {
            m.general("FBL2000", 30, "Freight bill number is required.");
            return null;
        }
        JsonObject bill = findBill(number);
        if (bill == null) {
            m.general("FBL2001", 30, "Freight bill " + number + " was not found.");
            return null;
        }
        if (!str(bill, "assignedTo").equals(str(phone, "phoneNumber"))) {
            m.general("FBL2002", 30, "Freight bill " + billLabel(bill) + " is not assigned to this phone.");
            return null;
        }
        return bill;
    }

    private JsonObject cityOf(JsonObject stop) {
        String name = str(stop, "city");
        for (JsonElement e : arr(db, "cities")) {
            JsonObject c = e.getAsJsonObject();
            if ((str(c, "city") + ", " + str(c, "state")).equalsIgnoreCase(name)) return c;
        }
        return new JsonObject();
    }

    private String activityCode(JsonObject su) {
        JsonArray activities = arr(db, "activities");
        int i = integer(su, "activityIndex");
        return i >= 0 && i < activities.size() ? str(activities.get(i).getAsJsonObject(), "statusUpdateCode") : "";
    }

    private static boolean stopRequiredDone(JsonObject stop) {
        for (JsonElement e : arr(stop, "stopUpdates")) {
            JsonObject su = e.getAsJsonObject();
            if (bool(su, "updateRequired") && !bool(su, "updateCompleted")) return false;
        }
        return true;
    }

    private static boolean hasRequiredUpdates(JsonObject bill) {
        for (JsonElement s : arr(bill, "stops")) {
            for (JsonElement e : arr(s.getAsJsonObject(), "stopUpdates")) {
                if (bool(e.getAsJsonObject(), "updateRequired")) return true;
            }
        }
        return false;
    }

    private static boolean requiredUpdatesCompleted(JsonObject bill) {
        for (JsonElement s : arr(bill, "stops")) {
            if (!stopRequiredDone(s.getAsJsonObject())) return false;
        }
        return true;
    }

    /** Tracking ends once the bill is accepted and the required updates of its last stop are in. */
    private static boolean trackingCompleted(JsonObject bill) {
        JsonArray stops = arr(bill, "stops");
        return bool(bill, "accepted") && stops.size() > 0 && stopRequiredDone(stops.get(stops.size() - 1).getAsJsonObject());
    }

    private static JsonObject latestCrcVersion(JsonObject bill) {
        if (!bill.has("rateConfirmation")) return null;
        JsonArray versions = arr(obj(bill, "rateConfirmation"), "versions");
        return versions.size() == 0 ? null : versions.get(versions.size() - 1).getAsJsonObject();
    }

    private static JsonObject findCrcVersion(JsonObject bill, String version) {
        if (!bill.has("rateConfirmation")) return null;
        for (JsonElement e : arr(obj(bill, "rateConfirmation"), "versions")) {
            if (str(e.getAsJsonObject(), "version").equals(version)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject listEntry(JsonObject bill) {
        JsonArray stops = arr(bill, "stops");
        JsonObject first = stops.get(0).getAsJsonObject();
        JsonObject last = stops.get(stops.size() - 1).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("freightBillPrefix", str(bill, "freightBillPrefix"));
        o.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        o.addProperty("requiredUpdates", hasRequiredUpdates(bill));
        o.addProperty("requiredUpdatesCompleted", requiredUpdatesCompleted(bill));
        o.addProperty("originCity", str(cityOf(first), "city"));
        o.addProperty("originState", str(cityOf(first), "state"));
        o.addProperty("pickupTimestamp", str(first, "stopScheduledDate"));
        o.addProperty("destinationCity", str(cityOf(last), "city"));
        o.addProperty("destinationState", str(cityOf(last), "state"));
        o.addProperty("deliveryTimestamp", str(last, "stopScheduledDate"));
        o.addProperty("gpsTrackingAccepted", bool(bill, "accepted"));
        o.addProperty("gpsTrackingCompleted", trackingCompleted(bill));
        JsonObject crc = latestCrcVersion(bill);
        if (crc != null) o.addProperty("crcStatus", str(crc, "status"));
        return o;
    }

    private JsonObject stopView(JsonObject stop, int index) {
        JsonObject city = cityOf(stop);
        JsonObject s = new JsonObject();
        s.addProperty("stopIndex", index + 1);
        s.addProperty("stopSequence", integer(stop, "stopSequence"));
        s.addProperty("flowCode", str(stop, "flowCode"));
        s.addProperty("flowCodeDescription", str(stop, "flowCodeDescription"));
        s.addProperty("stopName", str(stop, "stopName"));
        s.addProperty("stopAddress1", str(stop, "stopAddress1"));
        s.addProperty("stopAddress2", str(stop, "stopAddress2"));
        s.addProperty("stopCity", str(city, "city"));
        s.addProperty("stopState", str(city, "state"));
        s.addProperty("stopPostalCode", str(city, "postalCode"));
        s.addProperty("stopCountry", str(city, "country"));
        s.addProperty("stopLatitude", str(city, "latitude"));
        s.addProperty("stopLongitude", str(city, "longitude"));
        s.addProperty("stopContact", str(stop, "stopContact"));
        s.addProperty("stopPhone", str(stop, "stopPhone"));
        if (stop.has("stopLoadUnloadComments")) s.addProperty("stopLoadUnloadComments", str(stop, "stopLoadUnloadComments"));
        s.addProperty("stopScheduledDate", str(stop, "stopScheduledDate"));
        s.addProperty("stopActualDate", str(stop, "stopActualDate").isEmpty() ? NOT_RECORDED : str(stop, "stopActualDate"));
        s.addProperty("stopCompleted", stopRequiredDone(stop));
        JsonArray updates = new JsonArray();
        for (JsonElement e : arr(stop, "stopUpdates")) updates.add(stopUpdateView(stop, e.getAsJsonObject()));
        s.add("stopUpdates", updates);
        return s;
    }

    private JsonObject stopUpdateView(JsonObject stop, JsonObject su) {
        JsonObject activity = arr(db, "activities").get(integer(su, "activityIndex")).getAsJsonObject();
        JsonObject v = new JsonObject();
        v.addProperty("activityIndex", integer(su, "activityIndex"));
        v.addProperty("statusUpdateCode", str(activity, "statusUpdateCode"));
        v.addProperty("statusUpdateDescription", str(activity, "statusUpdateDescription"));
        v.addProperty("majorLevel", str(su, "majorLevel"));
        v.addProperty("minorLevel", str(su, "minorLevel"));
        v.addProperty("stopSequence", integer(stop, "stopSequence"));
        v.addProperty("updateRequired", bool(su, "updateRequired"));
        v.addProperty("updateCompleted", bool(su, "updateCompleted"));
        for (String flag : ENTRY_FLAGS) {
            v.addProperty("allow" + flag + "Entry", bool(su, "allow" + flag + "Entry"));
            v.addProperty("require" + flag + "Entry", bool(su, "require" + flag + "Entry"));
        }
        v.addProperty("allowLockedAssets", bool(su, "allowLockedAssets"));
        v.addProperty("stopPieces", integer(su, "stopPieces"));
        v.add("requiredCustRefTypes", su.has("requiredCustRefTypes") ? arr(su, "requiredCustRefTypes").deepCopy() : new JsonArray());
        v.add("requiredCustRefNumbers", su.has("requiredCustRefNumbers") ? arr(su, "requiredCustRefNumbers").deepCopy() : new JsonArray());
        v.add("allowedETALocations", su.has("allowedETALocations") ? arr(su, "allowedETALocations").deepCopy() : new JsonArray());
        if (bool(su, "allowExceptionEntry") && su.has("validExceptions")) v.add("validExceptions", arr(su, "validExceptions").deepCopy());
        for (String key : new String[]{"scheduledDepartureTimestamp", "customerResource1", "customerResource2", "customerResource3",
                "geofenceTransition", "completedTimestamp"}) {
            if (su.has(key)) v.addProperty(key, str(su, key));
        }
        if (su.has("autoSubmit")) v.addProperty("autoSubmit", bool(su, "autoSubmit"));
        return v;
    }

    private JsonObject billDetail(JsonObject bill, JsonObject phone) {
        JsonObject header = obj(bill, "header").deepCopy();
        header.addProperty("freightBillPrefix", str(bill, "freightBillPrefix"));
        header.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        if (bill.has("tripAdvance")) {
            JsonObject ta = obj(bill, "tripAdvance");
            header.addProperty("advanceLimit", integer(ta, "advanceLimit"));
            header.addProperty("alreadyAdvanceAmount", integer(ta, "alreadyAdvanceAmount"));
            header.add("cardValueList", arr(ta, "cards").deepCopy());
        }
        JsonObject crc = latestCrcVersion(bill);
        if (crc != null) {
            header.addProperty("crcStatus", str(crc, "status"));
            header.addProperty("crcVersion", str(crc, "version"));
        }
        JsonArray stops = new JsonArray();
        JsonArray data = arr(bill, "stops");
        for (int i = 0; i < data.size(); i++) stops.add(stopView(data.get(i).getAsJsonObject(), i));
        JsonArray activities = new JsonArray();
        JsonArray all = arr(db, "activities");
        for (int i = 0; i < all.size(); i++) {
            JsonObject a = all.get(i).getAsJsonObject().deepCopy();
            a.addProperty("activityIndex", i);
            activities.add(a);
        }
        // The list opens with a blank entry: the form starts on "no late reason" (Delivery checks
        // for the empty code when a late reason is required).
        JsonArray lateReasons = new JsonArray();
        JsonObject noReason = new JsonObject();
        noReason.addProperty("code", "");
        noReason.addProperty("text", "");
        lateReasons.add(noReason);
        for (JsonElement e : arr(obj(obj(db, "lookups"), "LateReasons"), "data")) {
            JsonObject r = new JsonObject();
            r.addProperty("code", str(e.getAsJsonObject(), "value"));
            r.addProperty("text", str(e.getAsJsonObject(), "text"));
            lateReasons.add(r);
        }
        JsonObject body = new JsonObject();
        body.add("header", header);
        body.add("stops", stops);
        body.add("activities", activities);
        body.add("references", arr(bill, "references").deepCopy());
        body.add("lateReasonCodes", lateReasons);
        body.addProperty("tzMessage", str(db, "tzMessage"));
        body.addProperty("tzMessageShort", str(db, "tzMessageShort"));
        body.addProperty("gpsTrackingAccepted", bool(bill, "accepted"));
        body.addProperty("gpsTrackingCompleted", trackingCompleted(bill));
        addGps(body, phone);
        return body;
    }

    private Reply freightBillList(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(db, "freightBills")) {
            JsonObject bill = e.getAsJsonObject();
            if (str(bill, "assignedTo").equals(str(phone, "phoneNumber")) && !bool(bill, "declined")) list.add(listEntry(bill));
        }
        JsonObject body = new JsonObject();
        body.add("freightBillList", list);
        addGps(body, phone);
        body.addProperty("allowLockdown", bool(phone, "allowLockdown"));
        body.addProperty("allowTractorUpdates", bool(phone, "allowTractorUpdates"));
        body.addProperty("allowCarrierFunctions", bool(phone, "allowCarrierFunctions"));
        if (bool(phone, "allowLockdown")) body.addProperty("lockdownStatus", str(phone, "lockdownStatus"));
        body.add("authorizedTractors", arr(phone, "authorizedTractors").deepCopy());
        if (bool(phone, "allowTractorUpdates")) {
            JsonArray activities = arr(db, "tractorActivities").deepCopy();
            body.add("tractorActivities", activities);
        }
        return answer(body, m);
    }

    private Reply freightBillDetail(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : billOf(req, "freightBillNumber", phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        return answer(billDetail(bill, phone), m);
    }

    private Reply acceptDecline(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : billOf(req, "freightBillNumber", phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        String flag = str(req, "actionFlag");
        String reason = str(req, "declineReasonCode");
        if (!flag.equals("A") && !flag.equals("D")) {
            m.general("FBL2010", 30, "Action " + flag + " is not valid; send A to accept or D to decline.");
        } else if (flag.equals("D")) {
            boolean known = false;
            for (JsonElement e : arr(obj(obj(db, "lookups"), "DeclineReasons"), "data")) {
                if (str(e.getAsJsonObject(), "value").equals(reason)) known = true;
            }
            if (!known) m.general("FBL2011", 30, "Select a reason for declining freight bill " + billLabel(bill) + ".");
        }
        if (parseTimestamp(str(req, "eventTimestamp")) == null) {
            m.field("eventTimestamp", "FBL2012", 30, "The event time is missing or not valid.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        if (flag.equals("A")) {
            bill.addProperty("accepted", true);
            bill.addProperty("declined", false);
            bill.addProperty("acceptedAt", str(req, "eventTimestamp"));
        } else {
            bill.addProperty("accepted", false);
            bill.addProperty("declined", true);
            bill.addProperty("declinedAt", str(req, "eventTimestamp"));
            bill.addProperty("declineReasonCode", reason);
            bill.addProperty("declineComment", str(req, "comment"));
        }
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        body.addProperty("actionFlag", flag);
        addGps(body, phone);
        return answer(body, m);
    }

    // ---------------------------------------------------------------- status updates

    private Reply submitStatusUpdate(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        String code = str(req, "statusUpdateCode");
        for (JsonElement e : arr(db, "tractorActivities")) {
            if (str(e.getAsJsonObject(), "statusUpdateCode").equals(code)) return tractorUpdate(req, phone, e.getAsJsonObject());
        }
        JsonObject bill = billOf(req, "freightBillNumber", phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        if (!bool(bill, "accepted")) {
            m.general("SUP1000", 30, "Tracking of freight bill " + billLabel(bill) + " is not activated. Activate it before sending status updates.");
            return answer(new JsonObject(), m);
        }
        JsonArray stops = arr(bill, "stops");
        JsonObject stop = null;
        int stopIndex = toInt(str(req, "stopIndex"));
        if (stopIndex >= 1 && stopIndex <= stops.size()) {
            stop = stops.get(stopIndex - 1).getAsJsonObject();
        } else {
            for (int i = 0; i < stops.size(); i++) {
                if (str(stops.get(i).getAsJsonObject(), "stopSequence").equals(str(req, "stopSequence"))) {
                    stop = stops.get(i).getAsJsonObject();
                    stopIndex = i + 1;
                }
            }
        }
        if (stop == null) {
            m.general("SUP1001", 30, "Freight bill " + billLabel(bill) + " has no stop " + str(req, "stopIndex") + str(req, "stopSequence") + ".");
            return answer(new JsonObject(), m);
        }
        JsonObject su = null;
        for (JsonElement e : arr(stop, "stopUpdates")) {
            JsonObject candidate = e.getAsJsonObject();
            if (activityCode(candidate).equals(code)
                    && (!req.has("majorLevel") || str(candidate, "majorLevel").equals(str(req, "majorLevel")))
                    && (!req.has("minorLevel") || str(candidate, "minorLevel").equals(str(req, "minorLevel")))) {
                su = candidate;
            }
        }
        if (su == null) {
            m.general("SUP1002", 30, "Status update " + code + " is not expected at stop " + stopIndex + " of freight bill " + billLabel(bill) + ".");
            return answer(new JsonObject(), m);
        }
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        body.addProperty("stopIndex", stopIndex);
        body.addProperty("statusUpdateCode", code);
        if (bool(su, "updateCompleted")) {
            m.general("SUP8000", 10, "The " + activityDescription(su).toLowerCase(Locale.US) + " update for stop " + stopIndex
                    + " of freight bill " + billLabel(bill) + " was already received.");
            addGps(body, phone);
            return answer(body, m);
        }

        validateStatusUpdate(req, bill, su, m);
        if (!m.isEmpty()) {
            Reply error = answer(new JsonObject(), m);
            addGps(error.body, phone);
            return error;
        }

        // Apply to the stop
        String eventTime = req.has("statusUpdateTimestamp") ? wallTime(str(req, "statusUpdateTimestamp")) : now();
        su.addProperty("updateCompleted", true);
        su.addProperty("completedTimestamp", eventTime);
        su.addProperty("originator", str(req, "originator"));
        for (String key : new String[]{"enteredComment", "signedFor", "lateReasonCode", "exceptionCode", "stopWeight",
                "scheduledDepartureTimestamp", "etaStopSequence", "etaTimestamp",
                "customerResource1", "customerResourcePercentFull1", "customerResourcePieces1",
                "customerResource2", "customerResourcePercentFull2", "customerResourcePieces2",
                "customerResource3", "customerResourcePercentFull3", "customerResourcePieces3"}) {
            if (req.has(key)) su.addProperty(key, str(req, key));
        }
        if (!str(req, "stopPieces").isEmpty()) su.addProperty("stopPieces", toInt(str(req, "stopPieces")));
        if (req.has("references")) su.add("sentReferences", arr(req, "references").deepCopy());
        if (req.has("references") && su.has("requiredCustRefNumbers")) {
            for (JsonElement r : arr(su, "requiredCustRefNumbers")) {
                JsonObject sent = sentReference(req, r.getAsJsonObject());
                if (sent != null) r.getAsJsonObject().addProperty("value", str(sent, "value"));
            }
        }
        if (str(stop, "stopActualDate").isEmpty() || str(stop, "stopActualDate").equals(NOT_RECORDED)) {
            stop.addProperty("stopActualDate", eventTime);
        }
        body.addProperty("updateCompleted", true);
        body.addProperty("stopCompleted", stopRequiredDone(stop));
        body.addProperty("gpsTrackingCompleted", trackingCompleted(bill));
        addGps(body, phone);
        return answer(body, m);
    }

    private String activityDescription(JsonObject su) {
        return str(arr(db, "activities").get(integer(su, "activityIndex")).getAsJsonObject(), "statusUpdateDescription");
    }

    /** Checks the entries the stop update requires and the values sent against its lists. */
    private void validateStatusUpdate(JsonObject req, JsonObject bill, JsonObject su, Messages m) {
        if (bool(su, "requireDateTimeEntry") && str(req, "statusUpdateTimestamp").isEmpty()) {
            m.field("statusUpdateTimestamp", "SUP1101", 30, "The actual event date and time are required.");
        }
        if (!str(req, "statusUpdateTimestamp").isEmpty() && parseTimestamp(str(req, "statusUpdateTimestamp")) == null) {
            m.field("statusUpdateTimestamp", "SUP1102", 30, "The actual event date and time are not valid.");
        }
        if (bool(su, "requireCommentEntry") && str(req, "enteredComment").trim().isEmpty()) {
            m.field("enteredComment", "SUP1103", 30, "Comments are required.");
        }
        if (bool(su, "requireSignedForEntry") && str(req, "signedFor").trim().isEmpty()) {
            m.field("signedFor", "SUP1104", 30, "Signed for by is required.");
        }
        if (bool(su, "requireWeightPiecesEntry") && str(req, "stopPieces").isEmpty()) {
            m.field("stopPieces", "SUP1105", 30, "Pieces are required.");
        }
        if (!str(req, "stopPieces").isEmpty() && !str(req, "stopPieces").matches("\\d{1,6}")) {
            m.field("stopPieces", "SUP1106", 30, "Pieces must be a whole number.");
        }
        if (!str(req, "stopWeight").isEmpty() && !str(req, "stopWeight").matches("\\d{1,6}(\\.\\d+)?")) {
            m.field("stopWeight", "SUP1107", 30, "Weight must be a number of pounds.");
        }
        if (bool(su, "requireCustomerResourceEntry") && str(req, "customerResource1").isEmpty()) {
            m.field("customerResource1", "SUP1108", 30, "At least one customer resource is required.");
        }
        for (int i = 1; i <= 3; i++) {
            String percent = str(req, "customerResourcePercentFull" + i);
            if (!percent.isEmpty() && (!percent.matches("\\d{1,3}") || toInt(percent) > 100)) {
                m.field("customerResourcePercentFull" + i, "SUP1109", 30, "Percent full " + i + " must be between 0 and 100.");
            }
        }
        String lateReason = str(req, "lateReasonCode");
        if (bool(su, "requireLateReasonEntry") && lateReason.isEmpty()) {
            m.general("SUP1110", 30, "A late reason is required.");
        } else if (!lateReason.isEmpty()) {
            boolean known = false;
            for (JsonElement e : arr(obj(obj(db, "lookups"), "LateReasons"), "data")) {
                if (str(e.getAsJsonObject(), "value").equals(lateReason)) known = true;
            }
            if (!known) m.general("SUP1111", 30, "Late reason " + lateReason + " is not valid.");
        }
        String exception = str(req, "exceptionCode");
        if (bool(su, "requireExceptionEntry") && exception.isEmpty()) {
            m.general("SUP1112", 30, "An exception code is required.");
        } else if (!exception.isEmpty()) {
            boolean known = false;
            for (JsonElement e : su.has("validExceptions") ? arr(su, "validExceptions") : new JsonArray()) {
                if (str(e.getAsJsonObject(), "code").equals(exception)) known = true;
            }
            if (!known) m.general("SUP1113", 30, "Exception " + exception + " is not valid for this status update.");
        }
        if (bool(su, "requireETAEntry") && (str(req, "etaTimestamp").isEmpty() || str(req, "etaStopSequence").isEmpty())) {
            m.general("SUP1114", 30, "The ETA location, date and time are required.");
        } else if (!str(req, "etaStopSequence").isEmpty()) {
            boolean allowed = false;
            JsonArray stops = arr(bill, "stops");
            for (JsonElement e : su.has("allowedETALocations") ? arr(su, "allowedETALocations") : new JsonArray()) {
                int index = e.getAsInt();
                if (index >= 1 && index <= stops.size()
                        && str(stops.get(index - 1).getAsJsonObject(), "stopSequence").equals(str(req, "etaStopSequence"))) {
                    allowed = true;
                }
            }
            if (!allowed) m.general("SUP1115", 30, "An ETA can not be given for stop " + str(req, "etaStopSequence") + ".");
            if (parseTimestamp(str(req, "etaTimestamp")) == null) m.general("SUP1116", 30, "The ETA date and time are not valid.");
        }
        if (bool(su, "requireScheduledDepartureEntry") && str(req, "scheduledDepartureTimestamp").isEmpty()) {
            m.general("SUP1117", 30, "The scheduled departure date and time are required.");
        }
        if (su.has("requiredCustRefNumbers")) {
            for (JsonElement e : arr(su, "requiredCustRefNumbers")) {
                JsonObject required = e.getAsJsonObject();
                JsonObject sent = sentReference(req, required);
                String value = sent != null ? str(sent, "value") : str(required, "value");
                if (value.trim().isEmpty() || value.equals("0")) {
                    m.reference("SUP1120", 30, referenceText(str(required, "referenceType")) + " is required.");
                }
            }
        }
    }

    private static JsonObject sentReference(JsonObject req, JsonObject required) {
        if (!req.has("references") || !req.get("references").isJsonArray()) return null;
        for (JsonElement e : arr(req, "references")) {
            JsonObject sent = e.getAsJsonObject();
            if (str(sent, "referenceType").equals(str(required, "referenceType")) && str(sent, "sequence").equals(str(required, "sequence"))) {
                return sent;
            }
        }
        return null;
    }

    private String referenceText(String type) {
        for (JsonElement e : arr(obj(obj(db, "lookups"), "CustRefTypes"), "data")) {
            if (str(e.getAsJsonObject(), "value").equals(type)) return str(e.getAsJsonObject(), "text");
        }
        return type;
    }

    private Reply tractorUpdate(JsonObject req, JsonObject phone, JsonObject activity) {
        Messages m = new Messages();
        String tractor = str(req, "tractor").trim();
        boolean authorized = false;
        for (JsonElement e : arr(phone, "authorizedTractors")) {
            if (e.getAsString().equals(tractor)) authorized = true;
        }
        if (bool(activity, "tractorRequired") && tractor.isEmpty()) {
            m.general("TRC7001", 30, "Select a tractor.");
        } else if (!tractor.isEmpty() && !authorized) {
            m.general("TRC7002", 30, "Tractor " + tractor + " is not authorized for this phone.");
        }
        if (bool(activity, "requireDateTimeEntry") && parseTimestamp(str(req, "statusUpdateTimestamp")) == null) {
            m.field("statusUpdateTimestamp", "TRC7003", 30, "The date and time are required.");
        }
        if (bool(activity, "requireManualLocationEntry") && str(req, "statusUpdateCity").isEmpty()) {
            m.field("statusUpdateCity", "TRC7004", 30, "The location is required.");
        }
        if (bool(activity, "requireCommentEntry") && str(req, "enteredComment").trim().isEmpty()) {
            m.field("enteredComment", "TRC7005", 30, "Comments are required.");
        }
        if (bool(activity, "allowSupplementalStatusUpdate")) {
            if (bool(activity, "supplementalRequireDateTimeEntry") && parseTimestamp(str(req, "supplementalUpdateTimestamp")) == null) {
                m.general("TRC7006", 30, str(activity, "supplementalHeading") + ": the date and time are required.");
            }
            if (bool(activity, "supplementalRequireManualLocationEntry") && str(req, "supplementalStatusUpdateCity").isEmpty()) {
                m.general("TRC7007", 30, str(activity, "supplementalHeading") + ": the location is required.");
            }
            if (bool(activity, "supplementalRequireCommentEntry") && str(req, "supplementalEnteredComment").trim().isEmpty()) {
                m.general("TRC7008", 30, str(activity, "supplementalHeading") + ": comments are required.");
            }
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        JsonObject status = new JsonObject();
        status.addProperty("status", str(activity, "statusUpdateCode"));
        status.addProperty("phoneNumber", str(phone, "phoneNumber"));
        for (String key : new String[]{"statusUpdateTimestamp", "statusUpdateCity", "statusUpdateState", "statusUpdateCountry",
                "statusUpdateCounty", "statusUpdateLatitude", "statusUpdateLongitude", "enteredComment",
                "supplementalUpdateTimestamp", "supplementalStatusUpdateCity", "supplementalStatusUpdateState",
                "supplementalStatusUpdateCountry", "supplementalStatusUpdateCounty", "supplementalStatusUpdateLatitude",
                "supplementalStatusUpdateLongitude", "supplementalEnteredComment"}) {
            if (req.has(key)) status.addProperty(key, str(req, key));
        }
        status.addProperty("receivedAt", now());
        obj(db, "tractors").add(tractor, status);
        JsonObject body = new JsonObject();
        body.addProperty("tractor", tractor);
        body.addProperty("tractorStatus", str(activity, "statusUpdateCode"));
        addGps(body, phone);
        return answer(body, m);
    }

    private Reply updateLockStatus(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        String status = str(req, "lockStatus");
        if (!bool(phone, "allowLockdown")) {
            m.field("phoneNumber", "LCK3001", 30, "Tractor lockdown is not enabled for this phone.");
        } else if (status.equals("P")) {
            m.field("phoneNumber", "LCK3002", 20, "A lock change is already pending.");
        } else if (!status.equals("N") && !status.equals("L")) {
            m.field("phoneNumber", "LCK3003", 30, "Lock status " + status + " is not valid.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        phone.addProperty("lockdownStatus", status);
        JsonObject body = new JsonObject();
        body.addProperty("lockdownStatus", status);
        return answer(body, m);
    }

    // ---------------------------------------------------------------- locations

    private Reply submitLocations(JsonObject req) {
        // The ping client reads deviceID, state, country, city or the first general message only.
        Messages m = new Messages(true);
        JsonObject phone = device(req, m, true);
        if (phone == null) return answer(new JsonObject(), m);
        if (!req.has("locations") || !req.get("locations").isJsonArray()) {
            m.general("LOC4001", 30, "No locations were sent.");
            return answer(new JsonObject(), m);
        }
        for (JsonElement e : arr(req, "locations")) {
            JsonObject ping = e.getAsJsonObject().deepCopy();
            ping.addProperty("phoneNumber", str(phone, "phoneNumber"));
            ping.addProperty("deviceID", str(req, "deviceID"));
            ping.addProperty("geofencingCapable", bool(req, "geofencingCapable"));
            ping.addProperty("receivedAt", now());
            pings.add(ping);
        }
        JsonObject body = new JsonObject();
        addGps(body, phone);
        JsonArray geofences = new JsonArray();
        boolean tracking = false;
        for (JsonElement e : arr(db, "freightBills")) {
            JsonObject bill = e.getAsJsonObject();
            if (!str(bill, "assignedTo").equals(str(phone, "phoneNumber")) || !bool(bill, "accepted")
                    || bool(bill, "declined") || trackingCompleted(bill)) {
                continue;
            }
            tracking = true;
            JsonArray stops = arr(bill, "stops");
            for (int i = 0; i < stops.size(); i++) {
                JsonObject stop = stops.get(i).getAsJsonObject();
                JsonObject entrance = pendingGeofenceUpdate(stop, "entrance");
                JsonObject exit = pendingGeofenceUpdate(stop, "exit");
                if (entrance == null && exit == null) continue;
                JsonObject city = cityOf(stop);
                JsonObject g = new JsonObject();
                g.addProperty("freightBillNumber", str(bill, "freightBillNumber"));
                g.addProperty("stopIndex", String.valueOf(i + 1));
                g.addProperty("latitude", str(city, "latitude"));
                g.addProperty("longitude", str(city, "longitude"));
                g.addProperty("radius", str(db, "geofenceRadiusMeters"));
                if (entrance != null) g.add("entranceActivity", geofenceActivity(entrance));
                if (exit != null) g.add("exitActivity", geofenceActivity(exit));
                geofences.add(g);
            }
        }
        if (gpsEnabled(phone)) {
            body.add("geofences", geofences);
            body.addProperty("gpsSleepMinutes", tracking ? 0 : integer(db, "gpsSleepMinutes"));
        }
        body.addProperty("locationsReceived", arr(req, "locations").size());
        return answer(body, m);
    }

    private static JsonObject pendingGeofenceUpdate(JsonObject stop, String transition) {
        for (JsonElement e : arr(stop, "stopUpdates")) {
            JsonObject su = e.getAsJsonObject();
            if (transition.equals(str(su, "geofenceTransition")) && !bool(su, "updateCompleted")) return su;
        }
        return null;
    }

    private JsonObject geofenceActivity(JsonObject su) {
        JsonObject a = new JsonObject();
        a.addProperty("activityIndex", integer(su, "activityIndex"));
        a.addProperty("statusUpdateCode", activityCode(su));
        a.addProperty("autoSubmit", bool(su, "autoSubmit"));
        return a;
    }

    // ---------------------------------------------------------------- rate confirmations

    private JsonObject crcView(JsonObject bill, JsonObject phone, JsonObject version) {
        JsonObject rc = obj(bill, "rateConfirmation");
        JsonObject crc = obj(rc, "base").deepCopy();
        crc.remove("terms");
        for (String key : version.keySet()) {
            if (!key.equals("terms")) crc.add(key, version.get(key).deepCopy());
        }
        crc.addProperty("freightBillPrefix", str(bill, "freightBillPrefix"));
        crc.addProperty("freightBillNumber", str(bill, "freightBillNumber"));
        crc.add("commodities", obj(bill, "header").has("commodities") ? arr(obj(bill, "header"), "commodities").deepCopy() : new JsonArray());
        crc.add("references", arr(bill, "references").deepCopy());
        JsonArray stops = new JsonArray();
        for (JsonElement e : arr(bill, "stops")) {
            JsonObject stop = e.getAsJsonObject();
            JsonObject city = cityOf(stop);
            JsonObject s = new JsonObject();
            s.addProperty("flowCodeDescription", str(stop, "flowCodeDescription"));
            s.addProperty("name", str(stop, "stopName"));
            s.addProperty("address1", str(stop, "stopAddress1"));
            s.addProperty("address2", str(stop, "stopAddress2"));
            s.addProperty("city", str(city, "city"));
            s.addProperty("state", str(city, "state"));
            s.addProperty("zip", str(city, "postalCode"));
            s.addProperty("contactName", str(stop, "stopContact"));
            s.addProperty("schedDateTime", str(stop, "stopScheduledDate"));
            if (stop.has("stopLoadUnloadComments")) s.addProperty("stopLoadUnloadComments", str(stop, "stopLoadUnloadComments"));
            stops.add(s);
        }
        crc.add("allStopsList", stops);
        String mc = str(phone, "motorCarrierNumber").isEmpty() ? str(crc, "contractMcNumber") : str(phone, "motorCarrierNumber");
        JsonObject carrier = findCarrier(mc);
        JsonObject c = new JsonObject();
        if (carrier != null) {
            c.addProperty("name", str(carrier, "name"));
            c.addProperty("id", str(carrier, "id"));
            c.addProperty("phone", str(carrier, "phone"));
            c.addProperty("fax", str(carrier, "fax"));
            crc.addProperty("contractMcNumber", str(carrier, "mcNumber"));
            crc.addProperty("mcDotNumber", str(carrier, "dotNumber"));
        }
        crc.add("carrier", c);
        return crc;
    }

    /** The bill of a rate confirmation request, with messages when it has none. */
    private JsonObject crcBill(JsonObject req, JsonObject phone, Messages m) {
        JsonObject bill = billOf(req, "freightBillNumber", phone, m);
        if (bill == null) return null;
        if (req.has("freightBillPrefix") && !str(req, "freightBillPrefix").isEmpty()
                && !str(req, "freightBillPrefix").equals(str(bill, "freightBillPrefix"))) {
            m.general("CRC4000", 30, "Freight bill " + str(req, "freightBillPrefix") + " " + str(req, "freightBillNumber") + " was not found.");
            return null;
        }
        if (latestCrcVersion(bill) == null) {
            m.general("CRC4001", 30, "There is no rate confirmation for freight bill " + billLabel(bill) + ".");
            return null;
        }
        return bill;
    }

    private JsonObject crcVersionOf(JsonObject req, JsonObject bill, Messages m) {
        JsonObject version = findCrcVersion(bill, str(req, "version"));
        if (version == null) {
            m.general("CRC4002", 30, "Version " + str(req, "version") + " of the rate confirmation for freight bill " + billLabel(bill) + " was not found.");
        }
        return version;
    }

    private Reply activeRateConfirmation(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : crcBill(req, phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        JsonObject body = new JsonObject();
        body.add("crc", crcView(bill, phone, latestCrcVersion(bill)));
        body.addProperty("hasPreviousCrcVersion", arr(obj(bill, "rateConfirmation"), "versions").size() > 1);
        return answer(body, m);
    }

    private Reply rateConfirmationByVersion(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : crcBill(req, phone, m);
        JsonObject version = bill == null ? null : crcVersionOf(req, bill, m);
        if (version == null) return answer(new JsonObject(), m);
        JsonObject body = new JsonObject();
        body.add("crc", crcView(bill, phone, version));
        body.addProperty("hasPreviousCrcVersion", arr(obj(bill, "rateConfirmation"), "versions").size() > 1);
        return answer(body, m);
    }

    /** The versions before the active one, newest first. */
    private Reply rateConfirmationHistory(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : crcBill(req, phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        JsonArray versions = arr(obj(bill, "rateConfirmation"), "versions");
        JsonArray history = new JsonArray();
        for (int i = versions.size() - 2; i >= 0; i--) {
            JsonObject v = versions.get(i).getAsJsonObject();
            JsonObject h = new JsonObject();
            h.addProperty("version", str(v, "version"));
            h.addProperty("status", str(v, "status"));
            h.addProperty("updateDate", str(v, "updateDate"));
            h.addProperty("totalCarrierPay", toDouble(str(v, "totalCarrierPay")));
            history.add(h);
        }
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", str(bill, "freightBillNumber"));
        body.add("crcHistoryList", history);
        return answer(body, m);
    }

    private Reply acceptDeclineRateConfirmation(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : crcBill(req, phone, m);
        JsonObject version = bill == null ? null : crcVersionOf(req, bill, m);
        if (version == null) return answer(new JsonObject(), m);
        String status = str(req, "status");
        if (!status.equals("C") && !status.equals("R")) {
            m.general("CRC4003", 30, "Status " + status + " is not valid; send C to accept or R to decline.");
        } else if (version != latestCrcVersion(bill) || !str(version, "status").equals("S")) {
            m.general("CRC4004", 30, "Version " + str(version, "version") + " of the rate confirmation is not pending acceptance.");
        } else if (status.equals("C") && str(req, "crcSignature").trim().isEmpty()) {
            m.general("CRC4005", 30, "Your name is required to accept the rate confirmation.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        version.addProperty("status", status);
        version.addProperty("updateDate", now());
        if (status.equals("C")) version.addProperty("acceptedBy", str(req, "crcSignature").trim());
        version.addProperty("answeredBy", str(phone, "phoneNumber"));
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", str(bill, "freightBillNumber"));
        body.addProperty("version", str(version, "version"));
        body.addProperty("status", status);
        return answer(body, m);
    }

    private Reply rateConfirmationCaveats(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : crcBill(req, phone, m);
        JsonObject version = bill == null ? null : crcVersionOf(req, bill, m);
        if (version == null) return answer(new JsonObject(), m);
        JsonObject terms = version.has("terms") ? obj(version, "terms") : obj(obj(obj(bill, "rateConfirmation"), "base"), "terms");
        JsonObject caveats = new JsonObject();
        for (String key : new String[]{"caveats", "confirmation", "notices"}) {
            caveats.add(key, terms.has(key) ? arr(terms, key).deepCopy() : new JsonArray());
        }
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", str(bill, "freightBillNumber"));
        body.addProperty("version", str(version, "version"));
        body.addProperty("status", str(version, "status"));
        body.add("caveats", caveats);
        return answer(body, m);
    }

    // ---------------------------------------------------------------- trip advance

    private Reply tripAdvance(JsonObject req) {
        Messages m = new Messages();
        JsonObject phone = device(req, m, true);
        JsonObject bill = phone == null ? null : billOf(req, "freightBillNumber", phone, m);
        if (bill == null) return answer(new JsonObject(), m);
        if (!bill.has("tripAdvance")) {
            m.general("TAD5001", 30, "Trip advances are not available for freight bill " + billLabel(bill) + ".");
            return answer(new JsonObject(), m);
        }
        JsonObject ta = obj(bill, "tripAdvance");
        int limit = integer(ta, "advanceLimit");
        int already = integer(ta, "alreadyAdvanceAmount");
        long amount;
        try {
            amount = Long.parseLong(str(req, "amountRequested"));
        } catch (NumberFormatException e) {
            amount = -1;
        }
        boolean card = false;
        for (JsonElement e : arr(ta, "cards")) {
            if (str(e.getAsJsonObject(), "text").equals(str(req, "cardNumber"))) card = true;
        }
        if (amount <= 0) {
            m.general("TAD5002", 30, "The requested amount must be more than $0.");
        } else if (amount > limit - already) {
            m.general("TAD5003", 30, "The requested amount of $" + amount + " is more than the $" + (limit - already)
                    + " available for freight bill " + billLabel(bill) + ".");
        }
        if (!card) {
            m.general("TAD5004", 30, "The selected card is not on file for this freight bill.");
        }
        if (!m.isEmpty()) return answer(new JsonObject(), m);
        ta.addProperty("alreadyAdvanceAmount", already + (int) amount);
        JsonObject advance = new JsonObject();
        advance.addProperty("amount", amount);
        advance.addProperty("cardNumber", str(req, "cardNumber"));
        advance.addProperty("requestedAt", now());
        if (!ta.has("advances")) ta.add("advances", new JsonArray());
        arr(ta, "advances").add(advance);
        JsonObject body = new JsonObject();
        body.addProperty("freightBillNumber", integer(bill, "freightBillNumber"));
        body.addProperty("amountApproved", amount);
        body.addProperty("advanceLimit", limit);
        body.addProperty("alreadyAdvanceAmount", integer(ta, "alreadyAdvanceAmount"));
        body.addProperty("availableAmount", limit - integer(ta, "alreadyAdvanceAmount"));
        return answer(body, m);
    }

    // ---------------------------------------------------------------- small helpers

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return false;
        JsonPrimitive p = o.getAsJsonPrimitive(key);
        return p.isBoolean() ? p.getAsBoolean() : p.getAsString().equalsIgnoreCase("true");
    }

    private static int integer(JsonObject o, String key) {
        return toInt(str(o, key));
    }

    private static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /** Timestamps as the app sends them (yyyy-MM-dd'T'HH:mm:ss.SSSZ), or shorter forms; null when not valid. */
    private static Date parseTimestamp(String s) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }

    /** The wall-clock part the driver entered (yyyy-MM-ddTHH:mm:ss), as the stop dates are kept. */
    private static String wallTime(String timestamp) {
        String t = timestamp.length() >= 19 ? timestamp.substring(0, 19) : timestamp;
        return t.length() == 16 ? t + ":00" : t;
    }
}
