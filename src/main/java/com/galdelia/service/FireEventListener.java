/*
 * Receives each beacon event together with the definition it matched.
 */
package com.galdelia.service;

/**
 * EventManager が条件に合致したイベントを発火させる先です。
 */
public interface FireEventListener {
    void onEvent(BeaconEvent beaconEvent, Event event);
}
