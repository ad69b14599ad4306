/*
 * Parses a JSON list of event definitions into Event objects and indexes them by beacon key (UUID,
 * Major, Minor), so that scanned beacon events can be matched and fired. parseJsonEvents must run
 * first. parseEvents fills cEvent and resets cTargetBeaconMap, then extractBeaconId builds the
 * beacon-key index that isTargetBeacon, getMatchEventList and getBeaconEventMap read.
 * scanEventDefinition takes each scanned BeaconEvent, collects copies of the events whose
 * conditions it meets, orders them by priority and passes each one to the FireEventListener.
 * getBeaconUUids returns the distinct UUIDs found across all definitions.
 */
package com.galdelia.service;

import android.util.SparseIntArray;

import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {
    //
    // 変数
    //
    private static final String TAG = "EventManager";

    // イベント定義
    private HashMap<String, SparseIntArray> cTargetBeaconMap = null; // キー=Manufacturer Data のマッチ情報(EventDefine.Beacon.getKey), 値=インデックスのリスト
    /**
     * Definitions are kept in input order, and the values stored in cTargetBeaconMap are indexes
     * into this array, so the array and the map must always be rebuilt together.
     */
    private Event[] cEvent = null; // イベント定義

    /**
     * イベント発生通知リスナー
     */
    protected FireEventListener fireEventListener = null ;


    //
    // プロトタイプ
    //

    // 初期化 <<
    /**
     * コンストラクタ。<br>
     */
    public EventManager(FireEventListener fireEventListener) {
        Util.logD(TAG, "EventManager()");
        this.cTargetBeaconMap = null;
        this.cEvent = null;
        // The listener may be null, in which case scanEventDefinition only logs the events it
        // would have fired.
        this.fireEventListener = fireEventListener;
    }

    /**
     * Manufacturer Data(UUID, Major, Minor) のキーごとのイベント定義リストを取得する。<br>
     * @return Map キー=Manufacturer Data(UUID, Major, Minor), 値=イベント定義のリスト
     */
    public Map<String,List<Event>> getBeaconEventMap() {
        // A new map and new lists are built on every call, so callers may change them freely;
        // before a successful parse the result is an empty map.
        Map<String,List<Event>> ret = new HashMap<>();
        if (cTargetBeaconMap != null && cEvent != null) {
            for (Map.Entry<String, SparseIntArray> entry : cTargetBeaconMap.entrySet()) {
                List<Event> eventList = new ArrayList<>();
                SparseIntArray sparseIntArray = entry.getValue();
                for (int i = 0; i < sparseIntArray.size(); i++) {
                    // valueAt walks the sparse array in key order 0, 1, 2..., which
                    // extractBeaconId assigns in definition order, so each list keeps the events
                    // in the order they were defined.
                    int index = sparseIntArray.valueAt(i);
                    Event event = cEvent[index];
                    eventList.add(event);
                }
                ret.put(entry.getKey(), eventList);
            }
        }
        return ret;
    }
    // 初期化 >>

    /**
     * イベント定義を解析する。<br>
     * @param eventsDefinate イベント定義 (JSONObject#events の JSONArray の 文字列表記)
     * @return boolean true:正常に解析できた/false:不正な定義
     */
    public boolean parseJsonEvents(String eventsDefinate) {
        boolean retB = false;
        // extractBeaconId is only reached on success because it iterates cEvent, which a failed
        // parse leaves null.
        if (parseEvents(eventsDefinate)) {
            //  ビーコンIDをデファインから抽出
            extractBeaconId();
            retB = true;
        }
        return retB;
    }


    /**
     * ビーコンIDを抽出する。<br>
     * ・イベント定義からビーコンID(UUID+Major+Minor)を抽出して HashMap 変数にセットする。<br>
     */
    public void extractBeaconId() {
        // The whole index is replaced, so calling this again rebuilds it from cEvent instead of
        // adding to it; cEvent must be non-null beforehand.
        cTargetBeaconMap = new HashMap<>();
        // ループ
        for (int evIdx = 0; evIdx < cEvent.length; evIdx++) {
            Event event = cEvent[evIdx];
            for (int trgIdx = 0; trgIdx < event.cTriggers.length; trgIdx++) {
                Event.Trigger trigger = event.cTriggers[trgIdx];
                for (int bcnIdx = 0; bcnIdx < trigger.cBeacon.length; bcnIdx++) {
                    Event.Beacon beacon = trigger.cBeacon[bcnIdx];
                    // Events that name the same UUID/Major/Minor share one key. Example: if events
                    // 0 and 2 both list beacon K, the map holds K -> {0:0, 1:2}.
                    String key = BeaconEvent.makeKey(beacon.cUuid,beacon.cMajor,beacon.cMinor);
                    SparseIntArray evIdxSparseIntArray = cTargetBeaconMap.get(key);
                    if (evIdxSparseIntArray == null) {
                        evIdxSparseIntArray = new SparseIntArray();
                        cTargetBeaconMap.put(key,evIdxSparseIntArray);
                    }
                    // Using size() as the key appends to the list, so keys run 0, 1, 2 and values
                    // are event indexes. An event that names the same beacon more than once, in
                    // one trigger or several, is added once per mention.
                    evIdxSparseIntArray.put(evIdxSparseIntArray.size(),evIdx);
                }
            }
        }
    }


    /**
     * (Beaconの種別でScanFilterを構成するための)BeaconUUIDのリストを取得
     */
    public ArrayList<UUID> getBeaconUUids() {
        // Each distinct UUID is collected in order of first appearance; a prior successful parse
        // is required because cEvent is iterated directly.
        ArrayList<UUID> uuids = new ArrayList<>();
        // ループ
        for(Event event:cEvent){
            for (int trgIdx = 0; trgIdx < event.cTriggers.length; trgIdx++){
                Event.Trigger trigger = event.cTriggers[trgIdx];
                for (int bcnIdx = 0; bcnIdx < trigger.cBeacon.length; bcnIdx++){
                    Event.Beacon beacon = trigger.cBeacon[bcnIdx];
                    // UUID.fromString throws IllegalArgumentException for a string not in UUID
                    // form, and that ends the whole call.
                    UUID uuidValue = UUID.fromString(beacon.cUuid);
                    if (!uuids.contains(uuidValue)) {
                        uuids.add(uuidValue);
                    }
                }
            }
        }
        return uuids;
    }

    /**
     * ターゲットとなるビーコンか否かを判定する。<br>
     * @param key Manufacturer Data の マッチ状態の表現 (BeaconEvent.getKey()の値)
     * @return boolean true:ターゲット/false:ターゲットでない
     */
    public boolean isTargetBeacon(String key) {
        // Before the first parse the map is null, and this throws NullPointerException. A failed
        // parse leaves it empty.
        return ( cTargetBeaconMap.get(key) != null );
    }


    /**
     * イベント定義を解析する。<br>
     * @param eventsDefinate イベント定義 (JSONObject#events の JSONArray の 文字列表記)
     * @return boolean イベント定義の解析結果
     */
    private boolean parseEvents(String eventsDefinate) {
        boolean ret = false ;

        // イベント定義を解析する
        {
            // Cleared first so a failed parse leaves no events and no target beacons behind.
            this.cEvent = null;
            this.cTargetBeaconMap = new HashMap<>();

            // Event Definitionの前後処理 >>
            //  ・Event Definitionが{events: [{....},...]}の形式でない場合、
            //    擬似的に{events: [{....},...]}を作成している。
            // Event Definitionを先頭から1文字だけ取得
            String tmpStr = eventsDefinate.isEmpty() ? "" : eventsDefinate.substring(0, 1);
            if(!tmpStr.equals("{")) {
                //  JSONEventDefinitionの先頭がカッコでない場合は擬似的に{"events":
                //  ～}を作成する。
                tmpStr = eventsDefinate;

                // Event Definitionの初期化
                eventsDefinate = "{\"events\":";

                // 作成したEvent Definitionの後方に、サブでセットしたEvent
                // Definitionを付加
                eventsDefinate = eventsDefinate + tmpStr;

                // 作成したEvent Definitionの後方に、}を付加
                eventsDefinate = eventsDefinate + "}";
            }
            // Event Definitionの前後処理 <<

            // Event Definitionの変換・セット
            try
            {
                JSONObject jsonDefinition = new JSONObject(eventsDefinate);
                // optJSONArray returns null when "events" is absent or is not an array. In that
                // case ret stays false and cEvent stays null, without an exception.
                JSONArray jsonEvents = jsonDefinition.optJSONArray("events");
                if (jsonEvents != null) {
                    this.cEvent = new Event[jsonEvents.length()];
                    for (int i=0; i<jsonEvents.length(); i++) {
                        JSONObject jsonEvent = jsonEvents.optJSONObject(i);
                        this.cEvent[i] = new Event(jsonEvent);
                    }
                    ret = true ;
                }
            }
            catch (JSONException ex) {
                // 不正な定義の場合は false を返す
            }
        }
        return ret ;
    }


    /**
     * イベントに合致したビーコン定義のリストを返す。<br>
     * (そのまま発火させることが出来る複写を返す)
     */
    public ArrayList<Event> getMatchEventList(BeaconEvent bEvent) {

        // ビーコンイベントに合致したイベントのリストを作成する
        ArrayList<Event> matchEvent = new ArrayList<>();

        String key = bEvent.getKey();
        // Only keys registered by extractBeaconId have an entry in this map.
        SparseIntArray evIdxSparseIntArray = cTargetBeaconMap.get(key);

        for (int i = 0; i < evIdxSparseIntArray.size(); i++) {
            int eventIndex = evIdxSparseIntArray.valueAt(i) ;
            // イベント条件に合致するかどうか
            if (cEvent[eventIndex].evaluate(bEvent)) { // 全てのトリガー条件が成立した
                // The result of copy() is what goes to the caller and on to the listener, not the
                // stored definition.
                matchEvent.add(cEvent[eventIndex].copy());
            }
        }

        return matchEvent;
    }

    /**
     * ビーコンイベントごとに合致したイベントを、プライオリティ順に発火させる。<br>
     */
    public void scanEventDefinition(ArrayList<BeaconEvent> bEventList) {
        // A null list is ignored. Each BeaconEvent is handled on its own, and all of its matches
        // fire before the next beacon is looked at.
        if (bEventList != null) {
            // リストをループ
            for (int bi = 0; bi < bEventList.size(); bi++) {

                // ビーコンイベント
                BeaconEvent bEvent = bEventList.get(bi);

                // ビーコンイベントに合致したイベントのリストを作成する
                ArrayList<Event> matchEvent = getMatchEventList(bEvent);

                // イベントをプライオリティ順に並べ替える。
                //　　(注：プライオリティが同じ値の場合は、設定された順番となる。)
                SparseIntArray evIdxSparseIntArray = new SparseIntArray();
                int orderNo = 0;
                for (int i = 0; i < matchEvent.size(); i++) {
                    Event event = matchEvent.get(i);
                    // The sort key is the priority times 100000 plus a running counter that starts
                    // at 1. Example: priorities 2, 1, 2 give keys 200001, 100002, 200003.
                    // SparseIntArray keeps its keys ascending, so the second event fires first,
                    // then the first and the third in definition order. Keys stay within a
                    // priority's range only while fewer than 100000 events match.
                    int key = (event.cPriority * 100000) + ++orderNo;
                    evIdxSparseIntArray.put(key,i);
                }

                // 合致したイベントを発火させる
                for (int i = 0; i < evIdxSparseIntArray.size(); i++) {
                    // The value is the position in matchEvent, so events are read back in
                    // sorted-key order.
                    int eventIndex = evIdxSparseIntArray.valueAt(i);
                    Event event = matchEvent.get(eventIndex);
                    Util.logD(TAG, "Event Fired:event_id=" + event.cEvent_id
                            + " beacon=" + bEvent.getKey());
                    if(fireEventListener != null){
                        fireEventListener.onEvent(bEvent,event);
                    }
                }
            }
        }
    }

}
