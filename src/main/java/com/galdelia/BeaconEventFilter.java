package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * ビーコンイベントを分析に使うか判定するフィルタです。
 */
public interface BeaconEventFilter {
    /**
     * @return 使う場合true、捨てる場合false
     */
    boolean filterBeaconEvent(BeaconEvent beaconEvent);
}
