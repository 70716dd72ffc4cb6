/*
 * Notification listener whose grant lets the home screen read media sessions; it handles no
 * notifications and only broadcasts CHANGED, limited to this package, on connect and disconnect.
 */
package com.galnelix.tvhome;

import android.content.Intent;
import android.service.notification.NotificationListenerService;

/**
 * 媒体会话读取所需的最小通知监听组件。它不处理通知内容；
 * 授权状态变化时仅发送包内广播，让桌面刷新媒体卡片。
 */
public final class PlaybackListenerService extends NotificationListenerService {
    static final String CHANGED = "com.galnelix.tvhome.PLAYBACK_ACCESS_CHANGED";

    @Override
    public void onListenerConnected() {
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));
    }

    @Override
    public void onListenerDisconnected() {
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));
    }
}
