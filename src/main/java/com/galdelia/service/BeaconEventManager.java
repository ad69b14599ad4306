/*
 * Collects BLE beacon sightings from a BleScanner, groups them by beacon key, and about once a
 * second, on a Timer thread, reduces each beacon's recent samples to one estimated distance and
 * proximity level. start() creates the scanner and a BeaconEventThread. That thread's TimerTask
 * moves scanned events into holdEventQueue and then analyses them under that map's lock. stop()
 * sets managerIsStopping, which each loop checks, and then tears both down. For target beacons,
 * checkEventRegion compares the new level with the state kept in lastEvents and turns it into
 * stepwise enter and exit events, which go to the overridable callback hooks.
 */
package com.galdelia.service;

import android.os.RemoteException;
import android.util.Log;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.scanner.BleScanner;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * BeaconEventManager class
 * BLEのイベントを検出して管理するクラス
 */
public class BeaconEventManager {
    private static final String TAG = "BeaconEventManager";                     // ログ出力用タグ
    /**
     * Indexed directly by a proximity level from 0 to 3 in getProximityText; negative levels never
     * reach the array.
     */
    private static final String[] PROXIMITY_STRING                              // 近さの説明文字列
            = {"unknown", "far", "near", "immediate"};
    /**
     * A beacon with no fresh samples is reported lost only when its entry in lastEvents is older
     * than this, so it must stay silent for at least 10 seconds before its exit events fire.
     */
    private static final int EVENT_BREAKOUT_TIME = 10000;                       // ビーコンイベントが更新されなくなったことを検知する時間(ミリ秒)
    /**
     * Samples older than this window are dropped on each tick, so each estimate is built from
     * roughly the last four seconds of scans. It is not final, so code in the package can change
     * it for every instance.
     */
    protected static int EVENT_MEASUREMENT_TIME = 4000;                         // 平均距離を算出するための基準時間(ミリ秒)
    public static final boolean SEQUENTIAL_EVENT = true;                        // 領域イベントを順番に送信するかどうか
    /**
     * Period passed to Timer.schedule in BeaconEventThread.run; the first tick fires with no
     * delay.
     */
    public static final long EVENTS_MEASUREMENT_INTERVAL = 1000;                // イベント分析の実行間隔（ミリ秒）
    public static final long EVENTS_MEASUREMENT_INTERVAL_APIL24 = 30000;        // APIレベル24以上の場合の実行間隔（ミリ秒）

    /**
     * Asked for each beacon whether it is a target, which chooses between the region path and the
     * plain sighting path.
     */
    private EventManager eventManager;                                          // 親のイベントマネージャー
    /**
     * Checked by the scanner listener, the timer tick and each analysis loop. stop() sets it first
     * so that work already running bails out early, and start() clears it.
     */
    private boolean managerIsStopping;                                          // マネージャーが停止中かどうか示すフラグ
    /**
     * Keyed by beacon key. For target beacons it holds the region state that checkEventRegion
     * compares against. For other beacons it holds the last averaged sighting, which times the
     * lost-beacon report. start() replaces it with a new map.
     */
    public HashMap<String, BeaconEvent> lastEvents;                             // 最後に送信したビーコンイベントのディクショナリ

    // コンストラクタ
    public BeaconEventManager(EventManager pEventManager) {
        eventManager = pEventManager;

        // holdEventQueue is final and created only here, so every start and stop cycle reuses the
        // same map and the same lock.
        holdEventQueue = new HashMap<>();
        lastEvents = new HashMap<>();

        // BLEスキャナと分析スレッドは開始時に生成する
        bleScanner = null;
        beaconEventThread = null;

        managerIsStopping = false;
    }

    // AIDLオブジェクトのロック用オブジェクト
    private Object lockBeaconEventFilterObject = new Object();
    // ビーコンイベントのフィルター設定用AIDLオブジェクト
    private JBCPBeaconEventFilterAIDL beaconEventFilterAIDL = null;

    // AIDLオブジェクトをセットするメソッド
    public void setJBCPBeaconEventFilterAIDL(JBCPBeaconEventFilterAIDL aidl){
        // The write is made under a lock, while the analysis reads the field once per sample
        // without it. Passing null turns filtering off for later samples.
        synchronized (lockBeaconEventFilterObject) {
            beaconEventFilterAIDL = aidl;
        }
    }

    ////////////////////////////
    // 距離から近さの段階を取得する
    ////////////////////////////
    public static int distanceToProximity(double distance) {
        // The first threshold reached wins, checked from immediate to far. Anything beyond
        // DISTANCE_FAR is PROXIMITY_UNKNOWN.
        return
                (distance <= JBCPManager.DISTANCE_IMMEDIATE)  ? JBCPManager.PROXIMITY_IMMEDIATE :
                        (distance <= JBCPManager.DISTANCE_NEAR)       ? JBCPManager.PROXIMITY_NEAR :
                                (distance <= JBCPManager.DISTANCE_FAR)        ? JBCPManager.PROXIMITY_FAR : JBCPManager.PROXIMITY_UNKNOWN;
    }
    // 近さの段階の説明文字列を取得する
    private String getProximityText(int proximity) {
        // Any negative level, such as a no-signal value, prints as "unknown"; levels 0 to 3 index
        // PROXIMITY_STRING.
        return (proximity < 0) ? "unknown" : PROXIMITY_STRING[proximity];
    }

    ////////////////////////////////////////////////////////////////
    //              BeaconEvent分析スレッド
    ////////////////////////////////////////////////////////////////
    private class BeaconEventThread extends Thread {
        /**
         * One permit, taken with tryAcquire by each tick. A tick that finds the permit already
         * held does nothing rather than waiting.
         */
        private Semaphore           semaphore;
        /**
         * Created once per thread object. A TimerTask can be scheduled only once, so running again
         * after stop() needs a new BeaconEventThread, which start() creates.
         */
        private BeaconEventAnalyzeTimerTask timerTask;
        /**
         * Monitor on which run() parks until stopBeaconEventThread() sets stopped and notifies.
         */
        private final Object        lockObject = new Object();
        /**
         * Set in run(); read and cancelled by stopBeaconEventThread() on the caller's thread.
         */
        private Timer               timer;
        /**
         * Lets run() skip the wait when the stop arrived before it got there, so the notify is not
         * lost.
         */
        private boolean             stopped;

        public BeaconEventThread() {
            semaphore = new Semaphore(1, false);
            timerTask = new BeaconEventAnalyzeTimerTask();
            timer = null;
        }

        ////////////////////////////////////////////////////////////
        //              分析用のタイマータスク
        ////////////////////////////////////////////////////////////
        private class BeaconEventAnalyzeTimerTask extends TimerTask {
            /**
             * Runs on the Timer's own background thread, so every callback fired by the analysis
             * runs on that thread too.
             */
            @Override
            public void run() {
                if (!managerIsStopping) {
                    if (semaphore.tryAcquire()) {
                        // Moving comes first so the analysis sees this tick's scans; the move
                        // takes the holdEventQueue lock itself.
                        moveReceivedEventsToHoldQueue();
                        // getEffectiveEvents relies on this lock being held, because it iterates
                        // and removes entries of holdEventQueue. stop() clears the map under the
                        // same lock.
                        synchronized (holdEventQueue) {
                            getEffectiveEvents();
                        }
                        // Released only after the whole pass, including the per-beacon sleeps, so
                        // the next tick can run.
                        semaphore.release();
                    }
                }
            }
            // 元データからなるべく生データを保つイベントキューへの移動処理
            private void moveReceivedEventsToHoldQueue() {
                // Local buffer, so the scanner's events are taken in one call before the map lock
                // is held.
                ArrayList<BeaconEvent>  eventList = new ArrayList<BeaconEvent>();

                // BLEからのデータを取得
                // Read once, because stop() may clear the field while this tick runs.
                BleScanner scanner = bleScanner;
                // A missing scanner is reported through catchBeaconEventManagerException as
                // Bluetooth LE not enabled, and this tick adds nothing. Analysis of samples
                // already held still runs after the return.
                if(scanner != null) {
                    eventList.addAll(scanner.clearAndGetEvents());
                }else{
                    Log.e(TAG, "bleScanner is null");
                    catchBeaconEventManagerException(new BleScannerException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString()));
                    return;
                }

                // 取得データを蓄積
                synchronized (holdEventQueue) {
                    // BLEデータを登録する
                    for(int idx = 0; idx < eventList.size(); idx++){
                        // Checked for each event, so a stop during a large batch drops the rest
                        // and empties the map.
                        if (managerIsStopping) {
                            holdEventQueue.clear();
                            return;
                        }
                        BeaconEvent ev = eventList.get(idx);
                        // ビーコン識別用データの構成
                        String beaconKey = ev.getKey();

                        //  これまでに保留されていたデータがなかったら新規作成
                        ArrayList<BeaconEvent> holdEventList = holdEventQueue.get(beaconKey);
                        // The first sample for a key creates its list. Later samples append in
                        // arrival order, and the calculators take the position from the last
                        // sample that has one.
                        if (holdEventList == null) {
                            holdEventList = new ArrayList<BeaconEvent>();
                            holdEventQueue.put(beaconKey, holdEventList);
                        }

                        // 保留分に追加
                        holdEventList.add(ev);
                    }
                }
            }
            // 保留状態のイベントキューからある程度生データを残す処理
            private void getEffectiveEvents() {
                // Nothing held means no averaging and no lost-beacon checks on this tick.
                if (holdEventQueue.isEmpty()) {
                    return;
                }
                if (managerIsStopping) {
                    holdEventQueue.clear();
                    return;
                }
                Util.logD(TAG, "getEffectiveEvents()");
                // One timestamp for the whole pass, so every beacon is judged against the same
                // 4-second window and 10-second breakout even though the pass sleeps between
                // beacons.
                long nowTime = (new Date()).getTime();      // 基準時間の取得
                // Iterating over the key set lets the lost-beacon path drop a beacon through
                // i_beacon.remove() without breaking the iteration.
                Iterator<String> i_beacon = holdEventQueue.keySet().iterator();
                long sleepTime;

                // ビーコンの数によってインターバルを変更する
                int holdEventQueueSize = holdEventQueue.size();
                if (holdEventQueueSize <= 1) {
                    sleepTime = 0;
                } else {
                    // Spreads the pass over about 500 ms: with 4 beacons, 500 / 4 = 125 ms of
                    // sleep after each one. This is integer division, so 501 or more beacons give
                    // 0 and no sleep at all.
                    sleepTime = 500 / holdEventQueueSize;
                }

                // 受信したビーコンの種類分のループ
                while (i_beacon.hasNext() && !managerIsStopping) {
                    // ビーコンの条件が合ったものをリストにする
                    String beaconKey = i_beacon.next();
                    // The expiry and filter below shrink this list in place, so samples that
                    // survive carry over to the next tick.
                    ArrayList<BeaconEvent> beaconEventList = holdEventQueue.get(beaconKey);

                    // 条件に合ったデータを調査する
                    Iterator<BeaconEvent> i_event = beaconEventList.iterator();
                    while (i_event.hasNext()) {
                        BeaconEvent ev = i_event.next();
                        // For example, at nowTime 20000 a sample stamped 15500 is older than 20000
                        // - 4000 = 16000 and is removed, while one stamped 16500 is kept.
                        if (ev.eventTime < nowTime - EVENT_MEASUREMENT_TIME) {
                            i_event.remove();
                            continue;
                        }
                        // AIDLを使用しているならこのビーコンイベントが必要か調べる
                        // Read once, because the filter may be set to null from another thread.
                        JBCPBeaconEventFilterAIDL filter = beaconEventFilterAIDL;
                        // Without a filter every sample inside the window is kept.
                        if (filter != null) {
                            try {
                                // A false result removes this sample for good. Only samples inside
                                // the window reach the remote call.
                                if (!filter.filterBeaconEvent(ev)) {
                                    i_event.remove();
                                }
                            } catch (RemoteException e) {
                                // A failed remote call keeps the sample.
                                Log.e(TAG, "filterBeaconEvent call failure", e);
                            }
                        }
                    }

                    // 領域変化イベントのリスト
                    ArrayList<BeaconEvent> newEventList = null;
                    // Counted after expiry and filtering, so a beacon whose samples were all
                    // removed takes the silent path below and not the averaging path. The
                    // averaging uses the entry of distanceCalculator chosen by
                    // JBCPManager.DISTANCE_CALCULATION_TYPE, one of six indexed 0 to 5.
                    int beaconEventCount = beaconEventList.size();

                    // 平均距離取得
                    if (beaconEventCount > 0) {
                        // 取得したデータ量を利用して計算
                        BeaconEvent newEv = distanceCalculator[JBCPManager.DISTANCE_CALCULATION_TYPE].calculate(beaconKey, beaconEventList);
                        // Two fixed decimals, used for logging only; for example, 3.14159 prints
                        // as 3.14.
                        DecimalFormat df = new DecimalFormat();
                        df.setMaximumFractionDigits(2);
                        df.setMinimumFractionDigits(2);
                        Util.logV(TAG, "beacon event:" + beaconKey + " event count:"+beaconEventCount+" distance=" + df.format(newEv.distance) + "," + "signal=" + getProximityText(newEv.signal));
                        // 定められているビーコンの場合のみ処理
                        if (eventManager.isTargetBeacon(beaconKey)) {
                            // コールバック
                            onTargetBeaconEventDetection(newEv);
                            // The callback runs before checkEventRegion, which rewrites signal and
                            // region on this same object. So the callback sees the computed
                            // proximity with ENTER_REGION.
                            newEventList = checkEventRegion(newEv);
                        } else {
                            // コールバック
                            onNonTargetBeaconEventDetection(newEv);
                            // Kept so that the silence below can report this beacon as lost.
                            lastEvents.put(beaconKey, newEv);
                        }
                    }
                    // 平均距離取得できなかった場合
                    else if (beaconEventCount <= 0) {
                        // 前回のイベントが存在するかを調べる
                        BeaconEvent lastEvent = lastEvents.get(beaconKey);
                        // A silent beacon is declared lost only after EVENT_BREAKOUT_TIME (10000
                        // ms) past its last stored event. When there is no stored event, the empty
                        // list and its key stay in holdEventQueue. Non-target beacons store their
                        // last sighting too.
                        if (lastEvent != null && lastEvent.eventTime < nowTime - EVENT_BREAKOUT_TIME) {
                            // For example, at nowTime 30000 a stored event stamped 19000
                            // qualifies, since 19000 < 30000 - 10000.
                            Util.logV(TAG, "beacon event:" + beaconKey + " distance=???," + "signal=nosignal");
                            // ビーコンの距離が分からなくなった場合のイベントを登録
                            BeaconEvent newEv = new BeaconEvent(beaconKey);
                            // -1 marks an unknown distance on the lost event.
                            newEv.distance = -1;
                            newEv.region = JBCPManager.EXIT_REGION;
                            // Callbacks see an unknown proximity for a lost beacon. It is switched
                            // to PROXIMITY_NOSIGNAL before checkEventRegion. Keep this order.
                            newEv.signal = JBCPManager.PROXIMITY_UNKNOWN;
                            // The lost event carries the last position stored for the beacon.
                            newEv.gpsLatitude = lastEvent.gpsLatitude;
                            newEv.gpsLongitude = lastEvent.gpsLongitude;
                            // 定められているビーコンの場合のみ処理
                            if (eventManager.isTargetBeacon(beaconKey)) {
                                // コールバック
                                onTargetBeaconEventDetection(newEv);
                                // checkEventRegion has a case label for this value, which produces
                                // exit events down to level 0 and removes the key from lastEvents.
                                newEv.signal = JBCPManager.PROXIMITY_NOSIGNAL;
                                newEventList = checkEventRegion(newEv);
                            } else {
                                // コールバック
                                onNonTargetBeaconEventDetection(newEv);
                                // The entry is dropped so that the same non-target beacon is not
                                // reported lost again on the next tick.
                                lastEvents.remove(beaconKey);
                            }
                            // そのビーコンに関するイベントリストを削除する
                            i_beacon.remove();
                        }
                    }
                    // 領域のチェック
                    if (newEventList != null && !managerIsStopping) {
                        // コールバック
                        onBeaconEventAreaChangeDetection(newEventList);
                    }
                    // The sleep happens while the holdEventQueue lock and the semaphore are held.
                    // A stop() that clears the map waits until this pass ends or sees the stop
                    // flag.
                    if (sleepTime != 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts this one sleep short; the loop goes on.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // ビーコンの領域を監視する
            // signal: -1=信号なし、0〜3=近さの段階 / region: 1=進入、2=退出
            public ArrayList<BeaconEvent> checkEventRegion(BeaconEvent ev) {
                // Turns one new proximity level into zero or more enter and exit events, one for
                // each level crossed, and updates lastEvents. It returns null for a null ev or
                // when nothing changed, so the area-change callback fires only on a real
                // transition.
                ArrayList<BeaconEvent> newEventList = null;
                if (ev != null) {
                    newEventList = new ArrayList<BeaconEvent>();
                    String beaconKey = ev.getKey();
                    BeaconEvent lastEvent = lastEvents.get(beaconKey);
                    // A first sighting always enters level 0 only, whatever level was computed,
                    // and later ticks climb from there. For example, a beacon first measured at
                    // level 3 gives enter 0 now and enter 1, 2 and 3 on the next tick if it stays
                    // at 3.
                    if(lastEvent == null) {
                        ev.signal = 0;
                        ev.region = JBCPManager.ENTER_REGION;
                        lastEvents.put(beaconKey, ev);
                        newEventList.add(ev);
                    }
                    else {
                        int lastProximity;
                        // The stored state is read as the level the device is currently inside. An
                        // ENTER at level s means inside s, and an EXIT at level s means it has
                        // left s, so inside s - 1; for example, an EXIT at 2 reads as 1.
                        if (lastEvent.region == JBCPManager.ENTER_REGION) {
                            lastProximity = lastEvent.signal;
                        } else {
                            lastProximity = lastEvent.signal - 1;
                        }
                        BeaconEvent tmpev;
                        // Each outer case is the current level and each inner case is the new
                        // level. A higher new level gives an enter event for every level above the
                        // current one, lowest first. A lower new level gives exit events from the
                        // current level down, highest first. The same level gives nothing. Copies
                        // carry the intermediate steps, while ev itself is the last step and the
                        // one stored.
                        switch (lastProximity) {
                            case 0:
                                switch (ev.signal) {
                                    // This value must differ from 0 to 3, because switch labels
                                    // must be distinct. No signal exits every level down to 0 and
                                    // sets ev to null, which deletes the key from lastEvents.
                                    case JBCPManager.PROXIMITY_NOSIGNAL:
                                        ev.signal = 0;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        ev = null;
                                        break;
                                    // Same level: ev takes the stored signal and region, so the
                                    // state is unchanged, but the stored object becomes this newer
                                    // event with its newer measured fields.
                                    case 0:
                                        ev.signal = lastEvent.signal;
                                        ev.region = lastEvent.region;
                                        break;
                                    case 1:
                                        ev.signal = 1;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    // Two levels up: a copy enters level 1 first and then ev
                                    // enters level 2, so listeners see every level in order.
                                    case 2:
                                        tmpev = ev.copy();
                                        tmpev.signal = 1;
                                        tmpev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 2;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 3:
                                        tmpev = ev.copy();
                                        tmpev.signal = 1;
                                        tmpev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(tmpev);
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 3;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    // A level that is neither 0 to 3 nor no-signal produces
                                    // nothing and clears this beacon's state.
                                    default:
                                        ev = null;
                                        break;
                                }
                                break;
                            case 1:
                                switch (ev.signal) {
                                    // From level 1, no signal gives exit 1 and then exit 0.
                                    case JBCPManager.PROXIMITY_NOSIGNAL:
                                        tmpev = ev.copy();
                                        tmpev.signal = 1;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 0;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        ev = null;
                                        break;
                                    // Dropping from 1 to 0 exits level 1 only. The stored EXIT at
                                    // 1 then reads as inside 0 on the next call.
                                    case 0:
                                        ev.signal = 1;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 1:
                                        ev.signal = lastEvent.signal;
                                        ev.region = lastEvent.region;
                                        break;
                                    case 2:
                                        ev.signal = 2;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 3:
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 3;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    default:
                                        ev = null;
                                        break;
                                }
                                break;
                            case 2:
                                switch (ev.signal) {
                                    case JBCPManager.PROXIMITY_NOSIGNAL:
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        tmpev = ev.copy();
                                        tmpev.signal = 1;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 0;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        ev = null;
                                        break;
                                    // From 2 to 0 the result is exit 2 and then exit 1. The stored
                                    // EXIT at 1 then reads as inside 0.
                                    case 0:
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 1;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 1:
                                        ev.signal = 2;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 2:
                                        ev.signal = lastEvent.signal;
                                        ev.region = lastEvent.region;
                                        break;
                                    case 3:
                                        ev.signal = 3;
                                        ev.region = JBCPManager.ENTER_REGION;
                                        newEventList.add(ev);
                                        break;
                                    default:
                                        ev = null;
                                        break;
                                }
                                break;
                            case 3:
                                switch (ev.signal) {
                                    // From the closest level, no signal gives four exits: 3, 2, 1
                                    // and 0, in that order.
                                    case JBCPManager.PROXIMITY_NOSIGNAL:
                                        tmpev = ev.copy();
                                        tmpev.signal = 3;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        tmpev = ev.copy();
                                        tmpev.signal = 1;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 0;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        ev = null;
                                        break;
                                    case 0:
                                        tmpev = ev.copy();
                                        tmpev.signal = 3;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        tmpev = ev.copy();
                                        tmpev.signal = 2;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 1;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 1:
                                        tmpev = ev.copy();
                                        tmpev.signal = 3;
                                        tmpev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(tmpev);
                                        ev.signal = 2;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 2:
                                        ev.signal = 3;
                                        ev.region = JBCPManager.EXIT_REGION;
                                        newEventList.add(ev);
                                        break;
                                    case 3:
                                        ev.signal = lastEvent.signal;
                                        ev.region = lastEvent.region;
                                        break;
                                    default:
                                        ev = null;
                                        break;
                                }
                                break;
                            // A stored state that reads outside 0 to 3, such as an EXIT at 0 read
                            // as -1, drops the state, and the returned list is then null.
                            default:
                                ev = null;
                                break;
                        }
                        // ev is null after a no-signal exit or an unknown level. The key is then
                        // removed, so the next sighting starts again at enter 0.
                        if (ev != null) {
                            lastEvents.put(beaconKey, ev);
                        } else {
                            lastEvents.remove(beaconKey);
                        }
                        // An unchanged level leaves the list empty, and null is returned instead.
                        if (newEventList.size() == 0) {
                            newEventList = null;
                        }
                    }
                }
                return newEventList;
            }
        }

        /**
         * Runs on this thread only to own the Timer; after scheduling, it blocks until it is
         * stopped.
         */
        @Override
        public void run() {
            timer = new Timer();                                                        // タイマー処理の生成
            // Fixed-delay schedule: the first tick runs at once and the later ones about every
            // EVENTS_MEASUREMENT_INTERVAL ms on the Timer's own thread.
            timer.schedule(timerTask, 0, EVENTS_MEASUREMENT_INTERVAL);                  // 指定周期で実行
           
            // 終了待ち
            synchronized (lockObject) {
                try {
                    // This thread only parks here until stopBeaconEventThread() notifies. The
                    // analysis work happens on the Timer thread. A stop that came first is not
                    // waited for.
                    if (!stopped) lockObject.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and falls through to cancelling the timer.
                    e.printStackTrace();
                }
            }
            // A stop that came before the timer existed could not cancel it.
            Timer created = timer;
            if (created != null) created.cancel();
        }

        /**
         * Called from stop() on the caller's thread. It cancels the timer so that no further tick
         * starts, then wakes run(). A tick already running finishes by itself, checking
         * managerIsStopping.
         */
        private void stopBeaconEventThread(){
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // stopped is set under the same lock that run() waits on, so run() either sees it
            // before waiting or is already waiting and gets the notify.
            synchronized (lockObject) {
                stopped = true;
                lockObject.notify();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //                  Bluetooth状況ビーコンイベント収集
    ////////////////////////////////////////////////////////////////////////
    private final HashMap<String, ArrayList<BeaconEvent>> holdEventQueue;    // 端末のBluetooth情報を保持するキュー
    /**
     * Non-null while started. start() uses it as its already-running test, and stop() sets it back
     * to null.
     */
    private BleScanner bleScanner;                                           // BLEから直接取得するBeaconEventの管理
    /**
     * A new thread is created on each start(), because its TimerTask cannot be scheduled twice.
     */
    private BeaconEventThread beaconEventThread;                                 // BeaconEvent分析スレッド
    // 開始
    public void start() {
        Util.logD(TAG, "start()");

        // A second start() while running does nothing.
        if (bleScanner == null) {
            managerIsStopping = false;

            // Region state from an earlier run is discarded, so every beacon starts again at enter
            // 0.
            lastEvents = new HashMap<String, BeaconEvent>();

            // BLEによるビーコンイベントの収集を開始する
            bleScanner = BleScanner.createBleScanner(
                new BleScanner.ScanResultListener() {
                    // BLEの走査を続けるかを返す
                    public boolean needContinue(){
                        // Once stop() sets the flag, the scanner is told not to continue, even
                        // before bleScanner.stop() is called.
                        return !managerIsStopping;
                    }
                    // 発生した例外を処理する
                    public void catchException(BleScannerException e) {
                        // Scanner failures go to the same overridable hook as the tick's
                        // missing-scanner report.
                        catchBeaconEventManagerException(e);
                    }
                }
            );
            // Scanning starts before the analysis thread, so the first tick, which fires at once,
            // finds bleScanner set.
            bleScanner.start(); // スキャン開始

            beaconEventThread = new BeaconEventThread();
            beaconEventThread.start();
        }
    }
    // 停止
    public void stop() {
        Util.logD(TAG, "stop()");
        // Set before anything is torn down, so a running tick or the scanner listener sees the
        // stop before their objects are released.
        managerIsStopping = true;

        // Pending events are discarded and the field is set to null, which lets a later start()
        // create a new scanner.
        if (bleScanner != null) {
            bleScanner.clearEvents();   // 溜まっているイベントの消去
            bleScanner.stop();          // BLEの走査停止
            bleScanner = null;          // BeaconEventの収集を終了する
        }
        // Cancels the timer and releases run(), after which the thread ends.
        if(beaconEventThread != null){
            beaconEventThread.stopBeaconEventThread();
            beaconEventThread = null;     // BeaconEvent分析スレッド
        }
        // イベントキューの消去
        synchronized (holdEventQueue) {
            // Runs under the map's lock, so it waits for a running analysis pass to finish or to
            // leave on the stop flag.
            holdEventQueue.clear();
        }
    }

    ////////////////////////////////////////////////////////////
    //                  コールバック
    //                  以下のメソッドは、オーバーライドして扱う
    ////////////////////////////////////////////////////////////
    // 例外発生時
    public void catchBeaconEventManagerException(JBCPException e){}
    // 対象ビーコンのイベントが検出された場合
    public void onTargetBeaconEventDetection(BeaconEvent ev){}
    // 対象外ビーコンのイベントが検出された場合
    public void onNonTargetBeaconEventDetection(BeaconEvent ev){}
    // ビーコンイベント領域変化時
    public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> list){}


    ////////////////////////////////////////////////////////////
    //              距離計算クラス
    ////////////////////////////////////////////////////////////
    private class DistanceCalculator{
        /**
         * The base returns null, and each entry of distanceCalculator overrides it. The caller
         * only calls it with a non-empty list, and each entry returns one combined event for the
         * key.
         */
        BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> list){return null;}
    }

    ////////////////////////////////////////////////////////////
    //                  全ての平均距離分析計算種類を格納する配列
    ////////////////////////////////////////////////////////////
    private DistanceCalculator[] distanceCalculator = {
            ////////////////////////////////////////////////////////////
            //                  平均を利用したイベントの計算
            //      １、受信した電波の強度を平均する
            //      ２、その平均した受信電波強度を利用して距離を計算する
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                // Arithmetic means of power and rssi. The last sample with both coordinates set
                // supplies the position.
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    int beaconEventCount = eventList.size();
                    double averagePower = 0;
                    double averageRssi = 0;
                    Double lastGpsLatitude = null;
                    Double lastGpsLongitude = null;
                    for (BeaconEvent beaconEvent : eventList) {
                        averagePower += beaconEvent.power;
                        averageRssi += beaconEvent.rssi;
                        if (beaconEvent.gpsLatitude != null && beaconEvent.gpsLongitude != null) {
                            lastGpsLatitude  = beaconEvent.gpsLatitude;
                            lastGpsLongitude = beaconEvent.gpsLongitude;
                        }
                    }
                    averagePower = averagePower / beaconEventCount;
                    averageRssi = averageRssi / beaconEventCount;
                    // Worked example: powers -59 and -59 and rssis -75 and -83 average to -59 and
                    // -79, so the distance is 10^((-59 - -79) / 20) = 10^1 = 10 m.
                    BeaconEvent newEv = new BeaconEvent(beaconKey);
                    // averagePower は 1m 時点の受信強度となります
                    // AD / 20 は 1m 離れる毎にデシベルがどれくらい下がるかを表します
                    newEv.distance = Math.pow(10, (averagePower - averageRssi) / 20.0d);
                    newEv.region  = JBCPManager.ENTER_REGION;
                    newEv.signal = distanceToProximity(newEv.distance);
                    // The casts truncate toward zero; for example, -79.5 becomes -79.
                    newEv.power = (int)averagePower;
                    newEv.rssi = (int)averageRssi;
                    newEv.gpsLatitude = lastGpsLatitude;
                    newEv.gpsLongitude = lastGpsLongitude;
                    return newEv;
                }
            },
            ////////////////////////////////////////////////////////////
            //                  公式を利用したイベントの計算
            //      １、受信した距離で除して逆数を取る
            //      ２、その平均値に対して逆数を取る
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                // Harmonic mean of the sampled distances.
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    int beaconEventCount = eventList.size();
                    double averageDistance = 0;
                    double averageRssi = 0;
                    Double lastGpsLatitude = null;
                    Double lastGpsLongitude = null;
                    for (BeaconEvent beaconEvent : eventList) {
                        // Sum of reciprocals; for example, distances 1 and 3 give 1 + 1/3 = 4/3.
                        averageDistance += (1 / beaconEvent.distance);
                        averageRssi += beaconEvent.rssi;
                        if (beaconEvent.gpsLatitude != null && beaconEvent.gpsLongitude != null) {
                            lastGpsLatitude  = beaconEvent.gpsLatitude;
                            lastGpsLongitude = beaconEvent.gpsLongitude;
                        }
                    }
                    averageRssi = averageRssi / beaconEventCount;
                    BeaconEvent newEv = new BeaconEvent(beaconKey);
                    // Count divided by that sum: 2 / (4/3) = 1.5 m, pulled toward the nearer
                    // sample, where the plain mean would give 2.
                    newEv.distance = eventList.size() / averageDistance;
                    newEv.region  = JBCPManager.ENTER_REGION;
                    newEv.signal = distanceToProximity(newEv.distance);
                    newEv.rssi = (int)averageRssi;
                    // Power is computed back from the distance model so that the two agree: rssi
                    // -70 and distance 10 give -70 + 20 = -50.
                    newEv.power = (int)(averageRssi + (20 * Math.log10(newEv.distance)));
                    newEv.gpsLatitude = lastGpsLatitude;
                    newEv.gpsLongitude = lastGpsLongitude;
                    return newEv;
                }
            },
            ////////////////////////////////////////////////////////////
            //                  送信強度の調和平均を利用したイベントの計算
            //      １、送信強度の逆数を平均してその逆数を取る
            //      ２、その値を利用して距離を計算する
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    int beaconEventCount = eventList.size();
                    double averagePower = 0;
                    double averageRssi = 0;
                    Double lastGpsLatitude = null;
                    Double lastGpsLongitude = null;
                    for (BeaconEvent beaconEvent : eventList) {
                        // Powers are negative, so the sum of reciprocals is negative too. For
                        // example, -50 and -100 give -0.03, and 2 / -0.03 is about -66.67, where
                        // the plain mean would be -75.
                        averagePower += (1.0 / beaconEvent.power);
                        averageRssi += beaconEvent.rssi;
                        if (beaconEvent.gpsLatitude != null && beaconEvent.gpsLongitude != null) {
                            lastGpsLatitude  = beaconEvent.gpsLatitude;
                            lastGpsLongitude = beaconEvent.gpsLongitude;
                        }
                    }
                    // The harmonic mean of power, e.g. powers -60 and -60 give -60. It is then
                    // used like the measured power in the model.
                    averagePower = beaconEventCount / averagePower;
                    averageRssi = averageRssi / beaconEventCount;
                    BeaconEvent newEv = new BeaconEvent(beaconKey);
                    newEv.distance = Math.pow(10, (averagePower - averageRssi) / 20.0d);
                    newEv.region  = JBCPManager.ENTER_REGION;
                    newEv.signal = distanceToProximity(newEv.distance);
                    newEv.power = (int)averagePower;
                    newEv.rssi = (int)averageRssi;
                    newEv.gpsLatitude = lastGpsLatitude;
                    newEv.gpsLongitude = lastGpsLongitude;
                    return newEv;
                }
            },
            ////////////////////////////////////////////////////////////
            //                  シグマを利用したイベントの計算
            //      １イベントの受信強度の平均を求める
            //      ２イベントの受信強度とその平均との差をシグマ×定数
            //        の範囲に含まれているイベントだけを残す。
            //      ２定数を 1->2...6 と変化させる
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                // Trims outlying power values with a widening sigma band before converting to
                // distance.
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    // 平均を計算
                    int beaconEventCount = eventList.size();
                    double averagePower = 0;
                    double averageRssi = 0;
                    Double lastGpsLatitude = null;
                    Double lastGpsLongitude = null;
                    for(BeaconEvent ev : eventList){
                        averagePower += ev.power;
                        averageRssi += ev.rssi;
                        if (ev.gpsLatitude != null && ev.gpsLongitude != null) {
                            lastGpsLatitude  = ev.gpsLatitude;
                            lastGpsLongitude = ev.gpsLongitude;
                        }
                    }
                    averagePower = averagePower / beaconEventCount;
                    averageRssi = averageRssi / beaconEventCount;

                    // シグマの計算
                    double sigma = 0;
                    for(BeaconEvent ev : eventList){
                        double diff = ev.power - averagePower;
                        sigma += diff * diff;
                    }
                    // Population standard deviation of power. For example, powers -60, -60 and -66
                    // have mean -62 and squared deviations 4, 4 and 16, so sigma = sqrt(24 / 3),
                    // about 2.83.
                    sigma = Math.sqrt(sigma / beaconEventCount);

                    // シグマの倍率を変更しながら、その範囲に含まれる値を調べる
                    int sigmaRate;
                    int effectiveCount = 0;
                    double effectiveAveragePower = 0;
                    // The band widens from 1 to 6 sigma until it holds at least one sample. In the
                    // example, 1 sigma spans about -64.83 to -59.17, which keeps -60 and -60 and
                    // drops -66.
                    for(sigmaRate = 1;sigmaRate <= 6;sigmaRate++){
                        effectiveAveragePower = 0;
                        effectiveCount = 0;
                        for(BeaconEvent ev : eventList){
                            if ((ev.power <= averagePower + sigma * sigmaRate) && (ev.power >= averagePower - sigma * sigmaRate)){
                                effectiveAveragePower += ev.power;
                                effectiveCount++;
                            }
                        }
                        // 範囲内の値があるのでその範囲の計算をする。
                        if(effectiveCount > 0) {
                            break;
                        }
                    }

                    // 範囲内に一つも見つからない場合
                    if(effectiveCount == 0){
                        // Reached only if no sample falls within six sigma of the mean; the caller
                        // then receives null.
                        return null;
                    }
                    // In the example, the kept samples average -60.
                    effectiveAveragePower /= effectiveCount;
                    BeaconEvent newEv = new BeaconEvent(beaconKey);
                    // Uses the trimmed power but the untrimmed mean rssi; the rssi values are
                    // never filtered.
                    newEv.distance = Math.pow(10, (effectiveAveragePower - averageRssi) / 20.0d);
                    newEv.region  = JBCPManager.ENTER_REGION;
                    newEv.signal = distanceToProximity(newEv.distance);
                    newEv.power = (int)effectiveAveragePower;
                    newEv.rssi  = (int)averageRssi;
                    newEv.gpsLatitude = lastGpsLatitude;
                    newEv.gpsLongitude = lastGpsLongitude;
                    return newEv;
                }
            },
            ////////////////////////////////////////////////////////////
            //                  メディアンを利用したイベントの計算
            //      １イベントを半分のポイントで分ける
            //      ２半分以上に含まれるか、半分以下に含まれるかで新しい
            //      　グループを生成する。
            //      ３このグループに含まれる要数が奇数のときは半分の位置に
            //       ある要素をメディアンとする
            //      ４このグループに含まれる要数が偶数のときは選定済みの
            //       要素を除外して選定する
            //      ５抽出した要素を距離に変換する
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                // メディアンの抜き出し
                private BeaconEvent selectMedian(ArrayList<BeaconEvent> eventList, int overPowerRank){
                    // The element at overPowerRank is the pivot. Samples with equal power go into
                    // neither list.
                    BeaconEvent median = eventList.get(overPowerRank);
                    // Samples are split around the pivot's power.
                    ArrayList<BeaconEvent> smallerEvents = new ArrayList<BeaconEvent>();
                    ArrayList<BeaconEvent> largerEvents = new ArrayList<BeaconEvent>();
                    BeaconEvent largerMin = null;
                    BeaconEvent smallerMax = null;
                    for(BeaconEvent ev : eventList){
                        // メディアンより小さいかを調べる
                        if(ev.power < median.power){
                            smallerEvents.add(ev);
                            if(smallerMax == null || ev.power > smallerMax.power){
                                smallerMax = ev;
                            }
                        }
                        // メディアンより大きいかを調べる
                        else if(ev.power > median.power){
                            largerEvents.add(ev);
                            if(largerMin == null || ev.power < largerMin.power){
                                largerMin = ev;
                            }
                        }
                    }
                    // For example, powers -60, -55 and -65 with rank 1 give pivot -55.
                    // smallerEvents has 2 samples, which equals rank+1, so the median becomes
                    // smallerMax = -60.
                    if(smallerEvents.size() == overPowerRank + 1) {
                        median = smallerMax;
                    }
                    else if(largerEvents.size() == overPowerRank + 1) {
                        // The mirror rule: powers -60, -65 and -55 with rank 1 give pivot -65. The
                        // two larger samples equal rank + 1, so the smallest of them, -60, becomes
                        // the median.
                        median = largerMin;
                    }
                    // メディアンより小さい要素が多い場合は小さい要素からメディアンを選択する
                    else if(smallerEvents.size() > overPowerRank + 1) {
                        largerEvents.clear();
                        // Otherwise the search recurses into the bigger side at that side's own
                        // middle index; for example, 5 smaller samples are searched at index 5 / 2
                        // = 2.
                        median = selectMedian(smallerEvents, smallerEvents.size()/2);
                    }
                    // メディアンより大きい要素が多い場合は大きい要素からメディアンを選択する
                    else if(largerEvents.size() > overPowerRank + 1) {
                        smallerEvents.clear();
                        median = selectMedian(largerEvents, largerEvents.size() / 2);
                    }
                    // If no rule applies, for example when all powers are equal, the pivot itself
                    // is returned.
                    return median;
                }
                // 処理開始
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    int beaconEventCount = eventList.size();
                    // Middle index by integer division: 4 samples give index 2, and 5 samples also
                    // give 2.
                    BeaconEvent selectedMedian = selectMedian(eventList, beaconEventCount/2);
                    // The result is a copy of one sampled event, so its distance, signal and
                    // region are that sample's own values and are not recomputed from the group.
                    return selectedMedian.copy();
                }
            },
            ////////////////////////////////////////////////////////////
            //                  平均を利用したイベントの計算
            //      １、距離を平均する
            ////////////////////////////////////////////////////////////
            new DistanceCalculator(){
                // Arithmetic mean of the per-sample distances, with power and rssi averaged
                // alongside.
                BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> eventList){
                    int beaconEventCount = eventList.size();
                    double averagePower = 0;
                    double averageRssi = 0;
                    double averageDistance = 0;
                    Double lastGpsLatitude = null;
                    Double lastGpsLongitude = null;
                    for (BeaconEvent beaconEvent : eventList) {
                        averagePower += beaconEvent.power;
                        averageRssi += beaconEvent.rssi;
                        averageDistance += beaconEvent.distance;
                        if (beaconEvent.gpsLatitude != null && beaconEvent.gpsLongitude != null) {
                            lastGpsLatitude  = beaconEvent.gpsLatitude;
                            lastGpsLongitude = beaconEvent.gpsLongitude;
                        }
                    }
                    averagePower = averagePower / beaconEventCount;
                    averageRssi = averageRssi / beaconEventCount;
                    // For example, distances 1 and 3 give 2 m, where the harmonic entry gives 1.5
                    // m.
                    averageDistance = averageDistance / beaconEventCount;
                    BeaconEvent newEv = new BeaconEvent(beaconKey);
                    newEv.distance = averageDistance;
                    newEv.region  = JBCPManager.ENTER_REGION;
                    newEv.signal = distanceToProximity(newEv.distance);
                    newEv.power = (int)averagePower;
                    newEv.rssi = (int)averageRssi;
                    newEv.gpsLongitude = lastGpsLongitude;
                    newEv.gpsLatitude = lastGpsLatitude;
                    return newEv;
                }
            }
    };
}
