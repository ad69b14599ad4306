/*
 * Tests EventManager, which parses event definitions from JSON, indexes them by beacon key, and
 * picks the events whose trigger conditions hold for a sighting. Small string builders assemble
 * the definitions: beacon gives a beacon entry, trigger wraps beacons with a type object and its
 * conditions, and event adds a priority, an optional trigger_condition and action data. Sightings
 * are BeaconEvents with only minor, signal and region set. Across these tests, signal 2 counts as
 * near, 1 as far and region 1 as in. getMatchEventList checks one sighting, while
 * scanEventDefinition runs a batch and calls the listener for each fired event.
 */
package com.galdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /**
     * The same UUID is used by BeaconEventManagerTest through this field.
     */
    static final String UUID = "8492E75F-4FD6-469D-B132-043FE94921D8";

    static String beacon(int id, int minor) {
        // The UUID is written in lower case, while the tests look it up with makeKey on the
        // upper-case form. Major is always 1, and location_check type 0 asks for no location
        // check.
        return "{\"beacon_id\":" + id + ",\"uuid\":\"" + UUID.toLowerCase() + "\",\"major\":1,\"minor\":" + minor + ",\"location_check\":{\"type\":0}}";
    }

    static String trigger(int id, String type, String extra, String beacons) {
        // extra is pasted just before "beacons", so it must be empty or end with a comma. beacons
        // may be empty for a trigger that names none.
        return "{\"trigger_id\":" + id + ",\"type\":{" + type + "}," + extra + "\"beacons\":[" + beacons + "]}";
    }

    static String event(int id, int priority, String condition, String... triggers) {
        // With a null condition, trigger_condition is left out entirely. The action URL ends in
        // the event id, which lets a hit be traced back to its event.
        return "{\"event_id\":" + id + ",\"priority\":" + priority + (condition == null ? "" : ",\"trigger_condition\":" + condition)
                + ",\"triggers\":[" + String.join(",", triggers) + "],\"action_data\":{\"url\":\"https://example.com/" + id + "\"}}";
    }

    /**
     * Trigger 10 checks signal near and region in on beacon 5, minor 2. Trigger 11 checks only
     * signal far on beacon 6, minor 3.
     */
    static final String NEAR_IN = trigger(10, "\"signal\":true,\"region\":true", "\"signal_condition\":\"near\",\"region_condition\":\"in\",", beacon(5, 2));
    static final String FAR = trigger(11, "\"signal\":true", "\"signal_condition\":\"far\",", beacon(6, 3));

    static BeaconEvent sighting(int minor, int signal, int region) {
        BeaconEvent ev = new BeaconEvent(UUID, 1, minor);
        ev.signal = signal;
        ev.region = region;
        return ev;
    }

    private static EventManager parsed(List<Event> fired, String... events) {
        // The listener records each fired event in order, so tests can check both which events
        // fired and in what sequence.
        EventManager manager = new EventManager((beaconEvent, event) -> fired.add(event));
        assertTrue(manager.parseJsonEvents("[" + String.join(",", events) + "]"));
        return manager;
    }

    @Test
    public void definitionsAreKeyedByBeaconAndMalformedOnesRejected() {
        EventManager manager = parsed(new ArrayList<>(), event(1, 1, null, NEAR_IN),
                event(2, 1, null, trigger(12, "\"region\":true", "\"region_condition\":\"out\",", beacon(7, 2) + "," + beacon(8, 3))));
        Map<String, List<Event>> map = manager.getBeaconEventMap();
        // Event 1 names minor 2, and event 2 names minors 2 and 3. That gives two keys: minor 2
        // with both events and minor 3 with event 2 only.
        assertEquals(2, map.size());
        assertEquals(2, map.get(BeaconEvent.makeKey(UUID, 1, 2)).size());
        assertEquals(1, map.get(BeaconEvent.makeKey(UUID, 1, 3)).size());
        // The "uuid:major:minor" string form is expected to give the same key as makeKey for minor
        // 3.
        assertTrue(manager.isTargetBeacon(new BeaconEvent(UUID + ":1:3").getKey()));
        assertFalse(manager.isTargetBeacon(BeaconEvent.makeKey(UUID, 1, 4)));

        // The {"events":[...]} form parses as well; broken JSON does not.
        assertTrue(new EventManager(null).parseJsonEvents("{\"events\":[" + event(3, 1, null, FAR) + "]}"));
        assertFalse(new EventManager(null).parseJsonEvents(""));
        // A rejected definition leaves no target behind from the one before.
        assertFalse(manager.parseJsonEvents("[{\"event_id\":1,"));
        assertFalse(manager.isTargetBeacon(BeaconEvent.makeKey(UUID, 1, 3)));
        assertTrue(manager.getBeaconEventMap().isEmpty());
    }

    @Test
    public void signalAndRegionTriggersMatchOnlyTheirValues() {
        EventManager manager = parsed(new ArrayList<>(), event(1, 1, null, NEAR_IN));
        // Only signal 2 with region 1 satisfies NEAR_IN. Changing either value to 1 or 2
        // respectively drops the match.
        assertEquals(1, manager.getMatchEventList(sighting(2, 2, 1)).size());
        assertEquals(0, manager.getMatchEventList(sighting(2, 1, 1)).size());
        assertEquals(0, manager.getMatchEventList(sighting(2, 2, 2)).size());
    }

    @Test
    public void timeAndDatetimeTriggersMatchInsideTheirRange() {
        // The datetime bounds are epoch seconds written as strings. Here the window runs from ten
        // minutes before now to ten minutes after.
        long now = System.currentTimeMillis() / 1000L;
        String allDay = trigger(20, "\"time\":true", "\"time\":{\"start\":\"0:00\",\"end\":\"23:59\"},", beacon(1, 2));
        String current = trigger(21, "\"datetime\":true", "\"datetime\":{\"start\":\"" + (now - 600) + "\",\"end\":\"" + (now + 600) + "\"},", beacon(1, 3));
        String past = trigger(22, "\"datetime\":true", "\"datetime\":{\"start\":\"1000\",\"end\":\"2000\"},", beacon(1, 4));
        EventManager manager = parsed(new ArrayList<>(), event(1, 1, null, allDay), event(2, 1, null, current), event(3, 1, null, past));
        // Sightings carry signal 0 because the time and datetime triggers check neither signal nor
        // region.
        assertEquals(1, manager.getMatchEventList(sighting(2, 0, 1)).size());
        assertEquals(1, manager.getMatchEventList(sighting(3, 0, 1)).size());
        // Trigger 22's window of 1000 to 2000 seconds is long past, so minor 4 never matches.
        assertEquals(0, manager.getMatchEventList(sighting(4, 0, 1)).size());
    }

    @Test
    public void andOrSeqConditionsCombineTriggers() {
        // NEAR_IN (id 10) holds for a near/in sighting of minor 2, FAR (id 11) does not.
        EventManager manager = parsed(new ArrayList<>(),
                event(1, 1, "{\"$and\":[10,11]}", NEAR_IN, FAR),
                event(2, 1, "{\"$or\":[11,10]}", NEAR_IN, FAR),
                event(3, 1, "{\"$seq\":[10,11]}", NEAR_IN, FAR),
                event(4, 1, "{\"$seq\":[10]}", NEAR_IN, FAR),
                // An object that is no operator, and an id that names no trigger, never hit.
                event(5, 1, "{\"$or\":[{\"id\":11},10]}", NEAR_IN, FAR),
                event(6, 1, "{\"$and\":[10,99]}", NEAR_IN, FAR));
        // NEAR_IN alone holds for this sighting. So $or and single-element $seq pass, and event 5
        // passes through its bare 10. $and fails, and so does the two-element $seq, since trigger
        // 11 never holds. With equal priorities, the expected order follows definition order.
        List<Event> matched = manager.getMatchEventList(sighting(2, 2, 1));
        assertEquals(3, matched.size());
        assertEquals(Integer.valueOf(2), matched.get(0).cEvent_id);
        assertEquals(Integer.valueOf(4), matched.get(1).cEvent_id);
        assertEquals(Integer.valueOf(5), matched.get(2).cEvent_id);
    }

    @Test
    public void triggersWithoutBeaconsOrLocationCheckReportTheirHits() throws Exception {
        // Trigger 40 names no beacon, so any sighting of event 7's beacon in the region hits it;
        // beacon 3 of trigger 41 has no location_check.
        String anyBeacon = trigger(40, "\"region\":true", "\"region_condition\":\"in\",", "");
        // The type object is empty, so trigger 41 checks no signal, region or time. A sighting of
        // minor 5 alone is expected to hit it.
        String unchecked = trigger(41, "", "", "{\"beacon_id\":3,\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":5}");
        List<JSONObject> hits = new ArrayList<>();
        List<JSONArray> beacons = new ArrayList<>();
        EventManager manager = new EventManager((beaconEvent, event) -> {
            hits.add(event.makeHitEvent());
            beacons.add(event.getMatchedBeaconJson(beaconEvent));
        });
        assertTrue(manager.parseJsonEvents("[" + event(7, 1, null, anyBeacon, NEAR_IN) + "," + event(8, 1, null, unchecked) + "]"));
        // Minor 2 reaches event 7 and minor 5 reaches event 8, so each sighting fires one hit.
        manager.scanEventDefinition(new ArrayList<>(Arrays.asList(sighting(2, 0, 1), sighting(5, 0, 1))));
        assertEquals(2, hits.size());
        JSONObject any = hits.get(0).getJSONArray("triggers").getJSONObject(0);
        assertEquals(40, any.getInt("trigger_id"));
        // A trigger that names no beacon is expected to leave the beacons key out of the hit and
        // to report an empty matched-beacon array.
        assertFalse(any.has("beacons"));
        assertEquals(0, beacons.get(0).length());
        JSONObject plain = hits.get(1).getJSONArray("triggers").getJSONObject(0).getJSONArray("beacons").getJSONObject(0);
        assertEquals(3, plain.getInt("beacon_id"));
        // Without a location_check, the hit's beacon entry carries no location.
        assertFalse(plain.has("location"));
        assertEquals(3, beacons.get(1).getJSONObject(0).getInt("beacon_id"));
    }

    @Test
    public void firedOrEventListsTheBeaconsOfTheTriggersThatHitThisSighting() throws Exception {
        // FAR (11, beacon 6) holds for a far sighting of minor 3, NEAR_IN (10, beacon 5) for a
        // near/in one of minor 2; the fire_event log lists what the event reports when fired.
        List<String> listed = new ArrayList<>();
        EventManager manager = new EventManager((beaconEvent, event) -> {
            StringBuilder ids = new StringBuilder();
            JSONArray beacons = event.getMatchedBeaconJson(beaconEvent);
            // Beacon ids are joined without separators, so "66" means beacon 6 was listed twice.
            for (int i = 0; i < beacons.length(); i++) ids.append(beacons.optJSONObject(i).optInt("beacon_id"));
            listed.add(ids.toString());
        });
        assertTrue(manager.parseJsonEvents("[" + event(5, 1, "{\"$or\":[10,11]}", NEAR_IN, FAR) + "]"));
        // The first sighting is minor 3 far, which holds only FAR and lists beacon 6 twice as
        // "66". The second is minor 2 near/in, which holds only NEAR_IN and lists "55". Each
        // sighting fires the $or event on its own.
        manager.scanEventDefinition(new ArrayList<>(Arrays.asList(sighting(3, 1, 1), sighting(2, 2, 1))));
        // The first hit trigger is listed first and again in trigger order.
        assertEquals(Arrays.asList("66", "55"), listed);
    }

    @Test
    public void firedEventsGoOutInPriorityOrderAsHitJson() throws Exception {
        List<Event> fired = new ArrayList<>();
        // Priorities are 3, 1 and 3. The expected order puts the lower number first, and keeps the
        // two events with priority 3 in definition order: 2, 1, 3.
        EventManager manager = parsed(fired, event(1, 3, null, NEAR_IN), event(2, 1, null, NEAR_IN), event(3, 3, null, NEAR_IN));
        manager.scanEventDefinition(new ArrayList<>(Arrays.asList(sighting(2, 2, 1))));
        assertEquals(3, fired.size());
        assertEquals(Integer.valueOf(2), fired.get(0).cEvent_id);
        assertEquals(Integer.valueOf(1), fired.get(1).cEvent_id);
        assertEquals(Integer.valueOf(3), fired.get(2).cEvent_id);

        JSONObject hit = fired.get(0).makeHitEvent();
        assertEquals(2, hit.getInt("event_id"));
        JSONObject trigger = hit.getJSONArray("triggers").getJSONObject(0);
        assertEquals(10, trigger.getInt("trigger_id"));
        assertEquals("near", trigger.getString("signal_condition"));
        assertEquals("in", trigger.getString("region_condition"));
        // The definition wrote the UUID in lower case, yet the hit JSON is expected to carry it in
        // upper case.
        assertEquals(UUID, trigger.getJSONArray("beacons").getJSONObject(0).getString("uuid"));
        assertEquals("https://example.com/2", hit.getJSONObject("action_data").getString("url"));
    }

    @Test
    public void locationCheckedTriggerNeedsAFixNearItsPoint() {
        String located = "{\"beacon_id\":9,\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2,"
                + "\"location_check\":{\"type\":1,\"distance\":100},\"location\":{\"latitude\":\"35.0\",\"longitude\":\"139.0\"}}";
        EventManager manager = parsed(new ArrayList<>(), event(1, 1, null, trigger(30, "\"region\":true", "\"region_condition\":\"in\",", located)));
        // Events read the fix from the GpsManager singleton, so feeding it fixes steers the check.
        GpsManager gps = GpsManager.initGpsManager(RuntimeEnvironment.getApplication());

        // 0.0005 degrees of latitude is about 56 m north of the point, inside 100 m.
        gps.onLocationchanged(fix(35.0005, 139.0));
        assertEquals(1, manager.getMatchEventList(sighting(2, 0, 1)).size());
        // 0.01 degrees is about 1.1 km away, so the same sighting no longer matches.
        gps.onLocationchanged(fix(35.01, 139.0));
        assertEquals(0, manager.getMatchEventList(sighting(2, 0, 1)).size());
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
