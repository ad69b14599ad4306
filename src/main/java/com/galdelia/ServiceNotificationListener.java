/*
 * Receives each text message that the scan service sends as a notification.
 */
package com.galdelia;

/**
 * スキャンサービスからの通知を受け取るリスナーです。
 */
public interface ServiceNotificationListener {
    void onNotification(String message);
}
