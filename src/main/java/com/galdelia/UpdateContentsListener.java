package com.galdelia;

/**
 * コンテンツ情報更新のリスナーです。
 */
public interface UpdateContentsListener {
}
