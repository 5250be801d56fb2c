/*
 * Runs a foreground service that keeps a silent, ongoing notification in the status bar while the
 * app is in the background or in a call. Both onCreate and onStartCommand make sure the keep-alive
 * channel exists before anything is posted to it. Each start command rebuilds the notification
 * from the intent's title, text and call flag. Tapping it reopens MainActivity, with an open_call
 * action when in a call. The service is then promoted to the foreground with a type mask chosen by
 * OS level and call state. START_STICKY lets the system recreate it later with a null intent, in
 * which case the built-in texts are used.
 */
package com.prirelia.prirelia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import unnamed.CompatHelper;
import unnamed.ForegroundNotifier;
import unnamed.NotificationBuilder;

public final class KeepAliveService extends Service {

    // 不支持绑定，始终返回 null
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        createKeepAliveChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-creating a channel whose id already exists does not reset it, so repeating this on
        // every start only guarantees the channel before the notification below is posted.
        createKeepAliveChannel();

        String title = "微聊正在后台运行";
        String text = "保持在线以接收消息与来电";
        boolean isCall = false;

        // A null intent arrives when the system restarts the sticky service; each missing extra
        // keeps its own default independently.
        if (intent != null) {
            String t = intent.getStringExtra("title");
            if (t != null) title = t;
            String x = intent.getStringExtra("text");
            if (x != null) text = x;
            isCall = intent.getBooleanExtra("is_call", false);
        }

        Intent launch = new Intent(this, MainActivity.class);
        // 复用已有实例，从后台拉回界面
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only calls carry an action; MainActivity.parseNativeAction turns this extra into the map
        // sent to Dart.
        if (isCall) {
            launch.putExtra("native_action", "open_call");
        }

        // Every start reuses request code 101 with FLAG_UPDATE_CURRENT, so the extras are replaced
        // each time. A later non-call start therefore removes open_call from the tap action.
        PendingIntent pi = PendingIntent.getActivity(
                this, 101, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Must stay identical to the id created in createKeepAliveChannel, or the notification is
        // posted to a channel that does not exist.
        String keepAliveChannelId = "prirelia_keepalive_v1";

        NotificationBuilder builder = new NotificationBuilder(this, keepAliveChannelId);
        // 使用系统内置的聊天气泡图标
        builder.notification.icon = android.R.drawable.sym_action_chat;
        builder.contentTitle = NotificationBuilder.styledText(title);
        builder.contentText = NotificationBuilder.styledText(text);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.category = isCall ? Notification.CATEGORY_CALL : Notification.CATEGORY_SERVICE;
        // 降权：静默不打扰，仅在状态栏保持一个图标极简展示
        builder.priority = Notification.PRIORITY_LOW;
        builder.contentIntent = pi;
        Notification notif = builder.build();

        // Branches run from newest to oldest OS level, because type masks only exist from API 29
        // and are handled more strictly on 34 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Android 14 起须声明前台服务类型，通话时附加摄像头与麦克风类型
                int fgsType = isCall ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC |
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA |
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                ForegroundNotifier.startWithType(this, notif, fgsType);
            } catch (SecurityException e) {
                // 类型被拒绝时去掉摄像头类型重试，仍失败则不带类型启动
                try {
                    // For non-call starts this mask equals the first one, so the retry repeats the
                    // same type before the untyped start.
                    int fallbackType = isCall ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                    ForegroundNotifier.startWithType(this, notif, fallbackType);
                } catch (Exception e2) {
                    ForegroundNotifier.start(this, notif);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Android 10 起带类型启动前台服务
                int fgsType = isCall ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC |
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA |
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                ForegroundNotifier.startWithType(this, notif, fgsType);
            } catch (Exception e) {
                // Below API 34 any failure of the typed start falls straight back to an untyped
                // startForeground with notification id 1001.
                startForeground(1001, notif);
            }
        } else {
            startForeground(1001, notif);
        }

        // Asks the system to recreate the service after it is killed; the redelivered intent is
        // null, handled above.
        return START_STICKY;
    }

    public final void createKeepAliveChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "prirelia_keepalive_v1";

            CompatHelper.ensureChannelSupport();

            // On API 26 and later the channel's LOW importance, not the notification's priority
            // field, decides how quietly it is shown.
            NotificationChannel ch = new NotificationChannel(
                    channelId,
                    "微聊后台连接与通话保活",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("保持后台在线，随时接收消息与通话不挂断");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }
}
