/*
 * Stand-in for the 五月变声 backend (BuildConfig.ZALREVAN_BACKEND_URL), plain JDK only.
 *
 * GET  /api/v1/voices       lists the voices built from the PNG files in its folder (stubs/voices/)
 * GET  /img/<id>.png        serves those files
 * POST /api/v1/cards/redeem is a licence check: like a licence server that can't be had here, it
 *                           refuses every code with {"ok":false,"error":"..."} and a 4xx status.
 *
 * Run on its own: java stubs/BackendStub.java [port] [voices folder]
 * Tests and the start example start it in-process with BackendStub.start(port, folder).
 */
package com.zalrevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class BackendStub {
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private BackendStub() {
    }

    public static HttpServer start(int port, Path voices) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/voices", exchange -> {
            StringBuilder json = new StringBuilder("{\"voices\":[");
            for (String id : voiceIds(voices)) {
                if (json.charAt(json.length() - 1) != '[') json.append(',');
                json.append("{\"id\":\"").append(id).append("\",\"imageUrl\":\"/img/").append(id).append(".png\"}");
            }
            send(exchange, 200, "application/json; charset=utf-8", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/img/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/img/".length());
            String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : "";
            if (voiceIds(voices).contains(id)) {
                send(exchange, 200, "image/png", Files.readAllBytes(voices.resolve(name)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/api/v1/cards/redeem", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                refuse(exchange, 405, "请求方式错误");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher code = CODE.matcher(body);
            if (!code.find() || code.group(1).trim().isEmpty()) {
                refuse(exchange, 400, "请输入卡密");
            } else {
                refuse(exchange, 403, "卡密无效或已被使用");
            }
        });
        server.start();
        return server;
    }

    private static List<String> voiceIds(Path voices) throws IOException {
        try (Stream<Path> files = Files.list(voices)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".png"))
                    .map(name -> name.substring(0, name.length() - 4))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private static void refuse(HttpExchange exchange, int status, String error) throws IOException {
        String json = "{\"ok\":false,\"error\":\"" + error + "\"}";
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path voices = Path.of(args.length > 1 ? args[1] : "stubs/voices");
        start(port, voices);
        System.out.println("backend stub on http://127.0.0.1:" + port + " serving " + voices.toAbsolutePath());
    }
}
