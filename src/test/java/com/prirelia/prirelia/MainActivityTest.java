/*
 * Drives MainActivity under Robolectric as its Dart side would, and checks what the activity
 * leaves in the system. launch builds the activity and installs a Dart handler that records each
 * call sent to Dart in toDart. call then sends methods to the activity's platform handler and
 * returns the reply. Shadows of the notification manager, services, power manager, audio manager
 * and pending intents expose the results. PipParamsShadow keeps the last picture-in-picture params
 * in a static field. launch sets controller, so each test that uses call, newIntent or toDart
 * launches first.
 */
package com.prirelia.prirelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Plays the Dart side over the channel that MainActivity registers, and checks what the system holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PipParamsShadow.class)
public class MainActivityTest {

    /**
     * call stores this marker when the channel answers notImplemented, so an unknown method can be
     * checked with assertEquals like any other reply.
     */
    private static final String NOT_IMPLEMENTED = "notImplemented";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Filled in send order by the handler that launch installs, so an index names the n-th call
     * that MainActivity made to Dart after launch.
     */
    private final List<MethodCall> toDart = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    /** Keeps the picture-in-picture params that the activity hands to the system. */
    @Implements(Activity.class)
    public static class PipParamsShadow extends ShadowActivity {
        /**
         * Static because the tests read it through the class rather than through a shadow
         * instance; each recorded call overwrites it, so it holds the latest params.
         */
        static PictureInPictureParams params;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams p) {
            params = p;
            // Defers to ShadowActivity after recording, so the switch into picture-in-picture mode
            // that the tests assert still takes place.
            return super.enterPictureInPictureMode(p);
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) {
            // Only records the params, which lets a test read the auto-enter setting that the
            // activity last handed over.
            params = p;
        }
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The Dart handler is installed only after setup, so anything sent to Dart during creation
        // finds no handler and is answered notImplemented. A cold launch's action is therefore
        // fetched with getPendingNativeAction. This handler records calls and never replies.
        controller.get().methodChannel.setDartHandler((call, result) -> toDart.add(call));
        return controller.get();
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private Intent tap(String action) {
        // Carries the same extras that the call notification's action intents carry, so newIntent
        // with it acts as a tap on that notification while the activity runs.
        return new Intent(app, MainActivity.class).putExtra("native_action", action).putExtra("callId", "c1");
    }

    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Reads the varargs as key and value pairs, so call("m", "a", 1, "b", 2) sends {a=1, b=2}.
        // An odd count throws. With no pairs an empty map is sent, not null, so the handler sees
        // missing keys and falls back to its defaults.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array, because the anonymous result below cannot assign a local. "no
        // reply" stays only when nothing answers, which keeps it apart from a success with null.
        Object[] reply = {"no reply"};
        // MethodChannel delivers at once on this thread, so reply[0] read below holds only an
        // answer given before invokeFromDart returns.
        controller.get().methodChannel.invokeFromDart(method, args, new MethodResult() {
            @Override public void success(Object result) {
                reply[0] = result;
            }

            @Override public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent saved(PendingIntent pi) {
        // The Robolectric shadow keeps the intent that the PendingIntent was created with, so its
        // extras and component can be asserted.
        return shadowOf(pi).getSavedIntent();
    }

    /** Runs KeepAliveService as the system would, with the intent that startKeepAlive sent. */
    private KeepAliveService startedService() {
        // Takes the next start request that the app recorded and asserts it targets
        // KeepAliveService before running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as a first
        // start by the system would.
        return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void launchShowsOverLockScreenAndCreatesChannels() {
        // A launcher intent, carrying ACTION_MAIN and CATEGORY_LAUNCHER and no extras, so only the
        // window settings and the channels made at creation are under test.
        MainActivity activity = launch(Intent.makeMainActivity(new ComponentName(app, MainActivity.class)));
        assertEquals("com.prirelia.prirelia", activity.getPackageName());
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("prirelia_messages_v1").getImportance());
        NotificationChannel callChannel = nm.getNotificationChannel("prirelia_incoming_call_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, callChannel.getImportance());
        // Android reads the pattern as alternating wait and vibrate times: no delay, then three
        // 800 ms pulses split by 400 ms pauses.
        assertArrayEquals(new long[]{0, 800, 400, 800, 400, 800}, callChannel.getVibrationPattern());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), callChannel.getSound());
        assertEquals(Notification.VISIBILITY_PUBLIC, callChannel.getLockscreenVisibility());
    }

    @Test
    public void coldLaunchFromTapIsHandedToDartOnce() {
        launch(new Intent(app, MainActivity.class).putExtra("native_action", "open_chat").putExtra("peerUsername", "alice"));
        // The reply holds exactly the action and the peer extra. The second call returning null
        // shows the pending action is handed over once and then cleared.
        assertEquals(Map.of("action", "open_chat", "peerUsername", "alice"), call("getPendingNativeAction"));
        assertNull(call("getPendingNativeAction"));
    }

    @Test
    public void tapWhileRunningReachesDartAndAcceptOrRejectCancelsTheCall() {
        launch();
        call("showIncomingCallNotification");
        controller.newIntent(tap("open_call"));
        // An open_call tap leaves notification 2001 in place; the reject and accept taps below
        // both remove it.
        assertNotNull(shadowOf(nm).getNotification(2001));
        controller.newIntent(tap("reject_call"));
        assertNull(shadowOf(nm).getNotification(2001));
        call("showIncomingCallNotification");
        controller.newIntent(tap("accept_call"));
        assertNull(shadowOf(nm).getNotification(2001));
        // An intent without native_action sends nothing to Dart, which is why toDart holds exactly
        // the three taps.
        controller.newIntent(new Intent(app, MainActivity.class));

        assertEquals(3, toDart.size());
        assertEquals("onNativeAction", toDart.get(2).method);
        assertEquals(Map.of("action", "accept_call", "callId", "c1"), toDart.get(2).arguments);
        assertEquals("open_call", toDart.get(0).argument("action"));
        assertEquals("reject_call", toDart.get(1).argument("action"));
    }

    @Test
    public void startKeepAliveInCallRunsTheServiceInTheForeground() {
        launch();
        // The reply comes as soon as the start request is sent. The service only runs in
        // startedService on the next line.
        assertEquals(true, call("startKeepAlive", "title", "T", "text", "X", "isCall", true));
        KeepAliveService service = startedService();

        // 1001 is the id that ForegroundNotifier passes to startForeground.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("prirelia_keepalive_v1", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("prirelia_keepalive_v1").getImportance());
        assertEquals("T", title(n));
        assertEquals("X", text(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("open_call", saved(n.contentIntent).getStringExtra("native_action"));
        // The type mask during a call differs from the plain FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // used outside one in the next test.
        assertEquals(0xc1, service.getForegroundServiceType());
    }

    @Test
    public void startKeepAliveWithoutArgumentsTakesActivityDefaultsOutsideACall() {
        launch();
        call("startKeepAlive");
        KeepAliveService service = startedService();

        Notification n = shadowOf(service).getLastForegroundNotification();
        // These are the activity's default texts, which it puts in the start intent. The second
        // text differs from the service's own fallback used after a sticky restart.
        assertEquals("微聊正在后台运行", title(n));
        assertEquals("可随时接收消息与通话", text(n));
        assertEquals(Notification.CATEGORY_SERVICE, n.category);
        assertNull(saved(n.contentIntent).getStringExtra("native_action"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
    }

    @Test
    public void stopKeepAliveStopsTheService() {
        launch();
        assertEquals(true, call("stopKeepAlive"));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stickyRestartWithNullIntentUsesTheServiceOwnTexts() {
        // No launch here. The service is built with no intent, and onStartCommand gets null as
        // after the system restarts a sticky service.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("微聊正在后台运行", title(n));
        assertEquals("保持在线以接收消息与来电", text(n));
        assertEquals(Notification.CATEGORY_SERVICE, n.category);
    }

    @Test
    public void isIgnoringBatteryOptimizationsAsksThePowerManager() {
        launch();
        // The shadow power manager starts with the package not exempt. Exempting it by this
        // package name flips the answer, so the query uses the app's own package.
        assertEquals(false, call("isIgnoringBatteryOptimizations"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.prirelia.prirelia", true);
        assertEquals(true, call("isIgnoringBatteryOptimizations"));
    }

    @Test
    public void requestIgnoreBatteryOptimizationsOpensTheDialogForThisPackage() {
        MainActivity activity = launch();
        assertEquals(true, call("requestIgnoreBatteryOptimizations"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The data is a package: URI naming the app, which the exemption dialog needs to know
        // which app is asking.
        assertEquals("package:com.prirelia.prirelia", started.getDataString());
    }

    @Test
    public void requestIgnoreBatteryOptimizationsOpensNothingWhenExemptAndTheListWhenTheDialogFails() {
        MainActivity activity = launch();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.prirelia.prirelia", true);
        call("requestIgnoreBatteryOptimizations");
        // Already exempt, so no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.prirelia.prirelia", false);
        // With checkActivities on, starting an intent that nothing resolves throws. Only the list
        // screen is registered, so the per-app dialog fails and the fallback to the list succeeds,
        // still answered true.
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BatteryOptimizationList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        assertEquals(true, call("requestIgnoreBatteryOptimizations"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void enterPipModeUsesLandscapeOrPortraitRatio() {
        MainActivity activity = launch();
        // landscape true gives 16:9. The call without arguments gives 9:16, so a missing landscape
        // key counts as portrait.
        assertEquals(true, call("enterPipMode", "landscape", true));
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(new Rational(16, 9), PipParamsShadow.params.getAspectRatio());
        call("enterPipMode");
        assertEquals(new Rational(9, 16), PipParamsShadow.params.getAspectRatio());
    }

    @Test
    public void setPipAutoEnterDecidesWhetherLeavingEntersPip() {
        MainActivity activity = launch();
        assertEquals(true, call("setPipAutoEnter", "enabled", false));
        // userLeaving delivers the user-leave hint. With auto-enter off the activity stays out of
        // picture-in-picture.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());

        call("setPipAutoEnter", "enabled", true);
        assertTrue(activity.pipAutoEnter);
        // Enabling sets the activity field and hands new params with auto-enter to the system,
        // which the shadow recorded. The next leave then enters picture-in-picture.
        assertTrue(PipParamsShadow.params.isAutoEnterEnabled());
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void showIncomingCallNotificationPostsOngoingCallWithRejectThenAccept() {
        launch();
        assertEquals(true, call("showIncomingCallNotification", "callId", "c1", "callerName", "Bob", "isVideo", false));
        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals("prirelia_incoming_call_v1", n.getChannelId());
        assertEquals("Bob", title(n));
        assertEquals("邀请你进行语音通话...", text(n));
        assertEquals("open_call", saved(n.fullScreenIntent).getStringExtra("native_action"));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Ongoing without auto-cancel, so tapping does not dismiss the notification; only reject,
        // accept or cancelCallNotification removes it.
        assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        // Actions appear in the order they were added: reject first, accept second.
        assertEquals("拒绝", n.actions[0].title);
        assertEquals("接听", n.actions[1].title);
        Intent reject = saved(n.actions[0].actionIntent);
        assertEquals(MainActivity.class.getName(), reject.getComponent().getClassName());
        assertEquals("reject_call", reject.getStringExtra("native_action"));
        assertEquals("c1", reject.getStringExtra("callId"));
        assertEquals("accept_call", saved(n.actions[1].actionIntent).getStringExtra("native_action"));

        call("showIncomingCallNotification");
        n = shadowOf(nm).getNotification(2001);
        // With no arguments the default caller name is used and the text is the video one, so a
        // missing isVideo counts as video.
        assertEquals("好友", title(n));
        assertEquals("邀请你进行视频通话...", text(n));
    }

    @Test
    public void cancelCallNotificationRemovesIt() {
        launch();
        call("showIncomingCallNotification");
        assertEquals(true, call("cancelCallNotification"));
        assertNull(shadowOf(nm).getNotification(2001));
    }

    @Test
    public void setSpeakerphoneOnSwitchesTheSpeakerInCommunicationMode() {
        launch();
        AudioManager am = app.getSystemService(AudioManager.class);
        assertEquals(true, call("setSpeakerphoneOn", "on", false));
        // The audio mode is switched to MODE_IN_COMMUNICATION even when the speaker is being
        // turned off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // No on key means the speaker is turned on.
        call("setSpeakerphoneOn");
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void showMessageNotificationKeepsOnePerPeer() {
        launch();
        assertEquals(true, call("showMessageNotification", "senderName", "Alice", "text", "hi", "peerUsername", "alice"));
        call("showMessageNotification", "senderName", "Alice", "text", "again", "peerUsername", "alice");
        call("showMessageNotification", "senderName", "Bob", "text", "yo", "peerUsername", "bob");

        // Three posts for two peers leave two notifications, because a second post for the same
        // peer reuses its id and replaces the text.
        assertEquals(2, shadowOf(nm).size());
        // The id is the peer's hashCode masked to 12 bits plus 3000, so it ranges from 3000 to
        // 7095. For "ab" the hash is 97*31+98 = 3105, under 4095, so the id is 6105. Two peers
        // whose masked hashes match share one notification.
        Notification n = shadowOf(nm).getNotification(("alice".hashCode() & 0xfff) + 3000);
        assertEquals("prirelia_messages_v1", n.getChannelId());
        assertEquals("Alice", title(n));
        assertEquals("again", text(n));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("open_chat", open.getStringExtra("native_action"));
        assertEquals("alice", open.getStringExtra("peerUsername"));
        assertEquals("bob", saved(shadowOf(nm).getNotification(("bob".hashCode() & 0xfff) + 3000).contentIntent).getStringExtra("peerUsername"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        launch();
        // The activity's handler answers notImplemented for a method it does not know, which
        // reaches call as the marker.
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod"));
    }
}
