/*
 * Calls the backend over HTTP on a background thread per request and hands results back on the
 * main looper. redeem posts a code and device id as JSON and turns the reply into a success flag
 * plus a message. loadVoiceImages fetches the voice list and then downloads each voice's image
 * into a map keyed by voice id. Both build URLs from BASE_URL and parse bodies through read, and
 * any exception is swallowed so each callback still fires once, with whatever defaults or partial
 * results were reached.
 */
package com.zalrevan.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CardApi {
    interface Callback {
        void onResult(boolean success, String message);
    }

    interface ImagesCallback {
        void onResult(Map<String, Bitmap> imagesById);
    }

    /**
     * Resolved once when the class loads: the system property overrides the build-config URL, so
     * setting it later has no effect.
     */
    static final String BASE_URL = System.getProperty("zalrevan.backend.url", BuildConfig.ZALREVAN_BACKEND_URL);

    static void redeem(String code, String deviceId, Callback callback) {
        new Thread(() -> {
            boolean success = false;
            // Starts as the connection-failure text, so an exception before the reply is parsed
            // leaves this message in place.
            String message = "无法连接兑换服务，请确认后端已启动";
            try {
                URL url = new URL(BASE_URL + "/api/v1/cards/redeem");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = new JSONObject()
                        .put("code", code)
                        .put("deviceId", deviceId)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                // Declaring the exact body length sends a Content-Length header instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int status = connection.getResponseCode();
                // Error statuses must be read from getErrorStream because getInputStream throws
                // for them; if that stream is null, read yields "{}" and the fallback failure text
                // is used.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String response = read(stream);
                JSONObject json = new JSONObject(response);
                // Needs both a 2xx status and ok true: a 200 with {"ok":false,"error":"x"} fails
                // with message "x", and a 3xx reads the normal stream but still counts as failure.
                success = status < 300 && json.optBoolean("ok", false);
                if (success) {
                    JSONObject membership = json.optJSONObject("membership");
                    // Falls back to the default text when the membership object or its expiresAt
                    // field is absent.
                    String expires = membership == null ? "已生效" : membership.optString("expiresAt", "已生效");
                    message = "兑换成功，有效期至 " + expires;
                } else {
                    message = json.optString("error", "兑换失败");
                }
            } catch (Exception ignored) {
            }
            final boolean finalSuccess = success;
            final String finalMessage = message;
            // Runs the callback on the main thread whatever the outcome, so callers may touch
            // views directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(finalSuccess, finalMessage));
        }, "zalrevan-card-redeem").start();
    }

    static void loadVoiceImages(ImagesCallback callback) {
        new Thread(() -> {
            Map<String, Bitmap> images = new HashMap<>();
            try {
                // If the list fetch fails the map stays empty; an exception partway through the
                // loop ends it but keeps images already decoded.
                JSONObject data = new JSONObject(readUrl(new URL(BASE_URL + "/api/v1/voices")));
                JSONArray voices = data.optJSONArray("voices");
                if (voices != null) {
                    for (int i = 0; i < voices.length(); i++) {
                        JSONObject voice = voices.optJSONObject(i);
                        if (voice == null) continue;
                        String imageUrl = voice.optString("imageUrl", "");
                        // Voices without an image are skipped, including a JSON null that comes
                        // back as the text "null".
                        if (imageUrl.isEmpty() || imageUrl.equals("null")) continue;
                        // imageUrl is a path appended to BASE_URL, e.g. "/img/a.png" gives
                        // BASE_URL + "/img/a.png".
                        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + imageUrl).openConnection();
                        connection.setConnectTimeout(3500);
                        connection.setReadTimeout(5000);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            // Undecodable images come back null and are skipped; a repeated id
                            // overwrites the earlier bitmap.
                            if (bitmap != null) images.put(voice.optString("id"), bitmap);
                        }
                        connection.disconnect();
                    }
                }
            } catch (Exception ignored) {
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(images));
        }, "zalrevan-images").start();
    }

    /**
     * Plain GET with the same short timeouts as the image downloads; the connection is released
     * even when reading throws.
     */
    private static String readUrl(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(5000);
        try {
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws Exception {
        // A null stream becomes an empty JSON object, so callers can always parse the result.
        if (stream == null) return "{}";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }
}
