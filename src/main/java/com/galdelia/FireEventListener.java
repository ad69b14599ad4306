package com.galdelia;

import org.json.JSONObject;

/**
 * 発火したイベントを受け取るリスナーです。
 */
public interface FireEventListener {
    /**
     * @param event Event.makeHitEvent() のJSON
     */
    void fireEvent(JSONObject event);
}
