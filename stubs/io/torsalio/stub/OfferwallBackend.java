/*
 * STAND-IN for the offerwall backend, which cannot be had here: a small HTTPS server on 127.0.0.1
 * (a free port, certificate stubs/backend.p12) that answers the SDK's requests (shared/API.md).
 * It holds one app and a few offers as data and keeps everything else in memory: the tokens it
 * issued, events, clicks, installs, rewards and retention campaigns; every answer is computed
 * from the requests it has seen.
 */
package io.torsalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfferwallBackend {
    /** The one app it serves. */
    public static final String APP_ID = "demo-app";
    public static final String SECRET = "demo-secret";
    static final String TITLE = "Demo Rewards";
    static final String PRIMARY_COLOR = "#3D5AFE";
    static final String CURRENCY = "Coins";
    static final BigDecimal CURRENCY_PER_USD = new BigDecimal(100);
    static final int TRACKING_MINUTES = 30;
    /** Offers: id, package, USD paid for its install. */
    public static final String[][] OFFERS = {
            {"1", "com.example.towers", "0.12345"},
            {"2", "com.example.farm", "0.5"},
            {"3", "com.example.quiz", "0.25"},
    };

    /** One click on an offer; a playtime click is also a retention campaign. */
    public static final class Click {
        public final int id;
        public final String clickId = UUID.randomUUID().toString();
        public final String user;
        public final String[] offer;
        final boolean playtime;
        final String createdAt = Instant.now().toString();
        String updatedAt = createdAt;
        public Long installTime;
        boolean paid;
        public int status = 1;
        public long usageMinutes;

        Click(int id, String user, String[] offer, boolean playtime) {
            this.id = id;
            this.user = user;
            this.offer = offer;
            this.playtime = playtime;
        }
    }

    private final HttpsServer server;
    private final String base;
    /** token -> {app, user, device}. */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** Every event: {user, event_type}. */
    private final List<String[]> events = new ArrayList<>();
    private final List<Click> clicks = new ArrayList<>();
    /** "user method endpoint" -> how many such requests came. */
    private final Map<String, Integer> requests = new HashMap<>();

    private OfferwallBackend() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "offerwall-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/", this::handle);
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public static OfferwallBackend start() throws Exception {
        OfferwallBackend backend = new OfferwallBackend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, for the setting torsalio.api.url. */
    public String url() {
        return base;
    }

    public synchronized int eventCount(String user, String type) {
        int count = 0;
        for (String[] event : events) if (event[0].equals(user) && event[1].equals(type)) count++;
        return count;
    }

    public synchronized int requests(String user, String request) {
        return requests.getOrDefault(user + " " + request, 0);
    }

    public synchronized List<Click> clicks() {
        return new ArrayList<>(clicks);
    }

    private void handle(HttpExchange exchange) {
        int status = 500;
        String type = "application/json";
        String location = null;
        String answer;
        try {
            String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object[] reply = route(exchange.getRequestMethod(), path, query, body, exchange);
            status = (Integer) reply[0];
            answer = reply[1].toString();
            if (reply.length > 2) type = (String) reply[2];
            if (reply.length > 3) location = (String) reply[3];
        } catch (Exception e) {
            answer = "{\"status\":false,\"msg\":\"Server error\"}";
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private synchronized Object[] route(String method, String path, Map<String, String> query, String body, HttpExchange exchange) throws Exception {
        String[] parts = path.split("/", -1);
        if (path.equals("v1/offers/landing")) {
            String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=market://details?id="
                    + query.get("package") + "\"></head><body>Opening the store...</body></html>";
            return new Object[]{200, html, "text/html"};
        }
        if (method.equals("GET") && parts.length == 3 && parts[0].equals("v1") && parts[2].isEmpty()) {
            return init(parts[1], exchange);
        }
        String[] session = tokens.get(query.containsKey("token") ? query.get("token")
                : String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
        boolean appPath = parts.length > 2 && !parts[1].equals("offers") && !parts[1].equals("events") && !parts[1].equals("user");
        if (session == null || (appPath && !parts[1].equals(session[0]))) return fail(401, "Unauthorized");
        String user = session[0] + "/" + session[1];
        String endpoint = appPath ? parts[0] + "/" + path.substring(parts[0].length() + parts[1].length() + 2) : path;
        requests.merge(user + " " + method + " " + endpoint, 1, Integer::sum);

        switch (method + " " + endpoint) {
            case "POST v1/events":
                events.add(new String[]{user, new JSONObject(body).getString("event_type")});
                return ok(new JSONObject());
            case "GET v1/offers/click":
                return click(user, query);
            case "GET v2/pending-rewards":
                return pendingRewards(user);
            case "GET v1/app/pending": {
                JSONArray packages = new JSONArray();
                for (Click click : clicks) if (click.user.equals(user) && click.installTime == null) packages.put(click.offer[1]);
                return ok(new JSONObject().put("packages", packages));
            }
            case "POST v1/app/install/bulk":
            case "POST v1/app/install": {
                String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
                if (!hmacSha256(body, SECRET + device).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                    return fail(401, "Bad signature");
                }
                JSONObject json = new JSONObject(body);
                JSONArray credited = new JSONArray();
                if (json.has("packageData")) {
                    JSONArray data = json.getJSONArray("packageData");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if (item.getBoolean("isInstalled")) install(user, item.getString("package_name"), item.getLong("installTime"), credited);
                    }
                } else {
                    install(user, json.getString("package_name"), json.getLong("install_time"), credited);
                }
                return ok(new JSONObject().put("credited", credited));
            }
            case "GET v1/user/retention-campaigns":
                return campaigns(user);
            case "POST v1/user/retention-campaigns/save": {
                JSONArray data = new JSONArray(body);
                for (int i = 0; i < data.length(); i++) {
                    Click click = userClick(user, data.getJSONObject(i).getString("click_id"));
                    if (click != null) {
                        click.usageMinutes = data.getJSONObject(i).getLong("app_usage");
                        click.updatedAt = Instant.now().toString();
                    }
                }
                return ok(new JSONObject());
            }
            case "POST v1/user/retention-campaigns/update": {
                JSONArray updates = new JSONArray(body);
                for (int i = 0; i < updates.length(); i++) {
                    JSONArray ids = updates.getJSONObject(i).getJSONArray("clickIds");
                    for (int j = 0; j < ids.length(); j++) {
                        Click click = userClick(user, ids.getString(j));
                        if (click != null) {
                            click.status = updates.getJSONObject(i).getInt("status");
                            click.updatedAt = Instant.now().toString();
                        }
                    }
                }
                return ok(new JSONObject());
            }
            default:
                return fail(404, "Not found: " + method + " " + path);
        }
    }

    private Object[] init(String app, HttpExchange exchange) throws Exception {
        if (!app.equals(APP_ID)) return new Object[]{200, new JSONObject().put("status", false).put("msg", "Unknown app")};
        String user = exchange.getRequestHeaders().getFirst("X-User-Id");
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        String token = null;
        for (Map.Entry<String, String[]> entry : tokens.entrySet()) {
            String[] s = entry.getValue();
            if (s[0].equals(app) && String.valueOf(s[1]).equals(String.valueOf(user)) && String.valueOf(s[2]).equals(String.valueOf(device))) token = entry.getKey();
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(token, new String[]{app, user, device});
        }
        return ok(new JSONObject()
                .put("msg", "Welcome")
                .put("token", token)
                .put("webview_link", base + "v1/offerwall")
                .put("policy_link", base + "v1/policy")
                .put("terms_link", base + "v1/terms")
                .put("offer_url", base + "v1/offers/click?token=" + token)
                .put("playtime_tracking_time", TRACKING_MINUTES)
                .put("data", new JSONObject().put("status", 1).put("title", TITLE).put("primary_color", PRIMARY_COLOR))
                .put("OfferwallCurrency", new JSONObject().put("name", CURRENCY).put("icon_url", base + "v1/currency.png")));
    }

    /** The offer is named by notification_id (a playtime offer) or by type. */
    private Object[] click(String user, Map<String, String> query) throws Exception {
        String offerId = query.containsKey("notification_id") ? query.get("notification_id") : query.get("type");
        for (String[] offer : OFFERS) {
            if (offer[0].equals(offerId)) {
                clicks.add(new Click(clicks.size() + 1, user, offer, query.containsKey("button_redirect_id")));
                return new Object[]{302, "{}", "application/json", base + "v1/offers/landing?package=" + offer[1]};
            }
        }
        return fail(404, "Unknown offer");
    }

    /** Sums the user's credited, unpaid installs and marks them paid. */
    private Object[] pendingRewards(String user) throws Exception {
        BigDecimal usd = BigDecimal.ZERO;
        for (Click click : clicks) {
            if (click.user.equals(user) && click.installTime != null && !click.paid) {
                usd = usd.add(new BigDecimal(click.offer[2]));
                click.paid = true;
            }
        }
        return ok(new JSONObject().put("usd", usd.toPlainString()).put("reward", usd.multiply(CURRENCY_PER_USD).toPlainString()));
    }

    private void install(String user, String packageName, long installTime, JSONArray credited) throws Exception {
        for (Click click : clicks) {
            if (click.user.equals(user) && click.offer[1].equals(packageName) && click.installTime == null) {
                click.installTime = installTime;
                click.updatedAt = Instant.now().toString();
                credited.put(packageName);
            }
        }
    }

    private Object[] campaigns(String user) throws Exception {
        JSONArray data = new JSONArray();
        for (Click click : clicks) {
            if (click.user.equals(user) && click.playtime && click.status == 1) {
                data.put(new JSONObject()
                        .put("id", click.id)
                        .put("click_id", click.clickId)
                        .put("campaign_id", Integer.parseInt(click.offer[0]))
                        .put("package_name", click.offer[1])
                        .put("install_time", click.installTime == null ? JSONObject.NULL : click.installTime)
                        .put("expire_time", Instant.parse(click.createdAt).plusSeconds(7 * 86400L).toString())
                        .put("status", click.status)
                        .put("createdAt", click.createdAt)
                        .put("updatedAt", click.updatedAt));
            }
        }
        return ok(new JSONObject().put("data", data));
    }

    private Click userClick(String user, String clickId) {
        for (Click click : clicks) if (click.user.equals(user) && click.clickId.equals(clickId)) return click;
        return null;
    }

    private static Object[] ok(JSONObject answer) throws Exception {
        return new Object[]{200, answer.put("status", true)};
    }

    private static Object[] fail(int status, String message) throws Exception {
        return new Object[]{status, new JSONObject().put("status", false).put("msg", message)};
    }

    private static String hmacSha256(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
