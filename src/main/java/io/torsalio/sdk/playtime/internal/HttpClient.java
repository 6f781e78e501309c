/*
 * Talks JSON to the offerwall API. The base URL is the system property torsalio.api.url. Each
 * request runs on a thread of its own and calls back on it, so a callback may wait for another
 * request.
 */
package io.torsalio.sdk.playtime.internal;

import android.provider.Settings;

import io.torsalio.sdk.playtime.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the constructor is private; every request goes through request(),
 * which owns threading, timeouts and body parsing.
 */
public final class HttpClient {

    /**
     * Receives only answers with a 2xx status; everything else arrives as an IOException.
     */
    public interface Callback {
        void onSuccess(JSONObject response);

        void onError(Exception e);
    }

    /**
     * Gets the raw status with the parsed body, so a caller can react to specific codes such as
     * 401.
     */
    public interface CallbackWithStatus {
        void onSuccess(int statusCode, JSONObject response);

        /** statusCode is -1 when no answer came. */
        void onError(int statusCode);
    }

    private HttpClient() {
    }

    /**
     * The device id is read from Settings.Secure.ANDROID_ID on each call; Authorization is added
     * only for a non-empty token, and entries whose value is null are skipped when the request is
     * built.
     */
    public static HashMap<String, String> buildHeaders(Config config, String token) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-App-Id", config.app_id);
        headers.put("X-User-Id", config.external_id);
        headers.put("X-Device-Id", Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /** GET base + "v" + version + "/" + endpoint. */
    public static void sendGet(String endpoint, int version, HashMap<String, String> headers, Callback callback) {
        // For example version 2 and "pending-rewards" give base + "v2/pending-rewards".
        request("GET", url(version, endpoint), null, headers, toStatusCallback(callback));
    }

    public static void sendGetWithStatus(String endpoint, HashMap<String, String> headers, CallbackWithStatus callback) {
        // Unlike sendGet this is fixed to version 1 and passes every status through unconverted.
        request("GET", url(1, endpoint), null, headers, callback);
    }

    public static void sendPost(String endpoint, JSONObject body, HashMap<String, String> headers, Callback callback) {
        request("POST", url(1, endpoint), body.toString(), headers, toStatusCallback(callback));
    }

    public static void sendPostArray(String endpoint, JSONArray body, HashMap<String, String> headers, Callback callback) {
        request("POST", url(1, endpoint), body.toString(), headers, toStatusCallback(callback));
    }

    public static void saveRetention(JSONArray retentionData, HashMap<String, String> headers, Callback callback) {
        sendPostArray("user/retention-campaigns/save", retentionData, headers, callback);
    }

    /** Fire and forget: the answer is not read by anyone. */
    public static void sendEvent(JSONObject event, HashMap<String, String> headers) {
        sendPost("events", event, headers, new Callback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /** Lowercase hex of HMAC-SHA256 of data under key. */
    public static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a key SecretKeySpec rejects, is rethrown unchecked so callers
            // need no try/catch.
            throw new IllegalStateException(e);
        }
    }

    private static String url(int version, String endpoint) {
        return System.getProperty("torsalio.api.url", "https://offerwall.example/api/") + "v" + version + "/" + endpoint;
    }

    /** A 2xx JSON answer goes to onSuccess; any other outcome to onError. */
    private static CallbackWithStatus toStatusCallback(Callback callback) {
        return new CallbackWithStatus() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Integer division keeps just the hundreds digit: 204 gives 2 and succeeds, 302
                // gives 3 and 404 gives 4, both errors; a 4xx with a JSON body lands here and its
                // body goes into the message.
                if (statusCode / 100 == 2) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(new IOException("HTTP " + statusCode + ": " + response));
                }
            }

            @Override
            public void onError(int statusCode) {
                // -1 means the failure came before any status was read; otherwise the status was
                // read but the body could not be parsed.
                callback.onError(new IOException(statusCode == -1 ? "No answer" : "HTTP " + statusCode));
            }
        };
    }

    private static void request(String method, String url, String body, Map<String, String> headers, CallbackWithStatus callback) {
        // Callbacks run on this new thread, not the caller's, so UI work in them has to be posted
        // to the main thread.
        new Thread(() -> {
            // Stays -1 until getResponseCode returns, which lets onError tell a refused connection
            // or timeout from an unreadable answer.
            int status = -1;
            JSONObject json;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // Connecting may take up to 15 seconds and each read up to 30 before the request
                // fails with status -1.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // GET requests pass a null body, and setDoOutput is set only when there is
                // something to write.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for 4xx and 5xx codes, so their
                // body is read from the error stream.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // An empty or non-JSON body makes JSONObject throw, so such an answer reaches
                // onError with its real status.
                json = new JSONObject(readAll(in));
                connection.disconnect();
            } catch (Exception e) {
                callback.onError(status);
                return;
            }
            // Called outside the try so that an exception thrown inside the callback is not
            // reported again through onError.
            callback.onSuccess(status, json);
        }, "TorsaLio-http").start();
    }

    private static String readAll(InputStream in) throws IOException {
        // The error stream can be null; returning "" makes the JSON parse above fail and report
        // the status as an error.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding happens once at the end, so a multibyte UTF-8 character split between two 8
            // KB reads stays intact.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
