/*
 * Hosts the app's HTML page in a WebView and exposes Bridge to its JavaScript as dalnovo. Each
 * bridge method wraps its work as a Job, and answer turns the result or the exception into JSON
 * text for the page. Server calls go through a ServerConnection that shares the Vault and asks for
 * trust through confirm. Voice starts and stops CallService, whose end-of-call broadcasts come
 * back to the page as voiceEnded calls.
 */
package com.dalnovo.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/** Shows the page from assets in a WebView; its bridge hands the page's calls to the jobs. */
public final class MainActivity extends Activity {
    private Vault vault;
    private ServerConnection connection;
    private WebView web;

    /** CallService's broadcasts: the page is told that voice ended, and why. */
    private final BroadcastReceiver ended = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only AUDIO_LOST maps to "audio"; DISCONNECT and any other action map to
            // "disconnect", so the script always gets one of two fixed words.
            String why = "com.dalnovo.mobile.AUDIO_LOST".equals(intent.getAction()) ? "audio" : "disconnect";
            web.evaluateJavascript("voiceEnded('" + why + "')", null);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        vault = new Vault(this);
        connection = new ServerConnection(vault, this::confirm);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "dalnovo");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        IntentFilter filter = new IntentFilter("com.dalnovo.mobile.DISCONNECT");
        filter.addAction("com.dalnovo.mobile.AUDIO_LOST");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity; because it is not exported, only this app's broadcasts reach it.
        registerReceiver(ended, filter, RECEIVER_NOT_EXPORTED);
        // The microphone service type and the notification need these on newer Android.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override protected void onDestroy() {
        unregisterReceiver(ended);
        super.onDestroy();
    }

    /** Asks on the UI thread; the bridge's thread waits for the answer. */
    private boolean confirm(String host, String fingerprint) throws Exception {
        // A future that is already complete ignores later completions, so whichever comes first of
        // Trust, Cancel or a cancel of the dialog decides.
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Trust this server?")
                .setMessage(host + "\n\nKey fingerprint:\n" + fingerprint)
                .setPositiveButton("Trust", (dialog, which) -> answer.complete(true))
                .setNegativeButton("Cancel", (dialog, which) -> answer.complete(false))
                .setOnCancelListener(dialog -> answer.complete(false)).show());
        // Blocks until the dialog is answered; bridge calls run on a WebView background thread,
        // which leaves the UI thread free to show the dialog.
        return answer.get();
    }

    private interface Job { Object run() throws Exception; }

    /** The result as JSON text, or {"error": message} with the code's message. */
    private static String answer(Job job) {
        try {
            Object value = job.run();
            // A job returning null, as forget, voice and hangUp do, gives "{}".
            return value == null ? "{}" : value.toString();
        } catch (Exception error) {
            // quote escapes the message into a JSON string; a null message becomes the word null,
            // giving {"error":"null"}.
            return "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
    }

    /** The page's calls, one a job. */
    final class Bridge {
        @JavascriptInterface public String connect(String address) { return answer(() -> connection.configure(address)); }

        @JavascriptInterface public String request(String host, String path, String method, String body, String token) {
            // An empty or null body sends none; a body that is not valid JSON fails here and comes
            // back as an error.
            return answer(() -> connection.http(host, path, method, body == null || body.isEmpty() ? null : new JSONObject(body), token));
        }

        @JavascriptInterface public String image(String host, String path, String token) {
            return answer(() -> new JSONObject().put("url", connection.image(host, path, token)));
        }

        /** Drops the pin as well as the client, so the next connect asks again. */
        @JavascriptInterface public String forget(String host) {
            return answer(() -> {
                String key = ServerConnection.address(host);
                // Holding the vault's lock over the read, remove and write keeps a pin saved
                // meanwhile from being lost; the file is rewritten only if the pin existed.
                synchronized (vault) {
                    JSONObject state = vault.read();
                    JSONObject pins = state.optJSONObject("pins");
                    if (pins != null && pins.remove(key) != null) vault.write(state);
                }
                connection.forget(key);
                return null;
            });
        }

        @JavascriptInterface public String voice(String name, boolean microphone) {
            return answer(() -> {
                // A second call reaches the running service as a new start, which is how muting
                // updates the current call.
                startForegroundService(new Intent(MainActivity.this, CallService.class)
                        .putExtra("name", name).putExtra("microphone", microphone));
                return null;
            });
        }

        @JavascriptInterface public String hangUp() {
            return answer(() -> { stopService(new Intent(MainActivity.this, CallService.class)); return null; });
        }
    }
}
