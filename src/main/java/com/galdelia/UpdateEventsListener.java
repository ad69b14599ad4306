/*
 * Receives progress counts during an event update, then its final result.
 */
package com.galdelia;

/**
 * イベント情報更新の進捗と終了を受け取るリスナーです。
 */
public interface UpdateEventsListener {
    void onProgress(int finished, int total);

    /**
     * @param e 成功時はコード0のJBCPException
     */
    void onFinished(JBCPException e);
}
