/*
 * Stands in for the app's REST backend (stand-in server for local runs and tests, not the real
 * service). This class holds the in-memory state, seeded from the plain data file
 * (stubs/server/data.json), and does the work behind every endpoint: drivers and PIN checks,
 * tokens, master data, shipments with stops and orders, uploads stored under the client uuid,
 * messages, and shipment change sets built from dispatcher changes.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

public class BackendState {

    public static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final List<String> MASTER_LISTS = List.of("defaultMasterDataRecords",
            "shipmentStatusMasterDataRecords", "stopStatusMasterDataRecords",
            "orderReasonCodeMasterDataRecords", "returnablePackageTypeMasterDataRecords");
    /** Collections the app uploads to with PUT <collection>/<uuid>. */
    public static final List<String> UPLOADS = List.of("heartbeats", "shipmentUpdates", "stopUpdates",
            "orderUpdates", "returnablePackageUpdates", "orderUpdatesSignatures", "orderUpdatesPictures",
            "messageAttachments");
    static final Set<String> ORDER_STATUSES = Set.of("NO_STATUS", "OK", "OK_EXCEPTION", "NOK_EXCEPTION");
    static final Set<String> INT_PROPS = Set.of("sequence", "heartbeatInterval", "notificationRadius", "maxDeparture", "count", "stackability");
    static final Set<String> DATE_PROPS = Set.of("plannedArrival", "plannedDeparture", "from", "to", "date");

    /** An error answer: HTTP code plus an OAuth-style body {error, error_description}. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;
        public final String error;
        public ApiError(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
        public JsonObject body() {
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            o.addProperty("error_description", getMessage());
            return o;
        }
    }

    static final class Token {
        final String driverId; final long expiresAt;
        Token(String driverId, long expiresAt) { this.driverId = driverId; this.expiresAt = expiresAt; }
    }

    final JsonObject settings;
    final List<JsonObject> clients = new ArrayList<>();
    final List<JsonObject> drivers = new ArrayList<>();
    final JsonObject dispatcher;
    final Map<String, List<JsonObject>> master = new LinkedHashMap<>();
    final List<JsonObject> shipments = new ArrayList<>();
    /** collection -> uuid -> {"uuid","driverId","received","body"} */
    final Map<String, LinkedHashMap<String, JsonObject>> uploads = new LinkedHashMap<>();
    final LinkedHashMap<String, JsonObject> messages = new LinkedHashMap<>();
    final LinkedHashMap<String, JsonObject> changeSets = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, Integer> failedAttempts = new HashMap<>();
    final Map<String, Long> lockedUntil = new HashMap<>();

    public BackendState(JsonObject data) {
        data = data.deepCopy();
        settings = obj(data, "settings");
        arr(data, "clients").forEach(e -> clients.add(e.getAsJsonObject()));
        arr(data, "drivers").forEach(e -> drivers.add(e.getAsJsonObject()));
        dispatcher = obj(data, "dispatcher");
        for (String key : MASTER_LISTS) {
            List<JsonObject> list = new ArrayList<>();
            arr(data, key).forEach(e -> list.add(e.getAsJsonObject()));
            master.put(key, list);
        }
        arr(data, "shipments").forEach(e -> shipments.add(e.getAsJsonObject()));
        for (String c : UPLOADS) uploads.put(c, new LinkedHashMap<>());
        for (JsonElement e : arr(data, "messages")) dispatchMessage(e.getAsJsonObject());
        for (JsonElement e : arr(data, "dispatcherChanges")) dispatchChanges(e.getAsJsonObject());
    }

    public static BackendState load(InputStream in) throws IOException {
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new BackendState(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    // ------------------------------------------------------------------ auth

    long setting(String key, long def) {
        return settings.has(key) ? settings.get(key).getAsLong() : def;
    }

    public boolean isClientValid(String clientId, String secret) {
        for (JsonObject c : clients)
            if (str(c, "id").equals(clientId) && str(c, "secret").equals(secret)) return true;
        return false;
    }

    JsonObject driverByLogin(String login) {
        for (JsonObject d : drivers) if (str(d, "login").equalsIgnoreCase(login.trim())) return d;
        return null;
    }

    public JsonObject driverById(String id) {
        for (JsonObject d : drivers) if (str(d, "id").equals(id)) return d;
        return null;
    }

    /** Password grant: checks login name and PIN, counts wrong attempts. */
    public JsonObject passwordGrant(String login, String pin) {
        if (login == null || login.isBlank() || pin == null || pin.isBlank())
            throw new ApiError(400, "invalid_request", "username and password are required");
        JsonObject d = checkPin(login, pin);
        if (d.has("active") && !d.get("active").getAsBoolean())
            throw new ApiError(400, "invalid_grant", "err_cant_login_now: the driver account is not active");
        if (bool(d, "pinExpired"))
            throw new ApiError(400, "invalid_grant", "err_pin_expired: the PIN has expired");
        if (bool(d, "pinChangeRequired"))
            throw new ApiError(400, "change_pin_required", "The PIN must be changed before the first login");
        return issueTokens(str(d, "id"));
    }

    /** Checks the PIN of a login name; wrong answers count toward the lock. */
    JsonObject checkPin(String login, String pin) {
        String key = login.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Long until = lockedUntil.get(key);
        if (until != null && until > now)
            throw new ApiError(400, "max_attempts_reached",
                    "Too many wrong PINs, login blocked for " + ((until - now) / 1000 + 1) + " s");
        lockedUntil.remove(key);
        JsonObject d = driverByLogin(login);
        if (d == null || !str(d, "pin").equals(pin.trim())) {
            int max = (int) setting("maxPinAttempts", 4);
            int failed = failedAttempts.merge(key, 1, Integer::sum);
            if (failed >= max) {
                failedAttempts.remove(key);
                lockedUntil.put(key, now + setting("lockSeconds", 300) * 1000);
                throw new ApiError(400, "max_attempts_reached", "Too many wrong PINs, login blocked");
            }
            throw new ApiError(400, "invalid_login_or_pin",
                    "Invalid login name or PIN, attempts left: " + (max - failed));
        }
        failedAttempts.remove(key);
        return d;
    }

    JsonObject issueTokens(String driverId) {
        long ttl = setting("accessTokenSeconds", 3600);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        accessTokens.put(access, new Token(driverId, now + ttl * 1000));
        refreshTokens.put(refresh, new Token(driverId, now + setting("refreshTokenSeconds", 30L * 24 * 3600) * 1000));
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("token_type", "bearer");
        t.addProperty("expires_in", ttl);
        t.addProperty("refresh_token", refresh);
        return t;
    }

    JsonObject driverForRefresh(String refreshToken) {
        Token t = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (t == null || t.expiresAt < System.currentTimeMillis())
            throw new ApiError(403, "invalid_grant", "Refresh token expired or not valid");
        JsonObject d = driverById(t.driverId);
        if (d == null) throw new ApiError(403, "invalid_grant", "Driver not found in database");
        return d;
    }

    /** Refresh grant: a new token pair for a refresh token this server issued; the old one ends. */
    public JsonObject refreshGrant(String refreshToken, String login) {
        JsonObject d = driverForRefresh(refreshToken);
        if (login != null && !login.isBlank() && !str(d, "login").equalsIgnoreCase(login.trim()))
            throw new ApiError(403, "invalid_grant", "Refresh token does not belong to " + login);
        if (d.has("active") && !d.get("active").getAsBoolean())
            throw new ApiError(403, "invalid_grant", "err_cant_login_now: the driver account is not active");
        refreshTokens.remove(refreshToken);
        return issueTokens(str(d, "id"));
    }

    /**
     * PIN change. authorization is "Bearer <refresh token>" or the plain login name (then the old
     * PIN authenticates). Success: {"error": null, "error_description": "PIN changed"}.
     */
    public JsonObject changePin(String authorization, String oldPin, String newPin) {
        if (authorization == null || authorization.isBlank())
            throw new ApiError(400, "invalid_request", "invalid_request: login name or token required");
        JsonObject d;
        if (authorization.startsWith("Bearer ")) {
            d = driverForRefresh(authorization.substring(7).trim());
            if (oldPin == null || !str(d, "pin").equals(oldPin.trim()))
                throw new ApiError(400, "invalid_grant", "invalid_grant: the initial PIN is wrong");
        } else {
            try {
                d = checkPin(authorization, oldPin == null ? "" : oldPin);
            } catch (ApiError e) {
                throw e.error.equals("invalid_login_or_pin")
                        ? new ApiError(400, "invalid_grant", "invalid_grant: " + e.getMessage()) : e;
            }
        }
        if (newPin == null || !newPin.trim().matches("\\d{4,8}") || newPin.trim().equals(oldPin.trim()))
            throw new ApiError(400, "invalid_request", "invalid_request: the new PIN must have 4-8 digits and differ from the old one");
        d.addProperty("pin", newPin.trim());
        d.addProperty("pinChangeRequired", false);
        d.addProperty("pinExpired", false);
        JsonObject ok = new JsonObject();
        ok.add("error", JsonNull.INSTANCE);
        ok.addProperty("error_description", "PIN changed");
        return ok;
    }

    /** The driver for "Bearer <access token>", or 401 with the text the app reacts to. */
    public JsonObject driverForAccess(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null || t.expiresAt < System.currentTimeMillis())
            throw new ApiError(401, "invalid_token", "Token expired or not valid");
        JsonObject d = driverById(t.driverId);
        if (d == null) throw new ApiError(401, "invalid_token", "Driver not found in database");
        return d;
    }

    /** Makes every issued access token invalid (tests of the refresh path). */
    public void expireAccessTokens() { accessTokens.clear(); }

    // ------------------------------------------------------------------ reads

    public JsonObject profile(JsonObject d, String base) {
        JsonObject p = new JsonObject();
        for (String k : List.of("id", "firstname", "surname", "phoneNumber", "carrier", "fcmToken"))
            if (d.has(k)) p.add(k, d.get(k).deepCopy());
        p.addProperty("loginName", str(d, "login"));
        p.add("_links", links("self", base + "me"));
        return p;
    }

    public JsonObject masterList(String key, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject r : master.get(key)) a.add(masterRecord(key, r, base));
        return hal(key, a, base + key);
    }

    JsonObject masterRecord(String key, JsonObject r, String base) {
        JsonObject c = r.deepCopy();
        c.add("_links", links("self", base + key + "/" + str(r, "id")));
        return c;
    }

    public JsonObject masterById(String key, String id, String base) {
        for (JsonObject r : master.get(key)) if (str(r, "id").equals(id)) return masterRecord(key, r, base);
        throw new ApiError(404, "not_found", key + "/" + id + " not found");
    }

    /** The back office adds a master data record to a list, or replaces the one with the same id. */
    public void dispatchMasterRecord(String key, JsonObject record) {
        List<JsonObject> list = master.get(key);
        if (list == null) throw new ApiError(404, "not_found", key);
        list.removeIf(r -> str(r, "id").equals(str(record, "id")));
        list.add(record.deepCopy());
    }

    JsonObject masterRaw(String key, String id) {
        if (id == null) return null;
        for (JsonObject r : master.get(key)) if (str(r, "id").equals(id)) return r;
        return null;
    }

    List<JsonObject> shipmentsOf(JsonObject d) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : shipments) if (str(s, "driverId").equals(str(d, "id"))) out.add(s);
        return out;
    }

    public JsonObject shipmentList(JsonObject d, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject s : shipmentsOf(d)) a.add(renderShipment(s, base));
        return hal("shipments", a, base + "shipments");
    }

    /** Shipment as the app reads it: master records expanded from their ids. */
    JsonObject renderShipment(JsonObject s, String base) {
        JsonObject c = s.deepCopy();
        JsonObject sm = masterRaw("shipmentStatusMasterDataRecords", str(s, "shipmentStatusMasterDataRecord"));
        if (sm != null) c.add("shipmentStatusMasterDataRecord", sm.deepCopy());
        for (JsonElement e : arr(c, "stops")) renderStopInPlace(e.getAsJsonObject(), base);
        c.add("_links", links("self", base + "shipments/" + str(s, "id")));
        return c;
    }

    void renderStopInPlace(JsonObject stop, String base) {
        JsonObject m = masterRaw("stopStatusMasterDataRecords", str(stop, "stopStatusMasterDataRecord"));
        if (m != null) stop.add("stopStatusMasterDataRecord", m.deepCopy());
        stop.add("_links", links("self", base + "stops/" + str(stop, "id")));
        for (JsonElement o : arr(stop, "orders"))
            o.getAsJsonObject().add("_links", links("self", base + "orders/" + str(o.getAsJsonObject(), "id")));
    }

    /** [shipment, stop, order] of the driver for a shipment, stop or order id (missing parts null). */
    JsonObject[] locate(JsonObject d, String kind, String id) {
        if (id == null) return null;
        for (JsonObject s : d == null ? shipments : shipmentsOf(d)) {
            if (kind.equals("shipments") && str(s, "id").equals(id)) return new JsonObject[]{s, null, null};
            for (JsonElement se : arr(s, "stops")) {
                JsonObject stop = se.getAsJsonObject();
                if (kind.equals("stops") && str(stop, "id").equals(id)) return new JsonObject[]{s, stop, null};
                for (JsonElement oe : arr(stop, "orders"))
                    if (kind.equals("orders") && str(oe.getAsJsonObject(), "id").equals(id))
                        return new JsonObject[]{s, stop, oe.getAsJsonObject()};
            }
        }
        return null;
    }

    JsonObject[] require(JsonObject d, String kind, String id) {
        JsonObject[] r = locate(d, kind, id);
        if (r == null) throw new ApiError(404, "not_found", kind + "/" + id + " not found");
        return r;
    }

    public JsonObject entity(JsonObject d, String kind, String id, String base) {
        JsonObject[] r = require(d, kind, id);
        if (kind.equals("shipments")) return renderShipment(r[0], base);
        JsonObject stop = r[1].deepCopy();
        renderStopInPlace(stop, base);
        if (kind.equals("stops")) return stop;
        for (JsonElement o : arr(stop, "orders"))
            if (str(o.getAsJsonObject(), "id").equals(id)) return o.getAsJsonObject();
        throw new ApiError(404, "not_found", id);
    }

    /** Stored returnable package counts of a stop (target of the returnablePackages/<stopId> link). */
    public JsonObject returnablePackages(JsonObject d, String stopId, String base) {
        JsonObject stop = require(d, "stops", stopId)[1];
        JsonObject o = new JsonObject();
        o.add("returnablePackages", arr(stop, "returnablePackages").deepCopy());
        o.add("returnablePackageUpdates", arr(stop, "returnablePackageUpdates").deepCopy());
        o.add("_links", links("self", base + "returnablePackages/" + stopId));
        return o;
    }

    // ------------------------------------------------------------------ uploads

    /** Stores an upload under its uuid (a resend replaces it) and applies its effect. */
    public JsonObject upload(JsonObject d, String collection, String uuid, JsonObject body, String base) {
        if (uuid == null || uuid.isBlank()) throw new ApiError(400, "invalid_request", "uuid missing in the path");
        JsonObject rec = new JsonObject();
        switch (collection) {
            case "shipmentUpdates": applyShipmentStatus(d, body, rec); break;
            case "stopUpdates": applyStopStatus(d, body, rec); break;
            case "orderUpdates": applyOrderStatus(d, body, rec); break;
            case "returnablePackageUpdates": applyReturnablePackage(d, body, rec); break;
            case "orderUpdatesSignatures": case "orderUpdatesPictures": case "messageAttachments":
                if (content(body) == null)
                    throw new ApiError(400, "invalid_request", "body must be {\"full\":{\"content\":\"<base64>\"}}");
                break;
            case "heartbeats":
                if (!body.has("timestampDevice")) throw new ApiError(400, "invalid_request", "timestampDevice missing");
                break;
            default: throw new ApiError(404, "not_found", collection);
        }
        rec.addProperty("uuid", uuid);
        rec.addProperty("driverId", str(d, "id"));
        rec.addProperty("received", now());
        rec.add("body", body.deepCopy());
        uploads.get(collection).put(uuid, rec);
        return renderUpload(collection, rec, base);
    }

    JsonObject renderUpload(String collection, JsonObject rec, String base) {
        JsonObject o = rec.get("body").getAsJsonObject().deepCopy();
        String c = content(o);
        if (c != null && !o.has("preview")) {
            JsonObject p = new JsonObject();
            p.addProperty("content", c);
            o.add("preview", p);
        }
        o.addProperty("id", str(rec, "uuid"));
        o.addProperty("received", str(rec, "received"));
        o.add("_links", links("self", base + collection + "/" + str(rec, "uuid")));
        return o;
    }

    public JsonObject uploadById(JsonObject d, String collection, String uuid, String base) {
        JsonObject rec = uploads.get(collection).get(uuid);
        if (rec == null || !visible(d, rec)) throw new ApiError(404, "not_found", collection + "/" + uuid + " not found");
        return renderUpload(collection, rec, base);
    }

    public JsonObject uploadList(JsonObject d, String collection, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject rec : uploads.get(collection).values()) if (str(rec, "driverId").equals(str(d, "id"))) a.add(renderUpload(collection, rec, base));
        return hal(collection, a, base + collection);
    }

    /** Attachments of dispatcher messages belong to the driver they were sent to. */
    boolean visible(JsonObject d, JsonObject rec) {
        return str(rec, "driverId").equals(str(d, "id"));
    }

    void applyShipmentStatus(JsonObject d, JsonObject body, JsonObject rec) {
        JsonObject s = require(d, "shipments", linkId(body, "shipments"))[0];
        String masterId = linkId(body, "shipmentStatusMasterDataRecords");
        JsonObject m = masterRaw("shipmentStatusMasterDataRecords", masterId);
        if (m == null) throw new ApiError(400, "invalid_request", "unknown shipmentStatusMasterDataRecord " + masterId);
        s.addProperty("shipmentStatusMasterDataRecord", masterId);
        rec.addProperty("shipmentId", str(s, "id"));
    }

    void applyStopStatus(JsonObject d, JsonObject body, JsonObject rec) {
        JsonObject stop = require(d, "stops", linkId(body, "stops"))[1];
        String masterId = linkId(body, "stopStatusMasterDataRecords");
        JsonObject m = masterRaw("stopStatusMasterDataRecords", masterId);
        if (m == null) throw new ApiError(400, "invalid_request", "unknown stopStatusMasterDataRecord " + masterId);
        stop.addProperty("stopStatusMasterDataRecord", masterId);
        rec.addProperty("stopId", str(stop, "id"));
    }

    void applyOrderStatus(JsonObject d, JsonObject body, JsonObject rec) {
        JsonObject order = require(d, "orders", linkId(body, "orders"))[2];
        String status = str(body, "orderStatus");
        if (!ORDER_STATUSES.contains(status))
            throw new ApiError(400, "invalid_request", "order status missing or unknown: " + status);
        String rc = linkId(body, "orderReasonCodeMasterDataRecord");
        if (rc != null) {
            JsonObject r = reasonCode(rc);
            if (r == null) throw new ApiError(400, "invalid_request", "unknown order reason code " + rc);
            rec.addProperty("reasonCode", str(r, "id"));
        }
        order.addProperty("orderStatus", status);
        rec.addProperty("orderId", str(order, "id"));
        rec.addProperty("orderStatus", status);
    }

    JsonObject reasonCode(String idOrCode) {
        JsonObject r = masterRaw("orderReasonCodeMasterDataRecords", idOrCode);
        if (r != null) return r;
        for (JsonObject x : master.get("orderReasonCodeMasterDataRecords")) if (str(x, "reasonCodeId").equals(idOrCode)) return x;
        return null;
    }

    void applyReturnablePackage(JsonObject d, JsonObject body, JsonObject rec) {
        JsonObject[] loc = require(d, "stops", linkId(body, "returnablePackages"));
        JsonObject stop = loc[1];
        String type = str(body, "packageTypeId"), client = str(body, "clientId"), customer = str(body, "customerId");
        if (type.isEmpty() || !body.has("packageCountActual") || body.get("packageCountActual").isJsonNull())
            throw new ApiError(400, "invalid_request", "packageTypeId and packageCountActual are required");
        int count = body.get("packageCountActual").getAsInt();
        if (count < 0) throw new ApiError(400, "invalid_request", "packageCountActual must not be negative");
        JsonArray updates = stop.has("returnablePackageUpdates") ? stop.getAsJsonArray("returnablePackageUpdates") : new JsonArray();
        stop.add("returnablePackageUpdates", updates);
        JsonObject target = null;
        for (JsonElement e : updates) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "packageTypeId").equals(type) && str(u, "clientId").equals(client) && str(u, "customerId").equals(customer)) target = u;
        }
        if (target == null) {
            target = new JsonObject();
            int planned = 0;
            String clientName = "";
            for (JsonElement e : arr(stop, "returnablePackages")) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "packageTypeId").equals(type) && str(p, "clientId").equals(client) && str(p, "customerId").equals(customer)) {
                    planned = p.has("packageCountPlanned") ? p.get("packageCountPlanned").getAsInt() : 0;
                    clientName = str(p, "clientName");
                }
            }
            target.addProperty("clientId", client);
            target.addProperty("clientName", clientName);
            target.addProperty("customerId", customer);
            target.addProperty("packageCountPlanned", planned);
            target.addProperty("packageName", packageName(type));
            target.addProperty("packageTypeId", type);
            target.addProperty("stopCompanyId", str(stop, "companyId"));
            target.addProperty("stopId", str(stop, "id"));
            target.addProperty("shipmentId", str(loc[0], "id"));
            updates.add(target);
        }
        target.addProperty("packageCountActual", count);
        target.addProperty("timestampNetwork", body.has("timestampNetwork") && !body.get("timestampNetwork").isJsonNull() ? str(body, "timestampNetwork") : now());
        rec.addProperty("stopId", str(stop, "id"));
    }

    String packageName(String typeId) {
        for (JsonObject t : master.get("returnablePackageTypeMasterDataRecords"))
            if (str(t, "packageTypeId").equals(typeId) || str(t, "id").equals(typeId)) {
                JsonObject names = obj(t, "packageTypeNameByLanguage");
                return names.has("EN") ? names.get("EN").getAsString() : typeId;
            }
        return typeId;
    }

    /** PATCH me {"fcmToken": ...} */
    public JsonObject updateMe(JsonObject d, JsonObject body, String base) {
        if (!body.has("fcmToken")) throw new ApiError(400, "invalid_request", "fcmToken missing");
        d.add("fcmToken", body.get("fcmToken").deepCopy());
        return profile(d, base);
    }

    // ------------------------------------------------------------------ messages

    /** PUT messages/<uuid> creates (or re-stores) a driver message; PATCH changes the read flag. */
    public JsonObject putMessage(JsonObject d, String uuid, JsonObject body, boolean patch, String base) {
        JsonObject m = messages.get(uuid);
        if (m != null && !str(m, "driverId").equals(str(d, "id"))) throw new ApiError(404, "not_found", "messages/" + uuid);
        if (m == null && (patch || !body.has("body"))) {
            if (patch) throw new ApiError(404, "not_found", "messages/" + uuid + " not found");
            throw new ApiError(400, "invalid_request", "message body missing");
        }
        if (m == null || body.has("body")) {
            if (!body.has("body") || body.get("body").isJsonNull()) throw new ApiError(400, "invalid_request", "message body missing");
            m = new JsonObject();
            m.addProperty("id", uuid);
            m.addProperty("driverId", str(d, "id"));
            m.addProperty("timestampDevice", validTime(str(body, "timestampDevice")));
            m.addProperty("timestampNetwork", now());
            m.addProperty("body", str(body, "body"));
            m.addProperty("direction", "MOBILE_TO_BACKEND");
            m.addProperty("read", true);
            for (String k : List.of("order", "stop", "shipment", "attachment"))
                if (body.has(k) && !body.get(k).isJsonNull()) m.addProperty(k, str(body, k));
            messages.put(uuid, m);
        }
        if (body.has("read") && !body.get("read").isJsonNull()) m.addProperty("read", body.get("read").getAsBoolean());
        return renderMessage(d, m, base);
    }

    /** A dispatcher message to a driver: {"driver": login|id, "body", "orderId"|"stopId"|"shipmentId", "attachment": base64}. */
    public JsonObject dispatchMessage(JsonObject req) {
        String who = str(req, "driver");
        JsonObject d = driverByLogin(who) != null ? driverByLogin(who) : driverById(who);
        if (d == null) throw new ApiError(400, "invalid_request", "unknown driver " + who);
        if (str(req, "body").isEmpty()) throw new ApiError(400, "invalid_request", "body missing");
        JsonObject m = new JsonObject();
        String id = req.has("id") ? str(req, "id") : UUID.randomUUID().toString();
        m.addProperty("id", id);
        m.addProperty("driverId", str(d, "id"));
        String t = req.has("timestamp") ? validTime(str(req, "timestamp")) : now();
        m.addProperty("timestampDevice", t);
        m.addProperty("timestampNetwork", t);
        m.addProperty("body", str(req, "body"));
        m.addProperty("direction", "BACKEND_TO_MOBILE");
        m.addProperty("read", false);
        for (String k : List.of("order", "stop", "shipment")) {
            String ref = str(req, k + "Id");
            if (!ref.isEmpty()) {
                require(d, k + "s", ref);
                m.addProperty(k, k + "s/" + ref);
            }
        }
        if (!str(req, "attachment").isEmpty()) {
            String aid = UUID.randomUUID().toString();
            JsonObject full = new JsonObject(), content = new JsonObject();
            content.addProperty("content", str(req, "attachment"));
            full.add("full", content);
            JsonObject rec = new JsonObject();
            rec.addProperty("uuid", aid);
            rec.addProperty("driverId", str(d, "id"));
            rec.addProperty("received", now());
            rec.add("body", full);
            uploads.get("messageAttachments").put(aid, rec);
            m.addProperty("attachment", "messageAttachments/" + aid);
        }
        messages.put(id, m);
        return m;
    }

    /** Message as model/Message reads it: order/stop/shipment as objects, _links.attachment.href. */
    JsonObject renderMessage(JsonObject d, JsonObject m, String base) {
        JsonObject o = new JsonObject();
        for (String k : List.of("id", "timestampDevice", "timestampNetwork", "body", "direction", "read"))
            o.add(k, m.get(k).deepCopy());
        if (str(m, "direction").equals("BACKEND_TO_MOBILE")) o.add("user", dispatcher.deepCopy());
        else o.add("user", profile(d, base));
        for (String k : List.of("order", "stop", "shipment")) {
            String link = str(m, k).replaceAll("[/?]+$", "");
            if (link.isEmpty()) continue;
            String id = link.substring(link.lastIndexOf('/') + 1);
            // A shipment may arrive as a stops/ link (id with two parts): look it up by its id.
            JsonObject[] r = null;
            for (String kind : List.of(k + "s", "shipments", "stops", "orders"))
                if (r == null && (r = locate(d, kind, id)) != null) {
                    if (kind.equals("shipments")) o.add("shipment", renderShipment(r[0], base));
                    else if (kind.equals("stops")) { JsonObject s = r[1].deepCopy(); renderStopInPlace(s, base); o.add("stop", s); }
                    else o.add("order", r[2].deepCopy());
                }
        }
        JsonObject l = links("self", base + "messages/" + str(m, "id"));
        String att = str(m, "attachment");
        if (!att.isEmpty()) {
            String aid = att.substring(att.lastIndexOf('/') + 1);
            JsonObject h = new JsonObject();
            h.addProperty("href", base + "messageAttachments/" + aid);
            l.add("attachment", h);
        }
        o.add("_links", l);
        return o;
    }

    /** The message list GetMessagesJob reads: {"results": {...}}. */
    public JsonObject messageLog(JsonObject d, String base) {
        String me = str(d, "id");
        JsonObject r = new JsonObject();
        JsonArray msgs = new JsonArray();
        for (JsonObject m : messages.values()) if (str(m, "driverId").equals(me)) msgs.add(renderMessage(d, m, base));
        r.add("messages", msgs);
        JsonArray sets = new JsonArray();
        for (JsonObject cs : changeSets.values()) if (str(cs, "driverId").equals(me)) sets.add(renderChangeSet(d, cs, base));
        r.add("shipmentChangeSets", sets);
        JsonArray su = new JsonArray(), tu = new JsonArray(), ou = new JsonArray();
        for (JsonObject rec : uploads.get("shipmentUpdates").values()) {
            if (!str(rec, "driverId").equals(me)) continue;
            JsonObject b = rec.getAsJsonObject("body");
            JsonObject[] loc = locate(d, "shipments", str(rec, "shipmentId"));
            JsonObject m = masterRaw("shipmentStatusMasterDataRecords", linkId(b, "shipmentStatusMasterDataRecords"));
            JsonObject i = logItem(rec, loc == null ? str(rec, "shipmentId") : str(loc[0], "name"));
            i.addProperty("orderStatus", str(m, "shipmentStatus"));
            i.add("statusNameByLanguage", obj(m, "statusNameByLanguage").deepCopy());
            su.add(i);
        }
        for (JsonObject rec : uploads.get("stopUpdates").values()) {
            if (!str(rec, "driverId").equals(me)) continue;
            JsonObject b = rec.getAsJsonObject("body");
            JsonObject[] loc = locate(d, "stops", str(rec, "stopId"));
            JsonObject m = masterRaw("stopStatusMasterDataRecords", linkId(b, "stopStatusMasterDataRecords"));
            JsonObject i = logItem(rec, loc == null ? str(rec, "stopId") : str(loc[1], "name"));
            i.addProperty("orderStatus", str(m, "stopStatus"));
            i.add("statusNameByLanguage", obj(m, "statusNameByLanguage").deepCopy());
            for (String k : List.of("expectedDepartureTime", "departureDelayedComment"))
                if (b.has(k) && !b.get(k).isJsonNull()) i.add(k, b.get(k).deepCopy());
            tu.add(i);
        }
        for (JsonObject rec : uploads.get("orderUpdates").values()) {
            if (!str(rec, "driverId").equals(me)) continue;
            JsonObject[] loc = locate(d, "orders", str(rec, "orderId"));
            String name = loc == null ? str(rec, "orderId") : (str(loc[2], "name").isEmpty() ? str(loc[2], "id") : str(loc[2], "name"));
            JsonObject i = logItem(rec, name);
            i.addProperty("orderStatus", str(rec, "orderStatus"));
            JsonObject rc = reasonCode(str(rec, "reasonCode"));
            if (rc != null) i.add("reasonCodeTextByLanguage", obj(rc, "reasonCodeTextByLanguage").deepCopy());
            ou.add(i);
        }
        r.add("shipmentUpdates", su);
        r.add("stopUpdates", tu);
        r.add("orderUpdates", ou);
        JsonObject o = new JsonObject();
        o.add("results", r);
        o.add("_links", links("self", base + "messages"));
        return o;
    }

    JsonObject logItem(JsonObject rec, String name) {
        JsonObject i = new JsonObject();
        i.addProperty("id", str(rec, "uuid"));
        i.addProperty("name", name);
        i.addProperty("timestampDevice", validTime(str(rec.getAsJsonObject("body"), "timestampDevice")));
        i.addProperty("timestampNetwork", str(rec, "received"));
        return i;
    }

    public JsonObject markChangeSet(JsonObject d, String id, JsonObject body, String base) {
        JsonObject cs = changeSets.get(id);
        if (cs == null || !str(cs, "driverId").equals(str(d, "id"))) throw new ApiError(404, "not_found", "shipmentChangeSets/" + id + " not found");
        if (!body.has("read") || body.get("read").isJsonNull()) throw new ApiError(400, "invalid_request", "read missing");
        cs.addProperty("read", body.get("read").getAsBoolean());
        return renderChangeSet(d, cs, base);
    }

    public JsonObject changeSetList(JsonObject d, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject cs : changeSets.values()) if (str(cs, "driverId").equals(str(d, "id"))) a.add(renderChangeSet(d, cs, base));
        return hal("shipmentChangeSets", a, base + "shipmentChangeSets");
    }

    JsonObject renderChangeSet(JsonObject d, JsonObject cs, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(cs, "id"));
        o.addProperty("changeDate", str(cs, "changeDate"));
        o.addProperty("read", cs.get("read").getAsBoolean());
        JsonObject[] loc = locate(null, "shipments", str(cs, "shipmentId"));
        o.add("shipment", loc == null ? JsonNull.INSTANCE : renderShipment(loc[0], base));
        o.add("shipmentChangeObjects", cs.get("shipmentChangeObjects").deepCopy());
        o.add("_links", links("self", base + "shipmentChangeSets/" + str(cs, "id")));
        return o;
    }

    /**
     * Dispatcher edits a shipment; the edits are applied to the state and stored as one change set.
     * {"shipmentId": "...", "changes": [{"stopId"?, "orderId"?, "property", "value"} |
     *  {"orderId", "changeType": "REMOVE"} | {"stopId", "changeType": "ADD", "order": {...}}]}
     */
    public JsonObject dispatchChanges(JsonObject req) {
        JsonObject[] sl = require(null, "shipments", str(req, "shipmentId"));
        JsonObject shipment = sl[0];
        JsonArray objects = new JsonArray();
        Map<String, JsonObject> byTarget = new LinkedHashMap<>();
        for (JsonElement ce : arr(req, "changes")) {
            JsonObject c = ce.getAsJsonObject();
            String type = c.has("changeType") ? str(c, "changeType") : "CHANGE";
            JsonObject[] loc = !str(c, "orderId").isEmpty() && !type.equals("ADD") ? require(null, "orders", str(c, "orderId"))
                    : !str(c, "stopId").isEmpty() ? require(null, "stops", str(c, "stopId")) : sl;
            if (loc[0] != shipment) throw new ApiError(400, "invalid_request", "change target is not part of shipment " + str(shipment, "id"));
            JsonObject target = loc[2] != null ? loc[2] : loc[1] != null ? loc[1] : loc[0];
            if (type.equals("ADD")) {
                if (loc[1] == null || !c.has("order")) throw new ApiError(400, "invalid_request", "ADD needs stopId and order");
                JsonObject order = c.getAsJsonObject("order").deepCopy();
                if (str(order, "id").isEmpty() || locate(null, "orders", str(order, "id")) != null)
                    throw new ApiError(400, "invalid_request", "new order needs a new id");
                if (!order.has("orderStatus")) order.addProperty("orderStatus", "NO_STATUS");
                loc[1].getAsJsonArray("orders").add(order);
                objects.add(changeObject("ADD", loc[1], order));
            } else if (type.equals("REMOVE")) {
                if (loc[2] == null) throw new ApiError(400, "invalid_request", "REMOVE needs orderId");
                loc[1].getAsJsonArray("orders").remove(loc[2]);
                objects.add(changeObject("REMOVE", loc[1], loc[2]));
            } else {
                String prop = str(c, "property");
                if (prop.isEmpty() || !target.has(prop) || prop.equals("id") || prop.equals("stops") || prop.equals("orders"))
                    throw new ApiError(400, "invalid_request", "unknown or read-only property '" + prop + "'");
                JsonElement value = c.has("value") ? c.get("value") : JsonNull.INSTANCE;
                JsonObject record = changeRecord(prop, target.get(prop), value);
                target.add(prop, value.deepCopy());
                String key = str(target, "id");
                JsonObject obj = byTarget.get(key);
                if (obj == null) {
                    obj = changeObject("CHANGE", loc[1], loc[2]);
                    byTarget.put(key, obj);
                    objects.add(obj);
                }
                obj.getAsJsonArray("shipmentChanges").add(record);
            }
        }
        if (objects.size() == 0) throw new ApiError(400, "invalid_request", "no changes");
        JsonObject cs = new JsonObject();
        cs.addProperty("id", req.has("id") ? str(req, "id") : UUID.randomUUID().toString());
        cs.addProperty("shipmentId", str(shipment, "id"));
        cs.addProperty("driverId", str(shipment, "driverId"));
        cs.addProperty("changeDate", now());
        cs.addProperty("read", false);
        cs.add("shipmentChangeObjects", objects);
        changeSets.put(str(cs, "id"), cs);
        return cs;
    }

    JsonObject changeObject(String type, JsonObject stop, JsonObject order) {
        JsonObject o = new JsonObject();
        o.addProperty("changeType", type);
        o.add("stopId", stop == null ? JsonNull.INSTANCE : new JsonPrimitive(str(stop, "id")));
        o.add("stopName", stop == null ? JsonNull.INSTANCE : new JsonPrimitive(str(stop, "name")));
        o.add("orderId", order == null ? JsonNull.INSTANCE : new JsonPrimitive(str(order, "id")));
        o.add("orderName", order == null ? JsonNull.INSTANCE : new JsonPrimitive(str(order, "name").isEmpty() ? str(order, "id") : str(order, "name")));
        for (String k : List.of("masterPackageId", "masterPackageBasicId", "masterPackageName", "masterItemPackageId",
                "masterItemPackageBasicId", "masterItemPackageName", "returnablePackageId"))
            o.add(k, JsonNull.INSTANCE);
        o.add("shipmentChanges", new JsonArray());
        return o;
    }

    /** One ChangeRecord with the old and new value in the typed fields the app reads. */
    JsonObject changeRecord(String prop, JsonElement oldV, JsonElement newV) {
        JsonObject r = new JsonObject();
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("propertyName", prop);
        r.addProperty("changeType", "CHANGE");
        r.addProperty("displayValue", text(newV));
        JsonElement sample = newV.isJsonNull() ? oldV : newV;
        String kind = DATE_PROPS.contains(prop) ? "date" : INT_PROPS.contains(prop) ? "integer"
                : prop.equals("vehicle") ? "vehicle" : prop.equals("driver") ? "driver"
                : sample != null && sample.isJsonPrimitive() && sample.getAsJsonPrimitive().isBoolean() ? "boolean"
                : sample != null && sample.isJsonPrimitive() && sample.getAsJsonPrimitive().isNumber() ? "bigDecimal" : "string";
        String cap = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        for (Object[] p : new Object[][]{{kind + "Value", newV}, {"old" + cap + "Value", oldV}}) {
            JsonElement v = (JsonElement) p[1];
            if (v == null || v.isJsonNull()) continue;
            if (kind.equals("integer") || kind.equals("bigDecimal")) r.add((String) p[0], v.deepCopy());
            else if (kind.equals("vehicle") || kind.equals("driver")) r.add((String) p[0], v.deepCopy());
            else r.addProperty((String) p[0], text(v));
        }
        return r;
    }

    // ------------------------------------------------------------------ helpers

    static String text(JsonElement v) {
        if (v == null || v.isJsonNull()) return "";
        if (v.isJsonPrimitive()) return v.getAsString();
        if (v.isJsonArray()) {
            StringJoiner j = new StringJoiner(",");
            v.getAsJsonArray().forEach(e -> j.add(text(e)));
            return j.toString();
        }
        return v.toString();
    }

    /** Id after "<segment>/" in a link found in any top-level string field of body. */
    static String linkId(JsonObject body, String segment) {
        if (body == null) return null;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            String v = e.getValue().getAsString();
            int i = v.lastIndexOf("/" + segment + "/");
            int start = i >= 0 ? i + segment.length() + 2 : v.startsWith(segment + "/") ? segment.length() + 1 : -1;
            if (start < 0) continue;
            String id = v.substring(start);
            int q = id.indexOf('?');
            if (q >= 0) id = id.substring(0, q);
            if (id.endsWith("/")) id = id.substring(0, id.length() - 1);
            if (!id.isEmpty() && !id.contains("/")) return id;
        }
        return null;
    }

    static String content(JsonObject body) {
        JsonObject full = obj(body, "full");
        return full.has("content") && full.get("content").isJsonPrimitive() ? full.get("content").getAsString() : null;
    }

    public static String now() {
        return new SimpleDateFormat(ISO, Locale.ENGLISH).format(new Date());
    }

    /** The given time if the app's comparator can parse it, else the server time. */
    static String validTime(String t) {
        try {
            new SimpleDateFormat(ISO, Locale.ENGLISH).parse(t);
            return t;
        } catch (ParseException | RuntimeException e) {
            return now();
        }
    }

    static JsonObject hal(String key, JsonArray items, String self) {
        JsonObject emb = new JsonObject();
        emb.add(key, items);
        JsonObject o = new JsonObject();
        o.add("_embedded", emb);
        o.add("_links", links("self", self));
        return o;
    }

    static JsonObject links(String rel, String href) {
        JsonObject h = new JsonObject();
        h.addProperty("href", href);
        JsonObject l = new JsonObject();
        l.add(rel, h);
        return l;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
