/*
 * Drives CallService the way the app does: the setup opens MainActivity, calls the bridge's voice,
 * and builds the service from the intent that voice recorded. The tests then check the call's
 * notification, foreground types, wake lock and audio mode, and whether the service's broadcasts
 * reach the page through the activity's receiver.
 */
package com.dalnovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private MainActivity activity;
    private AudioManager audio;
    private ServiceController<CallService> call;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        MainActivityTest.bridge(activity).voice("Lobby", true);
        // Under Robolectric, voice only records the start, so the service is built from that
        // intent and startCommand is run to join "Lobby" with the microphone on.
        call = Robolectric.buildService(CallService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private String page() {
        // Idling runs the delivered broadcast, so the receiver's evaluateJavascript is recorded;
        // if no script ran, the last one is null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript();
    }

    @Test public void joiningVoiceShowsTheCallAndTakesTheAudio() {
        Notification shown = shadowOf(call.get()).getLastForegroundNotification();
        assertEquals("Dalnovo · Lobby", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Microphone on · Tap to return", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", shown.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With the microphone on, both types apply; after muting, only media playback remains.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                call.get().getForegroundServiceType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        MainActivityTest.bridge(activity).voice("Lobby", false);
        // A second start of the same service with microphone false; notification id 1 shows that
        // the ongoing notification was replaced rather than joined by a second one.
        call.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        shown = shadowOf(call.get()).getLastForegroundNotification();
        assertEquals("Listening · Microphone muted", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(call.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, call.get().getForegroundServiceType());
    }

    @Test public void leavingVoiceGivesTheAudioBack() {
        MainActivityTest.bridge(activity).hangUp();
        assertEquals(CallService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        call.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The request abandoned must be the same request that took focus.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test public void theNotificationsDisconnectTellsThePageAndStops() {
        Notification shown = shadowOf(call.get()).getLastForegroundNotification();
        // Sends the Disconnect action's own intent back to the service, as a tap on it would.
        call.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        assertEquals("voiceEnded('disconnect')", page());
    }

    @Test public void onlyAPermanentAudioLossTellsThePage() {
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss leaves the page alone; only the permanent loss that follows produces
        // voiceEnded('audio').
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(page());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("voiceEnded('audio')", page());
    }

    @Test public void aRestartWithNoIntentStops() {
        // Calls onStartCommand directly with a null intent; the service must stop itself without
        // ever posting a foreground notification.
        CallService service = Robolectric.buildService(CallService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
