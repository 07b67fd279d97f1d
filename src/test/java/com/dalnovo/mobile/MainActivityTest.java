/*
 * Tests MainActivity under Robolectric against a ChatServer reached over real HTTPS. web and
 * bridge pull the WebView and its bridge object out of a running activity, and CallServiceTest and
 * RunApp use them too. call runs a bridge call on another thread while this one pumps the main
 * looper and answers trust dialogs. It collects each prompt, so tests can count how often trust
 * was asked.
 */
package com.dalnovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalnovo.stubs.ChatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> prompts = new ArrayList<>();
    private ChatServer chat;
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private String host;

    static WebView web(MainActivity activity) {
        // setContentView(web) makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        // The shadow keeps each object passed to addJavascriptInterface under its name.
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("dalnovo");
    }

    /**
     * Runs a bridge call on a thread of its own, as the WebView does, and answers each trust
     * dialog with Trust or Cancel, after running meanwhile (if any) while the dialog is up.
     */
    static JSONObject call(Callable<String> call, boolean trust, List<String> prompts, Callable<?> meanwhile) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        // The call must run off the test thread: confirm blocks it until the dialog is answered,
        // and the dialog appears only when this thread idles the main looper.
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The latest dialog stays known after it is clicked, so the showing check makes each
            // prompt answered once.
            if (dialog != null && dialog.isShowing()) {
                prompts.add(shadowOf(dialog).getMessage().toString());
                // Runs while the bridge thread is still waiting on the prompt, so a test can
                // change saved state in the middle of a connect.
                if (meanwhile != null) meanwhile.call();
                dialog.getButton(trust ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            Thread.sleep(5);
        }
        // A failure inside the call is rethrown here wrapped in an ExecutionException.
        return new JSONObject(task.get());
    }

    private JSONObject call(Callable<String> call) throws Exception { return call(call, true, prompts, null); }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = bridge(activity);
    }

    @Before public void start() throws Exception {
        chat = new ChatServer("Test server", 0);
        host = "https://" + chat.address();
        open();
    }

    @After public void stop() throws Exception { chat.close(); }

    private static String error(String answer) throws Exception { return new JSONObject(answer).getString("error"); }

    /**
     * The empty body makes the bridge send no body.
     */
    private String notes(String token) { return bridge.request(host, "/v1/notes", "GET", "", token); }

    private void connect() throws Exception { assertEquals(host, call(() -> bridge.connect(chat.address())).getString("host")); }

    @Test public void opensThePageWithItsBridgeAndAsksForPermissions() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes()).contains("dalnovo.connect("));
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    }

    @Test public void connectsAndAnswersTheHostAndName() throws Exception {
        JSONObject answer = call(() -> bridge.connect(chat.address()));
        assertEquals(host, answer.getString("host"));
        assertEquals("Test server", answer.getString("name"));
    }

    @Test public void addressesAreCompletedOrRefused() throws Exception {
        // Surrounding spaces and a trailing slash are dropped, and a bare IP gets https and port
        // 3090; an IPv6 address keeps its brackets.
        assertEquals("https://localhost:8443/chat", ServerConnection.address(" https://localhost:8443/chat/ "));
        assertEquals("https://192.0.2.1:3090", ServerConnection.address("192.0.2.1"));
        assertEquals("https://[2001:db8::1]:3090", ServerConnection.address("[2001:db8::1]"));
        assertEquals("Enter an HTTPS server address or an IP, including its port if needed.",
                error(bridge.connect("http://" + chat.address())));
        assertEquals("Invalid server path.", error(bridge.connect(chat.address() + "/a.b")));
        assertTrue(new JSONObject(bridge.connect("")).has("error"));
    }

    @Test public void aServerOfAnotherProtocolIsRefused() throws Exception {
        // The queue replaces the server's routing, so the next request, the connect's check, gets
        // protocol 2.
        chat.server.setDispatcher(new QueueDispatcher());
        chat.server.enqueue(new MockResponse().setBody("{\"protocol\": 2}"));
        assertEquals("This is not a compatible Dalnovo server.", call(() -> bridge.connect(chat.address())).getString("error"));
    }

    @Test public void aTrustedServerIsPinnedAcrossRestartsKeepingPinsSavedMeanwhile() throws Exception {
        Vault vault = new Vault(activity);
        // While the prompt is up, another pin is written straight to the file; both pins found
        // afterwards show that the trusted pin is saved on top of the file as it is then.
        call(() -> bridge.connect(chat.address()), true, prompts,
                () -> { vault.write(new JSONObject().put("pins", new JSONObject().put("https://other", "AB"))); return null; });
        String fingerprint = ServerConnection.fingerprint(chat.certificate.certificate());
        assertEquals(1, prompts.size());
        assertTrue(prompts.get(0).contains(host) && prompts.get(0).contains(fingerprint));
        JSONObject pins = vault.read().getJSONObject("pins");
        assertEquals("AB", pins.getString("https://other"));
        assertEquals(fingerprint, pins.getString(host));
        // A new activity builds a new Vault and ServerConnection over the same file; the prompt
        // count staying at 1 shows that the saved pin is accepted without asking.
        open();
        connect();
        assertEquals(1, prompts.size());
    }

    @Test public void aCancelledOrChangedServerIsNotConnected() throws Exception {
        // Cancel pins nothing, so the connect() that follows asks again; that makes the second
        // prompt.
        assertEquals("Server trust was cancelled.", call(() -> bridge.connect(chat.address()), false, prompts, null).getString("error"));
        connect();
        chat.close();
        // A new server on the same port makes a new self-signed certificate, so its fingerprint
        // differs from the pin and the connect is blocked without a third prompt.
        chat = new ChatServer("Test server", chat.server.getPort());
        assertEquals("The server certificate or identity changed. Connection blocked. Ask your host before forgetting it.",
                call(() -> bridge.connect(chat.address())).getString("error"));
        assertEquals(2, prompts.size());
    }

    @Test public void forgettingAServerDropsItsClientAndPin() throws Exception {
        connect();
        // forget's job returns null, hence "{}".
        assertEquals("{}", bridge.forget(chat.address()));
        assertEquals("Connect and verify this server first.", error(notes(chat.token)));
        connect();
        // The pin is gone too, so the reconnect asks again.
        assertEquals(2, prompts.size());
    }

    @Test public void requestsSendJsonWithTheSessionAndAnswerTheServersError() throws Exception {
        connect();
        assertEquals("hi", new JSONObject(bridge.request(host, "/v1/notes", "POST", "{\"text\": \"hi\"}", chat.token)).getString("text"));
        assertEquals("hi", new JSONObject(notes(chat.token)).getString("text"));
        // An empty token reaches the server, and its 401 message is passed through as the error.
        assertEquals("Sign in first.", error(notes("")));
    }

    @Test public void badRequestsAndAnswersAreRefused() throws Exception {
        connect();
        // Refused without an answer from the server: a path outside /v1/, a path with "..", and
        // the PUT method.
        for (String[] bad : new String[][]{{"/v2/notes", "GET"}, {"/v1/notes?up=..", "GET"}, {"/v1/notes", "PUT"}}) {
            assertEquals("Invalid server request.", error(bridge.request(host, bad[0], bad[1], "", chat.token)));
        }
        // The server would answer a wrong token with "Sign in first.", so this message shows the
        // app refusing "ABC" before sending.
        assertEquals("Invalid session.", error(notes("ABC")));
        chat.server.setDispatcher(new QueueDispatcher());
        chat.server.enqueue(new MockResponse().setResponseCode(500).setBody("Oops"));
        // Two queued answers: a 500 with a non-JSON body, then a JSON body of more than 2 MiB.
        chat.server.enqueue(new MockResponse().setBody("{\"a\": \"" + "x".repeat(2 * 1024 * 1024) + "\"}"));
        assertEquals("The server returned an unexpected response (500).", error(notes(chat.token)));
        assertEquals("The server response was too large.", error(notes(chat.token)));
    }

    @Test public void bannersComeAsDataUrls() throws Exception {
        connect();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The path ends in the SHA-256 of the bytes; the answer must be a data URL of that content
        // type and the bytes in base64 without line breaks.
        String path = chat.banner("profiles", "0b7e5c1a-3f4d-4e2a-9c8b-1d2e3f4a5b6c", "image/png", png);
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
                new JSONObject(bridge.image(host, path, chat.token)).getString("url"));
    }

    @Test public void badBannersAreRefused() throws Exception {
        connect();
        String id = "0b7e5c1a-3f4d-4e2a-9c8b-1d2e3f4a5b6c";
        String gif = chat.banner("channels", id, "image/gif", new byte[]{'G', 'I', 'F'});
        // One byte over 1 MiB.
        String large = chat.banner("channels", id, "image/jpeg", new byte[1024 * 1024 + 1]);
        assertEquals("Invalid image response.", error(bridge.image(host, gif, chat.token)));
        assertEquals("Image too large.", error(bridge.image(host, large, chat.token)));
        // A path without the banner form is refused before any request.
        assertEquals("Invalid image request.", error(bridge.image(host, "/v1/users/" + id, chat.token)));
    }
}
