/*
 * Stand-in for the app's backend (the https://*.example/api/user/... URLs in the app), which can't
 * be had here. It serves HTTPS on 127.0.0.1 with the certificate that the build makes, keeps its
 * state in memory, seeded from seed.json, and computes every answer from that state. Sent OTP codes
 * are printed on standard output in place of an SMS.
 *
 * java -cp <classes and gson> backend.BackendServer <seed.json> <server.p12> <password> [port]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private final JsonObject seed;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Set<String> staleTokens = new HashSet<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    BackendServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            tokens.put(user.get("access_token").getAsString(), user);
            for (JsonElement stale : user.getAsJsonArray("stale_tokens")) {
                tokens.put(stale.getAsString(), user);
                staleTokens.add(stale.getAsString());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        JsonObject seed = JsonParser.parseReader(new FileReader(args[0], StandardCharsets.UTF_8)).getAsJsonObject();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[1]), args[2].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendServer backend = new BackendServer(seed);
        server.createContext("/", backend::serve);
        server.start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + port);
    }

    private synchronized void serve(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                body = files.get(path.substring("/files/".length()));
                type = "image/jpeg";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                JsonObject reply = new JsonObject();
                status = answer(path.replaceAll("/+$", ""), exchange, request, reply);
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = ("{\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Fills reply and gives the HTTP status. */
    private int answer(String path, HttpExchange exchange, byte[] request, JsonObject reply) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        JsonObject user = staleTokens.contains(token) ? null : tokens.get(token);
        switch (path) {
            case "/api/user/checkphone": {
                JsonObject found = userByPhone(form(request).get("phone_number"));
                reply.addProperty("error", found == null);
                if (found == null) {
                    reply.addProperty("message", "This phone number is not registered");
                    reply.add("music_genres", seed.get("music_genres"));
                    reply.add("cabin_temperatures", seed.get("cabin_temperatures"));
                } else {
                    JsonObject u = new JsonObject();
                    u.add("id", found.get("id"));
                    u.add("mobile", found.get("phone"));
                    reply.add("user", u);
                }
                return 200;
            }
            case "/api/user/sendOTP": {
                JsonObject params = json(request);
                String phone = params.has("phone_number") ? params.get("phone_number").getAsString() : "";
                if (phone.isEmpty()) {
                    return invalid(reply, "phone_number", "The phone number field is required.");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                otps.put(phone, code);
                System.out.println("OTP for " + phone + ": " + code);
                reply.addProperty("status", "200");
                reply.addProperty("message", "OTP sent to " + phone);
                return 200;
            }
            case "/api/user/verifyOTP": {
                JsonObject params = json(request);
                String phone = params.has("phone_number") ? params.get("phone_number").getAsString() : "";
                String otp = params.has("otp") ? params.get("otp").getAsString() : "";
                if (!otp.equals(otps.get(phone))) {
                    reply.addProperty("message", "The OTP is invalid");
                    return 400;
                }
                otps.remove(phone);
                reply.addProperty("status", "200");
                reply.addProperty("message", "OTP verified");
                return 200;
            }
            case "/api/user/refresh/token": {
                JsonObject owner = tokens.get(token);
                if (owner == null) {
                    return unauthenticated(reply);
                }
                String fresh = "token-" + UUID.randomUUID();
                staleTokens.add(token);
                tokens.put(fresh, owner);
                reply.addProperty("access_token", fresh);
                reply.addProperty("token_type", "Bearer");
                return 200;
            }
            case "/api/user/fetchdocs": {
                if (user == null) {
                    return unauthenticated(reply);
                }
                JsonArray documents = new JsonArray();
                for (JsonElement d : user.getAsJsonArray("documents")) {
                    JsonObject doc = d.getAsJsonObject().deepCopy();
                    if (!doc.get("expiry_date").isJsonNull()) {
                        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(doc.get("expiry_date").getAsString()));
                        doc.addProperty("expiry_days_left", days < 0 ? "Expired" : days + " days left");
                    }
                    documents.add(doc);
                }
                reply.add("documents", documents);
                return 200;
            }
            case "/api/user/uploaddoc": {
                if (user == null) {
                    return unauthenticated(reply);
                }
                Map<String, byte[]> parts = multipart(request, exchange.getRequestHeaders().getFirst("Content-Type"));
                JsonObject doc = null;
                for (JsonElement d : user.getAsJsonArray("documents")) {
                    if (d.getAsJsonObject().get("id").getAsString().equals(text(parts.get("did")))) {
                        doc = d.getAsJsonObject();
                    }
                }
                if (doc == null || parts.get("image") == null || !user.get("id").getAsString().equals(text(parts.get("pid")))) {
                    return invalid(reply, "did", "The selected document is invalid.");
                }
                String name = "doc-" + doc.get("id").getAsString() + "-" + UUID.randomUUID() + ".jpg";
                files.put(name, parts.get("image"));
                String url = "https://lanbetec.example/files/" + name;
                doc.addProperty("url", url);
                if (!text(parts.get("expiry_date")).isEmpty()) {
                    doc.addProperty("expiry_date", text(parts.get("expiry_date")));
                }
                reply.addProperty("message", "Document uploaded");
                reply.addProperty("url", url);
                return 200;
            }
            case "/api/user/details": {
                if (user == null) {
                    return unauthenticated(reply);
                }
                for (String key : new String[]{"referral_code", "user_referral_count", "provider_referral_count", "pref_genre_id", "pref_cabin_temp"}) {
                    reply.add(key, user.get(key));
                }
                reply.add("music_genres", seed.get("music_genres"));
                reply.add("cabin_temperatures", seed.get("cabin_temperatures"));
                return 200;
            }
            default:
                reply.addProperty("message", "Not found");
                return 404;
        }
    }

    private JsonObject userByPhone(String phone) {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private static int unauthenticated(JsonObject reply) {
        reply.addProperty("message", "Unauthenticated.");
        return 401;
    }

    private static int invalid(JsonObject reply, String field, String message) {
        reply.addProperty("message", "The given data was invalid.");
        JsonObject errors = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        errors.add(field, messages);
        reply.add("errors", errors);
        return 422;
    }

    private static JsonObject json(byte[] request) {
        JsonElement parsed = JsonParser.parseString(new String(request, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> form(byte[] request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(request, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] request, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so binary parts survive the split
        for (String part : new String(request, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }
}
