/*
 * Stand-in for the upload server, which can't be had here: for tests and runs only, on 127.0.0.1,
 * with the JDK's HTTP server doing the HTTP work. It takes POST DWTAPI/ with a JSON array of
 * readings, checks that the DWTKEY header is the lower-case SHA-256 hex of the UTC date (yyyyMMdd)
 * followed by the exact body, answers each entry with its Index and Result "OK", and refuses a wrong
 * key with 403. It keeps every batch it took, for the run to read. A run may set errorStatus to
 * have it answer each batch with that status and no body instead.
 */
package com.valbenia.minikeeper.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServerStandIn {
    public final List<JsonArray> batches = new CopyOnWriteArrayList<>();
    public final List<String> refusedKeys = new CopyOnWriteArrayList<>();
    public volatile int errorStatus;
    private final HttpServer server;

    public UploadServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DWTAPI/", this::handle);
        server.start();
    }

    /** The base URL to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = exchange.getRequestHeaders().getFirst("DWTKEY");
        if (!"POST".equals(exchange.getRequestMethod()) || !expectedKey(body).equals(key)) {
            refusedKeys.add(String.valueOf(key));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        JsonArray batch = JsonParser.parseString(body).getAsJsonArray();
        batches.add(batch);
        if (errorStatus != 0) {
            exchange.sendResponseHeaders(errorStatus, -1);
            exchange.close();
            return;
        }
        JsonArray results = new JsonArray();
        for (JsonElement entry : batch) {
            JsonObject result = new JsonObject();
            result.addProperty("Index", entry.getAsJsonObject().get("Index").getAsInt());
            result.addProperty("Result", "OK");
            results.add(result);
        }
        byte[] reply = results.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String expectedKey(String body) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((day.format(new Date()) + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
