/*
 * Runs a foreground voice-session service that keeps the device and the audio route ready for
 * calls. onCreate takes a partial wake lock and re-arms it on a timer, requests
 * voice-communication audio focus and switches the audio mode to communication. onStartCommand
 * posts or refreshes an ongoing notification whose Disconnect action routes back into this
 * service. onDestroy undoes each onCreate step. The static running flag is true from the end of
 * onCreate until the start of onDestroy, and the renewal timer checks it.
 */
package com.dalnovo.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Holds the media stack alive and makes microphone use visible while Dalnovo is not in front. */
public final class CallService extends Service {
    /**
     * Set true only at the end of onCreate and false first in onDestroy, so a renewal already
     * queued on the handler does nothing once teardown has begun.
     */
    static boolean running = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audio;
    private AudioFocusRequest focus;
    private PowerManager.WakeLock wake;

    /**
     * Each run acquires for 10 minutes and reposts itself after 8, so a fresh acquire lands about
     * 2 minutes before the previous timeout would expire.
     */
    private final Runnable renewWake = new Runnable() {
        @Override public void run() {
            if (wake != null && running) {
                wake.acquire(10 * 60 * 1000L);
                handler.postDelayed(this, 8 * 60 * 1000L);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("voice", "Voice connection",
                NotificationManager.IMPORTANCE_LOW));
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dalnovo:voice");
        // With reference counting off, the repeated acquire calls from renewWake need only the
        // single release in onDestroy.
        wake.setReferenceCounted(false);
        wake.acquire(10 * 60 * 1000L);
        handler.postDelayed(renewWake, 8 * 60 * 1000L);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Only permanent loss is broadcast; transient or duck-style losses are
                    // ignored. setPackage keeps the broadcast inside this app.
                    if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        sendBroadcast(new Intent("com.dalnovo.mobile.AUDIO_LOST").setPackage(getPackageName()));
                    }
                }).build();
        audio.requestAudioFocus(focus);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        running = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no name or microphone flag to build the notification from, so the
        // service stops instead of going foreground.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // This action comes from the notification's Disconnect button built below; stopSelf then
        // triggers onDestroy, which releases the audio and wake-lock state.
        if ("disconnect".equals(intent.getAction())) {
            sendBroadcast(new Intent("com.dalnovo.mobile.DISCONNECT").setPackage(getPackageName()));
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean microphone = intent.getBooleanExtra("microphone", false);
        // Request codes 0 and 1 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT makes
        // later starts replace the stored intent.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, CallService.class).setAction("disconnect"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Reusing notification id 1 on every start replaces the existing notification, so a start
        // with a changed microphone extra updates both the text and the foreground type.
        Notification notification = new Notification.Builder(this, "voice")
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("Dalnovo · " + intent.getStringExtra("name"))
                .setContentText(microphone ? "Microphone on · Tap to return" : "Listening · Microphone muted")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build()).build();
        // Typed startForeground exists from API 29; the microphone type is added only from API 30
        // and only while the microphone extra is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && microphone) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            startForeground(1, notification, type);
        } else {
            startForeground(1, notification);
        }
        return START_NOT_STICKY;
    }

    /**
     * Teardown runs in reverse dependency order: stop the renewal loop before releasing the lock,
     * then abandon focus, clear the communication device on API 31+, and restore normal audio
     * mode.
     */
    @Override public void onDestroy() {
        running = false;
        handler.removeCallbacks(renewWake);
        if (wake != null && wake.isHeld()) wake.release();
        if (audio != null) {
            audio.abandonAudioFocusRequest(focus);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            audio.setMode(AudioManager.MODE_NORMAL);
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
