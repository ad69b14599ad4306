/*
 * Reports the outcome of sending log records: success, or the exception.
 */
package com.galdelia;

/**
 * ログ送信結果を受け取るリスナーです。
 */
public interface LogEventListener {
    void onLogSend();

    void onLogError(Exception e);
}
