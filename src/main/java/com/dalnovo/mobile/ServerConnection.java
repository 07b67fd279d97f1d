/*
 * Connects to Dalnovo servers over HTTPS, pinning each server's public key on first use. configure
 * normalises the address, loads any stored pin from the vault and tries a request with either the
 * pinned or the default client. On a TLS failure with no pin, it fetches the leaf certificate,
 * asks the user to confirm its fingerprint, then saves the pin. The verified client is cached per
 * host, and later JSON and image requests only work through that cache, so configure must succeed
 * for a host first.
 */
package com.dalnovo.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class ServerConnection {
    private final Vault vault;
    private final TrustPrompt prompt;
    /**
     * Keyed by the normalised host string returned from address(); concurrent map because requests
     * may run on several threads.
     */
    private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();

    ServerConnection(Vault vault, TrustPrompt prompt) {
        this.vault = vault;
        this.prompt = prompt;
    }

    static String address(String value) throws Exception {
        String text = value.trim();
        if (!text.contains("://")) {
            if (text.matches("[0-9]+(?:\\.[0-9]+){3}")) text += ":3090";
            else if (text.matches("\\[[0-9a-fA-F:]+\\]")) text += ":3090";
            text = "https://" + text;
        }
        URI uri = new URI(text);
        // Rejects non-HTTPS schemes, credentials, queries, fragments and any normalised text over
        // 1500 characters.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || text.length() > 1500) {
            throw new Exception("Enter an HTTPS server address or an IP, including its port if needed.");
        }
        String path = uri.getPath();
        if (path != null && !path.matches("(?:/[a-zA-Z0-9_-]+)*/?")) throw new Exception("Invalid server path.");
        return text.replaceAll("/+$", "");
    }

    /**
     * Returns false to cancel; configure then aborts without saving a pin.
     */
    interface TrustPrompt { boolean confirm(String host, String fingerprint) throws Exception; }

    /**
     * Hashes the encoded public key rather than the whole certificate, so a renewed certificate
     * with the same key keeps the same fingerprint.
     */
    static String fingerprint(X509Certificate certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
        StringBuilder out = new StringBuilder();
        for (byte value : digest) {
            if (out.length() > 0) out.append(':');
            // Masking with 0xFF turns a negative byte such as -1 into 255, printed "FF"; the
            // result is 32 colon-separated hex pairs.
            out.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return out.toString();
    }

    /**
     * Redirects are disabled so every response comes from the exact URL requested, which the
     * pinned trust check applies to.
     */
    private OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS);
    }

    /**
     * Trusts only a leaf certificate whose key fingerprint equals expected and that is currently
     * within its validity dates; the system trust store is not consulted.
     */
    private OkHttpClient pinned(String expected) throws Exception {
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("Client certificates are unsupported");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    if (chain.length == 0 || !expected.equals(fingerprint(chain[0]))) {
                        throw new CertificateException("The server identity changed. Connection blocked.");
                    }
                    chain[0].checkValidity();
                } catch (CertificateException error) {
                    throw error;
                } catch (Exception error) {
                    throw new CertificateException("Could not verify server identity", error);
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, new SecureRandom());
        return builder().sslSocketFactory(context.getSocketFactory(), trust).build();
    }

    /**
     * Accepts any unexpired leaf certificate just to read it for the user prompt; the connection
     * is closed after the handshake and never used for requests.
     */
    private X509Certificate inspect(URI uri) throws Exception {
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException(); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain.length == 0) throw new CertificateException();
                chain[0].checkValidity();
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, new SecureRandom());
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            // Brackets are removed from IPv6 hosts for the socket address; a URI without a port
            // falls back to 443.
            socket.connect(new InetSocketAddress(uri.getHost().replace("[", "").replace("]", ""), uri.getPort() < 0 ? 443 : uri.getPort()), 12000);
            socket.setSoTimeout(12000);
            socket.startHandshake();
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
    }

    JSONObject configure(String value) throws Exception {
        String host = address(value);
        JSONObject root = vault.read();
        JSONObject pins = root.optJSONObject("pins");
        // Pins are looked up by the normalised host, so the same server under different spellings
        // gets separate pins.
        String expected = pins == null ? "" : pins.optString(host, "");
        // With no pin the default client uses system trust; a server that passes that check is
        // connected without ever being pinned.
        OkHttpClient client = expected.isEmpty() ? builder().build() : pinned(expected);
        JSONObject info;
        try {
            info = http(client, host, "/v1/server", "GET", null, null);
        } catch (SSLException error) {
            // An existing pin never falls back to the system trust store.
            if (!expected.isEmpty()) {
                throw new Exception("The server certificate or identity changed. Connection blocked. Ask your host before forgetting it.");
            }
            // Reached only when system trust failed and nothing is pinned: the certificate is
            // fetched, shown as a fingerprint and then pinned.
            X509Certificate certificate = inspect(new URI(host));
            String fingerprint = fingerprint(certificate);
            if (!prompt.confirm(host, fingerprint)) throw new Exception("Server trust was cancelled.");
            client = pinned(fingerprint);
            // The pin is saved only after this request succeeds, so a failure here leaves the
            // vault unchanged.
            info = http(client, host, "/v1/server", "GET", null, null);
            // Re-reading the vault inside the lock merges this pin into the latest state instead
            // of overwriting pins written meanwhile.
            synchronized (vault) {
                JSONObject state = vault.read();
                JSONObject saved = state.optJSONObject("pins");
                if (saved == null) saved = new JSONObject();
                saved.put(host, fingerprint);
                state.put("pins", saved);
                vault.write(state);
            }
        }
        // A missing protocol field reads as 0 and is rejected like any value other than 1.
        if (info.optInt("protocol") != 1) throw new Exception("This is not a compatible Dalnovo server.");
        clients.put(host, client);
        return new JSONObject().put("host", host).put("name", info.optString("name", "Dalnovo server"));
    }

    OkHttpClient client(String host) throws Exception {
        OkHttpClient client = clients.get(host);
        if (client == null) throw new Exception("Connect and verify this server first.");
        return client;
    }

    JSONObject http(String host, String path, String method, JSONObject body, String token) throws Exception {
        return http(client(host), host, path, method, body, token);
    }

    private JSONObject http(OkHttpClient client, String host, String path, String method, JSONObject body, String token)
            throws Exception {
        // Only /v1/ paths with an optional query and only GET or POST pass; ".." is refused even
        // though the pattern would allow it.
        if (!path.matches("/v1/[a-zA-Z0-9_/-]+(?:\\?[^#\\s]*)?") || path.contains("..")
                || (!method.equals("GET") && !method.equals("POST"))) throw new Exception("Invalid server request.");
        Request.Builder request = new Request.Builder().url(host + path).header("Accept", "application/json");
        if (token != null && !token.isEmpty()) {
            // A non-empty token must be 64 lowercase hex characters; null or empty sends no
            // Authorization header.
            if (!token.matches("[a-f0-9]{64}")) throw new Exception("Invalid session.");
            request.header("Authorization", "Bearer " + token);
        }
        if (method.equals("POST")) {
            // A POST with a null body sends an empty JSON object.
            request.post(RequestBody.create(body == null ? "{}" : body.toString(), MediaType.get("application/json")));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.body() == null) throw new Exception("The server returned no response.");
            // Bound memory before parsing; an oversized response is rejected rather than truncated.
            final int maxResponse = 2 * 1024 * 1024;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The check runs before each write, so at most 2 MiB is ever buffered; one
                    // byte over fails the whole request.
                    if (bytes.size() + read > maxResponse) {
                        throw new Exception("The server response was too large.");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject value;
            try {
                // Error responses are parsed too, so a JSON "error" field from the server becomes
                // the exception message.
                value = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            } catch (Exception error) {
                throw new Exception("The server returned an unexpected response (" + response.code() + ").");
            }
            if (!response.isSuccessful()) {
                throw new Exception(value.optString("error", "Server request failed (" + response.code() + ")"));
            }
            return value;
        }
    }

    /**
     * Only banner paths with a 36-character id and a 64-hex name are fetched, and a valid token is
     * required.
     */
    String image(String host, String path, String token) throws Exception {
        if (!path.matches("/v1/(?:profiles|channels)/[a-f0-9-]{36}/banner/[a-f0-9]{64}")
                || !token.matches("[a-f0-9]{64}")) throw new Exception("Invalid image request.");
        Request request = new Request.Builder().url(host + path).header("Authorization", "Bearer " + token).build();
        try (Response response = client(host).newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new Exception("Image unavailable.");
            // Parameters are dropped before matching, e.g. "image/png; q=1" becomes "image/png"; a
            // missing header becomes empty and is rejected.
            String type = response.header("Content-Type", "").split(";")[0].trim();
            if (!type.matches("image/(?:png|jpeg|webp)")) throw new Exception("Invalid image response.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Images are capped at 1 MiB, checked before each write.
                    if (bytes.size() + read > 1024 * 1024) throw new Exception("Image too large.");
                    bytes.write(buffer, 0, read);
                }
            }
            // Returns a data URI with unwrapped Base64 so the image can be used directly without
            // another request.
            return "data:" + type + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }
    }

    /**
     * Drops only the cached client; the saved pin stays in the vault and still applies on the next
     * configure.
     */
    void forget(String host) { clients.remove(host); }
}
