/*
 * Receives each detected beacon, split by whether it counts as a target.
 */
package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * 検出したビーコンを受け取るリスナーです。
 */
public interface BeaconEventListener {
    void targetBeaconDetected(BeaconEvent event);

    void nonTargetBeaconDetected(BeaconEvent event);
}
