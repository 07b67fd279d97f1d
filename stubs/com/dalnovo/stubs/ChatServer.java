/*
 * Stand-in for the chat server that the app connects to, which can't be had here. okhttp's
 * MockWebServer does the HTTPS; the certificate is self-signed and made at start, so the system
 * trust store rejects it and the app asks the user to trust it.
 */
package com.dalnovo.stubs;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public final class ChatServer implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();
    public final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    /** The one session token that every path but /v1/server requires. */
    public final String token;
    private final String name;
    private final Map<String, String> stored = new ConcurrentHashMap<>();
    private final Map<String, byte[]> banners = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    /** Started on the given port, or any with 0; a new one on the same port shows a changed key. */
    public ChatServer(String name, int port) throws Exception {
        this.name = name;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        token = hex(random);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return answer(request); }
        });
        // A port of its own choosing is taken as a fixed one, so its sockets can be bound again.
        if (port == 0) try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server.start(port);
    }

    public String address() { return "localhost:" + server.getPort(); }

    /** Serves an image at /v1/<kind>/<id>/banner/<sha256 of its bytes>, the path it answers. */
    public String banner(String kind, String id, String type, byte[] bytes) throws Exception {
        String path = "/v1/" + kind + "/" + id + "/banner/" + hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        banners.put(path, bytes);
        types.put(path, type);
        return path;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        try {
            if (path.equals("/v1/server")) return json(200, new JSONObject().put("protocol", 1).put("name", name).toString());
            if (!("Bearer " + token).equals(request.getHeader("Authorization"))) return error(401, "Sign in first.");
            if (banners.containsKey(path)) {
                return new MockResponse().setHeader("Content-Type", types.get(path)).setBody(new Buffer().write(banners.get(path)));
            }
            if (!path.startsWith("/v1/")) return error(404, "Not found.");
            if (request.getMethod().equals("POST")) {
                String body = new JSONObject(request.getBody().readUtf8()).toString();
                stored.put(path, body);
                return json(200, body);
            }
            return stored.containsKey(path) ? json(200, stored.get(path)) : error(404, "Nothing is stored at " + path + ".");
        } catch (Exception failure) {
            return error(400, "Bad request: " + failure.getMessage());
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse error(int code, String message) {
        return json(code, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xFF));
        return out.toString();
    }

    @Override public void close() throws Exception { server.shutdown(); }
}
