/*
 * Hosts the Flutter UI and answers method-channel calls: handleMethodCall dispatches each call by
 * name. It can start or stop KeepAliveService, check or request a battery-optimization exemption,
 * control picture-in-picture, switch the speaker, and post or cancel call and message
 * notifications. Every notification built here reopens this activity with a native_action extra,
 * plus callId or peerUsername, and parseNativeAction turns those extras into a map. A launch that
 * creates the activity keeps that map in pendingNativeAction. A launch delivered to the running
 * instance through onNewIntent is forwarded to Dart straight away. onCreate also lets the window
 * show over the lock screen and creates the channels the notification branches post to.
 */
package com.prirelia.prirelia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.WindowManager;

import java.util.LinkedHashMap;

import unnamed.CompatHelper;
import unnamed.FlutterActivity;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.MethodResult;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.ObjectsUtil;
import unnamed.PipBuilderHelper;
import unnamed.WindowHelper;

public final class MainActivity extends FlutterActivity {

    /**
     * Read by onUserLeaveHint and enterPip; only the setPipAutoEnter call changes it.
     */
    public boolean pipAutoEnter = false;
    /**
     * Set in onCreate from the launching intent; stays null when that intent carried no
     * native_action. getPendingNativeAction hands it to Dart once and clears it.
     */
    public LinkedHashMap<String, String> pendingNativeAction; // 挂起待投递的 Action
    /**
     * While this is null, actions that arrive in onNewIntent are dropped rather than queued.
     */
    public MethodChannel methodChannel; // MethodChannel 引用，用于在 onNewIntent 中向 Dart 投递 Action

    /**
     * Static dispatcher on the method name. Every known branch replies success(true) even when its
     * work failed and was swallowed, except getPendingNativeAction, isIgnoringBatteryOptimizations
     * and enterPipMode, which reply with the value they read; unknown names get notImplemented.
     * Branches without a try, such as isIgnoringBatteryOptimizations and the notification branches,
     * let exceptions escape to the caller.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) {
        switch (call.method) {
            case "getPendingNativeAction": {
                // Dart asks once it listens; the launch's action is delivered once.
                result.success(activity.pendingNativeAction);
                activity.pendingNativeAction = null;
                break;
            }
            case "startKeepAlive": {
                String title = call.argument("title");
                // These defaults differ from KeepAliveService's own texts, which therefore only
                // appear when the service is restarted without an intent.
                if (title == null) title = "微聊正在后台运行";
                String text = call.argument("text");
                if (text == null) text = "可随时接收消息与通话";
                Boolean inCall = call.argument("isCall");
                if (inCall == null) inCall = false;

                Intent serviceIntent = new Intent(activity, KeepAliveService.class);
                serviceIntent.putExtra("title", title);
                serviceIntent.putExtra("text", text);
                serviceIntent.putExtra("is_call", inCall.booleanValue());

                // On API 26 and later startForegroundService obliges the service to call
                // startForeground soon, which its onStartCommand always does. A refused start is
                // swallowed, and Dart still receives true.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(serviceIntent);
                    } else {
                        activity.startService(serviceIntent);
                    }
                } catch (Exception ignored) {}
                result.success(true);
                break;
            }
            case "stopKeepAlive": {
                try {
                    activity.stopService(new Intent(activity, KeepAliveService.class));
                } catch (Exception ignored) {}
                result.success(true);
                break;
            }
            case "requestIgnoreBatteryOptimizations": {
                try {
                    android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(POWER_SERVICE);
                    // The system dialog opens only while the app is not yet exempt; if it cannot
                    // be started, the general battery-optimization settings list opens instead.
                    if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        activity.startActivity(intent);
                    } catch (Exception ignored) {}
                }
                result.success(true);
                break;
            }
            case "isIgnoringBatteryOptimizations": {
                android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(POWER_SERVICE);
                result.success(pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
                break;
            }
            case "enterPipMode": {
                Boolean landscape = call.argument("landscape");
                // A missing argument means portrait, 9:16.
                boolean land = landscape != null ? landscape : false;
                result.success(activity.enterPip(land));
                break;
            }
            case "setPipAutoEnter": {
                Boolean enabled = call.argument("enabled");
                activity.pipAutoEnter = enabled != null ? enabled : false;
                // From API 31 the params let the system enter picture-in-picture by itself. On
                // every level onUserLeaveHint also calls enterPip while the flag is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        CompatHelper.ensurePipSupport();
                        PictureInPictureParams.Builder pb = CompatHelper.newPipBuilder();
                        // Always portrait here, whatever ratio an earlier enterPip call used.
                        pb.setAspectRatio(new Rational(9, 16));
                        pb.setAutoEnterEnabled(activity.pipAutoEnter);
                        activity.setPictureInPictureParams(pb.build());
                    } catch (Exception ignored) {}
                }
                result.success(true);
                break;
            }
            case "showIncomingCallNotification": {
                String callId = call.argument("callId");
                if (callId == null) callId = "";
                String callerName = call.argument("callerName");
                if (callerName == null) callerName = "好友";
                Boolean isVideo = call.argument("isVideo");
                // A missing flag is treated as video, which picks the video invitation text below.
                if (isVideo == null) isVideo = true;

                NotificationManager nm = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                // One fixed id means a new incoming call replaces the previous notification.
                // cancelCallNotification and onNewIntent cancel this same id.
                int callNotifId = 2001;

                Intent launchIntent = new Intent(activity, MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP makes a tap reach the running instance through
                // onNewIntent instead of stacking a new activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("native_action", "open_call");
                launchIntent.putExtra("callId", callId);
                // Request codes 201, 202 and 203 keep the three PendingIntents apart. Intents
                // differing only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
                // give all three buttons the last action written.
                PendingIntent pi = PendingIntent.getActivity(
                        activity, 201, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent acceptIntent = new Intent(activity, MainActivity.class);
                acceptIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                acceptIntent.putExtra("native_action", "accept_call");
                acceptIntent.putExtra("callId", callId);
                PendingIntent acceptPi = PendingIntent.getActivity(
                        activity, 202, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent rejectIntent = new Intent(activity, MainActivity.class);
                rejectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                rejectIntent.putExtra("native_action", "reject_call");
                rejectIntent.putExtra("callId", callId);
                PendingIntent rejectPi = PendingIntent.getActivity(
                        activity, 203, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationBuilder builder = new NotificationBuilder(activity, "prirelia_incoming_call_v1");
                builder.notification.icon = android.R.drawable.sym_call_incoming;
                builder.contentTitle = NotificationBuilder.styledText(callerName);
                builder.contentText = NotificationBuilder.styledText(isVideo ? "邀请你进行视频通话..." : "邀请你进行语音通话...");
                builder.category = Notification.CATEGORY_CALL;
                builder.priority = Notification.PRIORITY_MAX;
                builder.visibility = Notification.VISIBILITY_PUBLIC;
                // Ongoing and not auto-cancelled, so it stays until cancel(2001) runs on accept,
                // reject or an explicit cancel call.
                builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                // 开启全屏通知弹出，点亮锁屏
                builder.fullScreenIntent = pi;
                builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                builder.contentIntent = pi;
                // Buttons appear in insertion order, reject first and accept second.
                builder.actions.add(new NotificationAction(android.R.drawable.ic_menu_close_clear_cancel, "拒绝", rejectPi));
                builder.actions.add(new NotificationAction(android.R.drawable.sym_action_call, "接听", acceptPi));

                nm.notify(callNotifId, builder.build());
                result.success(true);
                break;
            }
            case "cancelCallNotification": {
                NotificationManager nm = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(2001);
                result.success(true);
                break;
            }
            case "setSpeakerphoneOn": {
                Boolean on = call.argument("on");
                boolean speaker = on != null ? on : true;
                try {
                    android.media.AudioManager am = (android.media.AudioManager) activity.getSystemService(AUDIO_SERVICE);
                    if (am != null) {
                        am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                        am.setSpeakerphoneOn(speaker);
                    }
                } catch (Exception ignored) {}
                result.success(true);
                break;
            }
            case "showMessageNotification": {
                String sender = call.argument("senderName");
                if (sender == null) sender = "微聊";
                String text = call.argument("text");
                if (text == null) text = "";
                String peerUsername = call.argument("peerUsername");
                if (peerUsername == null) peerUsername = "";

                NotificationManager nm = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                // 使用对方用户名计算固定的 notifyId，确保相同联系人共用一条（更新文本），不同联系人有各自独立条目
                int notifId = (peerUsername.hashCode() & 0xfff) + 3000;

                Intent launchIntent = new Intent(activity, MainActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtra("native_action", "open_chat");
                launchIntent.putExtra("peerUsername", peerUsername);
                // The request code is the full hash, so each peer gets its own PendingIntent with
                // its own peerUsername extra.
                PendingIntent pi = PendingIntent.getActivity(
                        activity, peerUsername.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationBuilder builder = new NotificationBuilder(activity, "prirelia_messages_v1");
                builder.notification.icon = android.R.drawable.sym_action_chat;
                builder.contentTitle = NotificationBuilder.styledText(sender);
                builder.contentText = NotificationBuilder.styledText(text);
                // Tapping the message removes it, unlike the call notification.
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = Notification.PRIORITY_HIGH;
                // 声音、振动、指示灯全部使用默认
                builder.notification.defaults = Notification.DEFAULT_ALL;
                builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                builder.contentIntent = pi;

                nm.notify(notifId, builder.build());
                result.success(true);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns null for a null intent or one without native_action. Otherwise the map starts with
     * the action, and callId and peerUsername are added only when present, so absent keys never
     * map to null.
     */
    public static LinkedHashMap<String, String> parseNativeAction(Intent intent) {
        String action = intent != null ? intent.getStringExtra("native_action") : null;
        if (action == null) return null;
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        args.put("action", action);
        String callId = intent.getStringExtra("callId");
        if (callId != null) args.put("callId", callId);
        String peerUsername = intent.getStringExtra("peerUsername");
        if (peerUsername != null) args.put("peerUsername", peerUsername);
        return args;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        methodChannel = new MethodChannel("com.prirelia.prirelia/native");
        methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        // The window methods exist from API 27; older levels use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowHelper.setShowOnLockScreen(this);
            WindowHelper.setTurnScreenOn(this);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // 预初始化通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // 1. 消息渠道：设为 HIGH 优先级，高弹悬浮
            String msgChannelId = "prirelia_messages_v1";
            // Channels are created on every onCreate. An existing channel keeps its sound,
            // vibration and importance, so changes below only take effect where the channel id is
            // new.
            CompatHelper.ensureChannelSupport();
            NotificationChannel chan = new NotificationChannel(
                    msgChannelId, "新消息提醒", NotificationManager.IMPORTANCE_HIGH
            );
            chan.setDescription("收到好友消息时顶部弹出提醒");
            chan.enableVibration(true);
            nm.createNotificationChannel(chan);

            // 2. 来电渠道：HIGH 级别 + 铃声 + 振动
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            CompatHelper.ensureChannelSupport();
            NotificationChannel callChan = new NotificationChannel(
                    "prirelia_incoming_call_v1", "音视频来电提醒", NotificationManager.IMPORTANCE_HIGH
            );
            callChan.setDescription("收到好友视频或语音来电时弹出全屏/横幅提醒");
            callChan.enableVibration(true);
            // Starts at once, then three 800 ms pulses separated by 400 ms pauses, 3200 ms in
            // total.
            callChan.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
            callChan.setSound(defaultSound, aa);
            callChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(callChan);
        }

        // Only the launching intent is parsed here; later launches go through onNewIntent.
        LinkedHashMap<String, String> args = parseNativeAction(getIntent());
        if (args != null) {
            pendingNativeAction = args;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this launch and not the original
        // one.
        setIntent(intent);

        LinkedHashMap<String, String> args = parseNativeAction(intent);
        if (args != null) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Accept and reject remove the ongoing call notification, which would not clear
            // itself. open_call leaves it in place.
            if (ObjectsUtil.areEqual(args.get("action"), "accept_call") || ObjectsUtil.areEqual(args.get("action"), "reject_call")) {
                nm.cancel(2001);
            }

            if (methodChannel != null) {
                methodChannel.invokeMethod("onNativeAction", args, null);
            }
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user leaves with the Home action, and always enters in portrait.
        if (pipAutoEnter) {
            enterPip(false);
        }
    }

    public final boolean enterPip(boolean landscape) {
        // Picture-in-picture params need API 26, so older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

        try {
            Rational ratio = landscape ? new Rational(16, 9) : new Rational(9, 16);
            CompatHelper.ensurePipSupport();
            PictureInPictureParams.Builder params = CompatHelper.newPipBuilder()
                    .setAspectRatio(ratio);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Keeps the auto-enter setting consistent with pipAutoEnter so this call does not
                // override it.
                PipBuilderHelper.setAutoEnter(params, pipAutoEnter);
            }
            // Returns the system's answer; any exception while building or entering also reports
            // false.
            return enterPictureInPictureMode(params.build());
        } catch (Exception e) {
            return false;
        }
    }
}
