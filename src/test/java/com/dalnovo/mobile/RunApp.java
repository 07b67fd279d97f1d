/*
 * Connects through the bridge to a ChatServer, trusting its key, then joins voice, starts
 * CallService from the recorded intent, and prints each answer, the trust prompts and the
 * notification's title and text.
 */
package com.dalnovo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.dalnovo.stubs.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: runs the app under Robolectric against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        // try-with-resources shuts the server down even if a step fails.
        try (ChatServer chat = new ChatServer("Stand-in server", 0)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
            List<String> prompts = new ArrayList<>();
            System.out.println("connect: " + MainActivityTest.call(() -> bridge.connect(chat.address()), true, prompts, null));
            System.out.println("trusted: " + prompts);
            System.out.println("voice: " + bridge.voice("Stand-in server", true));
            // voice only records the start, so the service is built from that intent, and
            // startCommand makes it post the call notification.
            CallService call = Robolectric.buildService(CallService.class, shadowOf(activity).getNextStartedService())
                    .create().startCommand(0, 1).get();
            Notification shown = shadowOf(call).getLastForegroundNotification();
            System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
