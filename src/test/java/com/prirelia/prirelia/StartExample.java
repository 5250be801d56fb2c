/*
 * The README's start: plays the Dart side against the app under Robolectric and prints what comes
 * back. Its name keeps it out of the test run; run it with
 * mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.prirelia.prirelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.MethodChannel;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        // Launched as a tap on a message notification would launch it.
        Application app = RuntimeEnvironment.getApplication();
        // setup runs creation with the tap's extras, so the first ask below gets them back as the
        // pending action.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("native_action", "open_chat").putExtra("peerUsername", "alice"))
                .setup();
        MethodChannel channel = controller.get().methodChannel;
        // Prints each call MainActivity sends to Dart, such as the accept_call tap below. It never
        // replies.
        channel.setDartHandler((call, result) -> System.out.println("Dart received " + call.method + " " + call.arguments));

        // Null arguments give MethodCall no map, so every key the handler reads comes back null
        // and defaults apply.
        ask(channel, "getPendingNativeAction", null);
        // This only sends the start request. The next line runs the service so its foreground
        // notification exists.
        ask(channel, "startKeepAlive", Map.of("title", "Prirelia", "text", "online"));
        // The system starts the service with the intent that startKeepAlive sent.
        Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ask(channel, "showMessageNotification", Map.of("senderName", "Alice", "text", "hello", "peerUsername", "alice"));
        ask(channel, "showIncomingCallNotification", Map.of("callId", "c1", "callerName", "Bob", "isVideo", false));
        ask(channel, "isIgnoringBatteryOptimizations", null);
        ask(channel, "noSuchMethod", null);

        System.out.println("tap: accept_call");
        // A tap while running reaches Dart through the handler above and removes call notification
        // 2001 before the listing.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("native_action", "accept_call").putExtra("callId", "c1"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Lists every active notification by id, title and text, showing what the calls above left
        // posted.
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            System.out.println("notification " + sbn.getId() + ": " + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void ask(MethodChannel channel, String method, Object arguments) {
        // The reply is printed from inside the callback, so a method that never answers prints
        // nothing.
        channel.invokeFromDart(method, arguments, new MethodResult() {
            @Override public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override public void notImplemented() {
                System.out.println(method + " -> notImplemented");
            }
        });
    }
}
