/*
 * Stand-in for DockMe's regional backend and region directory, which can't be reached here: a small
 * HTTP server on this machine (127.0.0.1, a free port) with real logic over the data file
 * stubs/host/backend.json. Regions whose host is "self" point at this server. It mails nothing:
 * the verification code it would send is recorded, and a run reads it with codeFor(email).
 */
package com.ellanex.sae.dockme.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonArray regions;
    private final JsonArray users;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendStub() throws IOException {
        JsonObject data = gson.fromJson(
                new String(Files.readAllBytes(Paths.get("stubs/host/backend.json")), StandardCharsets.UTF_8),
                JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        regions = data.getAsJsonArray("regions");
        for (JsonElement region : regions) {
            JsonObject r = region.getAsJsonObject();
            for (String key : new String[]{"host", "myEllanexHost"}) {
                if (r.has(key)) {
                    r.addProperty(key, r.get(key).getAsString().replace("self", url()));
                }
            }
        }
        users = data.getAsJsonArray("users");
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of this server, such as http://127.0.0.1:41234. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code "sent" to the address, or null. */
    public String codeFor(String email) {
        return codes.get(email);
    }

    /** The stored user with this username, as the backend holds it. */
    public JsonObject user(String username) {
        for (JsonElement user : users) {
            if (username.equals(user.getAsJsonObject().get("username").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The region with this name, as the directory serves it. */
    public JsonObject region(String name) {
        for (JsonElement region : regions) {
            if (name.equals(region.getAsJsonObject().get("name").getAsString())) {
                return region.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userByToken(String token) {
        for (JsonElement user : users) {
            JsonElement t = user.getAsJsonObject().get("token");
            if (t != null && t.getAsString().equals(token)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject signIn(JsonObject user) {
        user.addProperty("token", UUID.randomUUID().toString());
        return withoutPassword(user);
    }

    private static JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        JsonObject body = null;
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length > 0) {
            body = gson.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
        }

        switch (method + " " + path[0]) {
            case "GET regions": {
                JsonArray found = new JsonArray();
                for (JsonElement region : regions) {
                    if (path.length < 2 || serves(region.getAsJsonObject(), path[1])) {
                        found.add(region);
                    }
                }
                send(exchange, 200, found);
                return;
            }
            case "GET countrycodes": {
                TreeSet<String> all = new TreeSet<>();
                for (JsonElement region : regions) {
                    for (JsonElement code : region.getAsJsonObject().getAsJsonArray("countryCodes")) {
                        all.add(code.getAsString());
                    }
                }
                send(exchange, 200, gson.toJsonTree(all));
                return;
            }
            case "POST auth": {
                String step = path.length > 1 ? path[1] : "";
                JsonObject user = body == null ? null : user(text(body, "login".equals(step) ? "username" : "email"));
                if (user == null) {
                    send(exchange, 404, null);
                } else if ("email".equals(step)) {
                    StringBuilder code = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
                    }
                    codes.put(text(body, "email"), code.toString());
                    send(exchange, 204, null);
                } else if ("code".equals(step) && text(body, "authenticationCode").equals(codes.get(text(body, "email")))) {
                    codes.remove(text(body, "email"));
                    send(exchange, 200, signIn(user));
                } else if ("login".equals(step) && text(body, "password").equals(text(user, "password"))) {
                    send(exchange, 200, signIn(user));
                } else {
                    send(exchange, 401, null);
                }
                return;
            }
            case "GET users":
            case "GET products":
            case "PUT pushtoken": {
                JsonObject user = path.length > 1 ? userByToken(path[1]) : null;
                if (user == null) {
                    send(exchange, 401, null);
                } else if ("users".equals(path[0])) {
                    send(exchange, 200, withoutPassword(user));
                } else if ("products".equals(path[0])) {
                    send(exchange, 200, user.get("products"));
                } else {
                    JsonArray tokens = user.has("pushNotifications") ? user.getAsJsonArray("pushNotifications") : new JsonArray();
                    tokens.add(body);
                    user.add("pushNotifications", tokens);
                    send(exchange, 200, withoutPassword(user));
                }
                return;
            }
            default:
                send(exchange, 404, null);
        }
    }

    private static boolean serves(JsonObject region, String countryCode) {
        for (JsonElement code : region.getAsJsonArray("countryCodes")) {
            if (code.getAsString().equalsIgnoreCase(countryCode)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] out = json == null ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
