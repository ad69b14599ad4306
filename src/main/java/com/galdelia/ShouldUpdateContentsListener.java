package com.galdelia;

/**
 * コンテンツ情報を更新するか判定するリスナーです。
 */
public interface ShouldUpdateContentsListener {
}
