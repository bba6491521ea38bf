/*
 * Stand-in for the match service and for the country lookup service, which can't be had here: a
 * small HTTP server on this machine (the JDK's com.sun.net.httpserver). Its state lives in memory,
 * seeded at start from seed.json beside this file, and every answer is computed from that state
 * and the request. A text code that the service "texts" is printed on its console.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=standin.MatchService [-Dexec.args=PORT]
 * (port 8080 by default, the app's default service address).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class MatchService {
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    public static class Account {
        public String countryCode;
        public String number;
        public String password;
        public String user;
        /** active, textcode (must confirm by a texted code) or blocked. */
        public String state;
        public List<String> matches = new ArrayList<>();
        public List<String> recommendations = new ArrayList<>();
        public Set<String> liked = new HashSet<>();
        public Map<String, List<String>> messages = new HashMap<>();
        public int remaining;
        public int total;
        public int resetMinutes;
        public int wrongTries;
        public String code;
        public long codeExpires;
        public boolean codeUsed;
        long resetAt;
    }

    public static class User {
        public String id;
        public String name;
        public int age;
        public double lat;
        public double lng;
        public int signupDays;
        public int activeMinutes;
        public List<String> pictures = new ArrayList<>();
    }

    private static class Seed {
        List<Account> accounts;
        List<User> users;
        Map<String, String> countries;
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, User> users = new HashMap<>();
    /** Caller address to country code; "default" for any other caller. */
    public final Map<String, String> countries;
    private final Map<String, Account> tokens = new HashMap<>();
    private final long seededAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public MatchService(int port) throws IOException {
        Seed seed;
        try (InputStream in = MatchService.class.getResourceAsStream("seed.json")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        for (Account account : seed.accounts) {
            account.resetAt = seededAt + account.resetMinutes * MINUTE;
            accounts.put(account.countryCode + account.number, account);
        }
        for (User user : seed.users) {
            users.put(user.id, user);
        }
        countries = seed.countries;

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MatchService service = new MatchService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        service.start();
        System.out.println("Stand-in service on http://localhost:" + service.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        byte[] requestBody = exchange.getRequestBody().readAllBytes();

        byte[] answer;
        String type = "application/json";
        int status;
        if (path.startsWith("/pictures/")) {
            try (InputStream in = MatchService.class.getResourceAsStream("pictures/" + path.substring(10))) {
                answer = in == null ? new byte[0] : in.readAllBytes();
                status = in == null ? 404 : 200;
            }
            type = "image/png";
        } else {
            JsonObject json;
            synchronized (this) {
                json = path.equals("/check") ? lookup(exchange, query)
                        : answer(exchange, path, query, parse(requestBody));
            }
            answer = json.toString().getBytes(StandardCharsets.UTF_8);
            status = status(json);
        }

        exchange.getResponseHeaders().set("Content-Type", type);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(answer);
            }
            answer = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The HTTP status that goes with an answer's code: 40008 gives 400, a meta's code itself. */
    private static int status(JsonObject json) {
        if (json.has("code")) {
            int code = json.get("code").getAsInt();
            return code >= 10000 ? code / 100 : code;
        }
        return json.has("meta") ? json.getAsJsonObject("meta").get("code").getAsInt() : 200;
    }

    private static JsonObject parse(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static String text(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static JsonObject code(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject meta(int code, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("meta", meta);
        return json;
    }

    /** Refills the likes once their reset time has come. */
    private static void refill(Account account) {
        long now = System.currentTimeMillis();
        if (now >= account.resetAt) {
            account.remaining = account.total;
            account.resetAt = now + 12 * 60 * MINUTE;
        }
    }

    private JsonObject ok(Account account, String label, JsonArray items) {
        refill(account);
        long now = System.currentTimeMillis();
        JsonObject likeLimit = new JsonObject();
        likeLimit.addProperty("remaining", account.remaining);
        likeLimit.addProperty("total", account.total);
        likeLimit.addProperty("reset", (account.resetAt - now) / 1000);
        JsonObject counters = new JsonObject();
        counters.add("likeLimit", likeLimit);
        JsonObject data = new JsonObject();
        data.add(label, items);

        JsonObject json = meta(200, "OK");
        json.add("data", data);
        json.add("counters", counters);
        return json;
    }

    private static JsonArray ids(List<String> ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            array.add(entry);
        }
        return array;
    }

    private JsonObject answer(HttpExchange exchange, String path, Map<String, String> query, JsonObject body) {
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/v1/users")) return register(body);
        if (method.equals("POST") && path.equals("/v1/oauth/token")) return token(body);
        if (method.equals("POST") && path.equals("/v1/logout")) return textCode(body);

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return code(400, "Bad Request");
        Account account = tokens.get(authorization.substring(7));
        if (account == null) return meta(401, "Unauthorized");

        String[] parts = path.split("/");
        if (path.equals("/v1/conversations")) {
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : account.matches.size();
            return ok(account, "conversations", ids(account.matches.subList(0, Math.min(limit, account.matches.size()))));
        }
        if (path.equals("/v1/devices")) {
            JsonObject owner = new JsonObject();
            owner.addProperty("type", "user");
            owner.addProperty("id", account.user);
            JsonObject device = new JsonObject();
            device.add("owner", owner);
            JsonArray devices = new JsonArray();
            devices.add(device);
            return ok(account, "devices", devices);
        }
        if (path.equals("/v1/recommendations")) {
            JsonArray recommended = new JsonArray();
            for (String id : account.recommendations) {
                if (!account.matches.contains(id) && !account.liked.contains(id)) {
                    recommended.add(user(exchange, users.get(id), query));
                }
            }
            return ok(account, "users", recommended);
        }
        if (parts.length < 4 || !parts[2].equals("users") || !users.containsKey(parts[3])) {
            return meta(404, "Not Found");
        }
        String id = parts[3];
        if (parts.length == 4) {
            JsonArray found = new JsonArray();
            found.add(user(exchange, users.get(id), query));
            return ok(account, "users", found);
        }
        switch (parts[4]) {
            case "messages":
                if (!account.matches.contains(id)) return meta(404, "Not Found");
                account.messages.computeIfAbsent(id, key -> new ArrayList<>()).add(text(body, "content"));
                return meta(201, "Created");
            case "unmatch":
                if (!account.matches.remove(id)) return meta(404, "Not Found");
                return ok(account, "relationships", ids(List.of(id)));
            case "like":
                refill(account);
                if (account.remaining <= 0) return meta(429, "Too Many Requests");
                account.remaining--;
                account.liked.add(id);
                return ok(account, "likes", ids(List.of(id)));
            default:
                return meta(404, "Not Found");
        }
    }

    /** A user as the service gives it; distance in metres from the location sent, if one is. */
    private JsonObject user(HttpExchange exchange, User user, Map<String, String> query) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("age", user.age);
        if (query.containsKey("lat") && query.containsKey("lng")) {
            json.addProperty("distance", Math.round(metres(Double.parseDouble(query.get("lat")),
                    Double.parseDouble(query.get("lng")), user.lat, user.lng)));
        }
        json.addProperty("createdTime", seededAt - user.signupDays * DAY);
        json.addProperty("activeTime", seededAt - user.activeMinutes * MINUTE);
        JsonArray pictures = new JsonArray();
        for (String picture : user.pictures) {
            JsonObject entry = new JsonObject();
            entry.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/" + picture);
            pictures.add(entry);
        }
        json.add("pictures", pictures);
        return json;
    }

    /** Great-circle distance on a sphere of the mean Earth radius. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Account account(JsonObject body) {
        return accounts.get(text(body, "countryCode") + text(body, "number"));
    }

    private JsonObject register(JsonObject body) {
        return account(body) != null ? code(40011, "Account exists") : code(40400, "No such account");
    }

    private JsonObject token(JsonObject body) {
        Account account = account(body);
        String grant = text(body, "grant_type");
        if (grant.equals("textcode")) {
            String code = text(body, "code");
            if (code.isEmpty()) return code(40000, "Bad Request");
            if (account == null) return code(40008, "Wrong code");
            if (account.state.equals("blocked")) return code(40300, "Forbidden");
            if (account.code == null || !account.code.equals(code)) return code(40008, "Wrong code");
            if (account.codeUsed || System.currentTimeMillis() > account.codeExpires) return code(40012, "Code expired");
            account.codeUsed = true;
            account.state = "active";
            return issueToken(account);
        }
        if (!grant.equals("password") || text(body, "number").isEmpty() || text(body, "password").isBlank()) {
            return code(40000, "Bad Request");
        }
        if (account == null) return code(40008, "Wrong password");
        if (account.state.equals("blocked")) return code(40300, "Forbidden");
        if (account.wrongTries >= 3) return code(40012, "Too many tries");
        if (!account.password.equals(text(body, "password"))) {
            account.wrongTries++;
            return code(40008, "Wrong password");
        }
        account.wrongTries = 0;
        if (account.state.equals("textcode")) return code(40022, "Confirm by text code");
        return issueToken(account);
    }

    private JsonObject issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        return json;
    }

    /** Logs the account out and "texts" it a new code, valid for ten minutes. */
    private JsonObject textCode(JsonObject body) {
        Account account = account(body);
        if (account == null) return code(40400, "No such account");
        tokens.values().removeIf(held -> held == account);
        account.code = String.format("%06d", random.nextInt(1000000));
        account.codeExpires = System.currentTimeMillis() + 10 * MINUTE;
        account.codeUsed = false;
        System.out.println("Text code for +" + account.countryCode + " " + account.number + ": " + account.code);
        return code(200, "OK");
    }

    /** The country lookup: the caller's country, and no country_code without an access key. */
    private JsonObject lookup(HttpExchange exchange, Map<String, String> query) {
        JsonObject json = new JsonObject();
        if (query.getOrDefault("access_key", "").isEmpty()) {
            json.addProperty("success", false);
            return json;
        }
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        json.addProperty("country_code", countries.getOrDefault(caller, countries.get("default")));
        return json;
    }
}
