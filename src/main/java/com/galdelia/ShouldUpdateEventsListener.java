package com.galdelia;

import java.util.Map;

/**
 * イベント情報を更新するか判定するリスナーです。
 */
public interface ShouldUpdateEventsListener {
    /**
     * @param info "lastUpdatedAt"(Long) と "alreadyNewest"(Boolean)
     * @return 更新する場合true
     */
    boolean shouldUpdate(Map<String, Object> info);
}
