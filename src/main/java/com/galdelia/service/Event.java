/*
 * Parses one event definition from JSON into triggers and a boolean tree of trigger conditions,
 * tests them against a single beacon event, and writes JSON describing what hit. The Event
 * constructor builds the Trigger array first and then the TriggerCondition tree, whose leaves look
 * trigger ids up in that array. evaluate(BeaconEvent) stores the beacon event and the current time
 * in fields that the inner Trigger objects read, clears earlier hit state, and then walks the tree
 * or, without a tree, tests only the first trigger. makeHitEvent and getMatchedBeaconJson read the
 * hit flags, hitBeacon and firstHitTrigger left by that evaluation, so they must be called after
 * it.
 */
package com.galdelia.service;

import android.location.Location;
import android.text.format.DateFormat;

import com.galdelia.JBCPManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event for Galdelia
 * Handles issued events.
 */
public class Event {

    /**
     * Keeps -1 only when the constructor gets null JSON; otherwise optInt yields 0 for a missing
     * event_id.
     */
    public Integer cEvent_id = -1;
    /**
     * Stays null only for null JSON; otherwise it holds one entry per element of the triggers
     * array, in order, and condition leaves point into it by position.
     */
    public Trigger[] cTriggers = null;
    /**
     * Null when the event JSON has no trigger_condition object, in which case evaluate tests only
     * cTriggers[0].
     */
    public TriggerCondition cTriggerCondition = null;
    /**
     * The default 1 survives only for null JSON; a missing priority parses as 0 through optInt.
     */
    public int cPriority = 1;
    /**
     * The raw event JSON is kept as given and returned by getJson, and action_data is passed
     * unchanged into the makeHitEvent output.
     */
    public JSONObject cJsonEvent = null;
    public JSONObject cJsonActionData = null;
    /**
     * These three are set by evaluate(BeaconEvent) and read by Trigger.evaluate and checkLocation;
     * currentTime is the same instant as currentDate, in whole seconds.
     */
    private BeaconEvent currentBeaconEvent;
    private Date currentDate;
    private long currentTime;
    /**
     * Set only by a Trigger.evaluate call that returns true, and only if still null, so it records
     * the first trigger to hit; TriggerCondition.evaluate sets it back to null when a node ends
     * without a hit.
     */
    public Trigger firstHitTrigger;

    /**
     * Six decimal places; callers divide the event time by 1000.0 before formatting, so a value of
     * 1500 is written as "1.500000".
     */
    private static final DecimalFormat timeStampFormat = new DecimalFormat("0.000000");

    /**
     * One trigger: which checks are switched on (signal, region, time of day, absolute time), the
     * beacons it accepts, and the results of its latest evaluation.
     */
    public class Trigger {

        public int cTrigger_id;
        public Beacon[] cBeacon;
        public TriggerType cTriggerType;
        public int cSignalCondition;
        public int cRegionCondition;
        public TimeRange cTimeRange;
        public DateTimeRange cDatetimeRange;

        /**
         * Results of the latest evaluate call; hitBeacon is the beacon that matched and passed its
         * location check, or null when none did or no beacon is listed.
         */
        public Beacon hitBeacon;
        public boolean isEventHit;

        /**
         * Null JSON leaves every field at its Java default, including a null cBeacon and a null
         * cTriggerType.
         */
        public Trigger(JSONObject json_trigger) {
            if (json_trigger != null) {
                cTrigger_id = json_trigger.optInt("trigger_id");
                JSONObject json_type = json_trigger.optJSONObject("type");
                // A missing type object still yields a TriggerType, with every check switched off.
                cTriggerType = new TriggerType(json_type);

                JSONArray json_beacons = json_trigger.optJSONArray("beacons");
                // We should ignore invalid beacons (null beacons).
                ArrayList<Beacon> beaconArray = new ArrayList<>();
                // Elements that are not JSON objects are skipped, so cBeacon can be shorter than
                // the JSON array; an empty cBeacon makes evaluate accept any beacon.
                for (int i = 0; i < json_beacons.length(); i++) {
                    JSONObject json_beacon = json_beacons.optJSONObject(i);
                    if (json_beacon != null) {
                        Beacon newBeacon = new Beacon(json_beacon);
                        beaconArray.add(newBeacon);
                    }
                }
                cBeacon = new Beacon[beaconArray.size()];
                for (int i = 0; i < beaconArray.size(); i++) {
                    cBeacon[i] = beaconArray.get(i);
                }

                String TypeString;
                if (cTriggerType.cSignal) {
                    TypeString = json_trigger.optString("signal_condition");
                    // Signal strength is ranked from 3 for immediate down to 1 for far; "area" and
                    // any other or missing string become 0, and evaluate compares this number
                    // directly with currentBeaconEvent.signal.
                    cSignalCondition = TypeString.equalsIgnoreCase("immediate") ? 3 :
                            TypeString.equalsIgnoreCase("near") ? 2 :
                                    TypeString.equalsIgnoreCase("far") ? 1 :
                                            TypeString.equalsIgnoreCase("area") ? 0 : 0;
                }

                if (cTriggerType.cRegion) {
                    TypeString = json_trigger.optString("region_condition");
                    // Anything other than in or out is -1.
                    cRegionCondition = TypeString.equalsIgnoreCase("in") ? JBCPManager.ENTER_REGION :
                            TypeString.equalsIgnoreCase("out") ? JBCPManager.EXIT_REGION : -1;
                }

                if (cTriggerType.cTime) {
                    JSONObject json_time = json_trigger.optJSONObject("time");
                    // A null time object still builds a TimeRange, which then keeps its full-day
                    // defaults.
                    cTimeRange = new TimeRange(json_time);
                }

                if (cTriggerType.cDatetime) {
                    JSONObject json_datetime = json_trigger.optJSONObject("datetime");
                    // A null datetime object gives start and end of 0, so only the instant 0 falls
                    // in range.
                    cDatetimeRange = new DateTimeRange(json_datetime);
                }
            }
        }

        /**
         * Returns true only when every enabled check passes and, if beacons are listed, the
         * current beacon matches one by UUID, major and minor and passes that beacon's location
         * check. The hit flags on the trigger and on all its beacons are cleared first, so
         * afterwards they describe only this call.
         */
        public boolean evaluate() {
            boolean result = true;
            isEventHit = false;
            hitBeacon = null;
            for (Beacon beacon : cBeacon) {
                beacon.isEventHit = false;
            }

            // && binds tighter than ||, so each check counts only when its switch is on and a
            // disabled check never fails the trigger; time of day uses currentDate, absolute time
            // uses currentTime in seconds.
            if (cTriggerType.cSignal && (cSignalCondition != currentBeaconEvent.signal) ||
                    cTriggerType.cRegion && (cRegionCondition != currentBeaconEvent.region) ||
                    cTriggerType.cTime && (!cTimeRange.isInRange(currentDate)) ||
                    cTriggerType.cDatetime && (!cDatetimeRange.isInRange(currentTime))
                    ) result = false;
            else if (cBeacon.length != 0) {
                boolean isFound = false;
                // Matching stops at the first beacon with the same identity, so a later entry with
                // the same UUID, major and minor is never tried even when the first fails its
                // location check. cUuid was upper-cased at parse time and equals is
                // case-sensitive, so only an upper-case event uuid can match.
                for (Beacon beacon : cBeacon) {
                    if (currentBeaconEvent.uuid.equals(beacon.cUuid) &&
                            (currentBeaconEvent.major == beacon.cMajor) &&
                            (currentBeaconEvent.minor == beacon.cMinor)) {
                        isFound = true;

                        // A failed location check ends the search with the trigger not hit,
                        // leaving isEventHit false and hitBeacon null.
                        boolean locCheck = checkLocation(beacon);
                        if (!locCheck) {
                            result = false;
                            break;
                        }

                        isEventHit = true;
                        beacon.isEventHit = true;
                        if (hitBeacon == null) hitBeacon = beacon;
                        // Only the first trigger to hit during one evaluation is recorded; later
                        // hits leave firstHitTrigger unchanged.
                        if (firstHitTrigger == null) firstHitTrigger = this;
                        break;
                    }
                }
                if (!isFound) result = false;
            } else {
                // A trigger that names no beacon hits on its other conditions alone.
                isEventHit = true;
                if (firstHitTrigger == null) firstHitTrigger = this;
            }
            return result;
        }

        /**
         * Type 0 passes without any location. Other types need the last GPS fix: type 1 tests only
         * the distance from the beacon's configured point, type 2 also rejects a fix older than
         * cTermOfValidity seconds, and any other type fails. For example, with currentTime 1000, a
         * fix at 940 and a validity of 30, the age of 60 exceeds 30 and type 2 fails.
         */
        private boolean checkLocation(Beacon beacon) {
            boolean result = true;
            if (beacon.cLocationCheckType != 0) {
                Location lastLoc = GpsManager.getlastGpsLocation();
                if (lastLoc != null) {
                    // Location time is in milliseconds; dividing by 1000 puts it in seconds like
                    // currentTime, so the age subtraction below compares like units.
                    long lastTime = lastLoc.getTime() / 1000L;
                    switch (beacon.cLocationCheckType) {
                        case 1:
                            // fixedLoc
                            if (beacon.isInRange(lastLoc)) {
                                result = true;
                            } else result = false;
                            break;
                        case 2:
                            // nowLoc
                            boolean ok = true;
                            if ((currentTime - lastTime) > beacon.cTermOfValidity) ok = false;
                            if (!beacon.isInRange(lastLoc)) ok = false;
                            if (ok) {
                                result = true;
                            } else result = false;
                            break;
                        default:
                            // unknown check type
                            result = false;
                            break;
                    }
                } else result = false;
            }
            return result;
        }

        /**
         * Returns null when the trigger did not hit in the last evaluation; otherwise it echoes
         * the trigger definition with at most one beacon, the first one flagged as hit.
         */
        public JSONObject makeHitJson() {
            JSONObject result = null;
            if (isEventHit) {
                result = new JSONObject();
                try {
                    result.put("trigger_id", cTrigger_id);
                    result.put("type", cTriggerType.makeJson());
                    JSONArray beacons = new JSONArray();
                    for (Beacon beacon : cBeacon) {
                        if (beacon.isEventHit) {
                            JSONObject json_beacon = beacon.makeJson();
                            beacons.put(json_beacon);
                            break;
                        }
                    }
                    // Putting null removes the key in org.json, so with no hit beacon the
                    // "beacons" key is absent rather than an empty array.
                    result.put("beacons", (beacons.length() > 0 ? beacons : null));

                    // Reverses the parse mapping from string to number; a trigger without the
                    // signal check keeps this null, so the key is dropped by the put below.
                    String cSignalCondition_str = null;
                    if (cTriggerType.cSignal) {
                        switch (cSignalCondition) {
                            case 1:
                                cSignalCondition_str = "far";
                                break;
                            case 2:
                                cSignalCondition_str = "near";
                                break;
                            case 3:
                                cSignalCondition_str = "immediate";
                                break;
                            default:
                                cSignalCondition_str = "area";
                                break;
                        }
                    }
                    result.put("signal_condition", cSignalCondition_str);
                    // Any value other than ENTER_REGION, including -1 or a trigger without a region
                    // check, is written as "out".
                    result.put("region_condition", (cRegionCondition == JBCPManager.ENTER_REGION ? "in" : "out"));
                    // A range object exists only when its check was switched on at parse time, so
                    // triggers without that check drop these keys.
                    result.put("time", (cTimeRange == null ? null : cTimeRange.makeJson()));
                    result.put("datetime", (cDatetimeRange == null ? null : cDatetimeRange.makeJson()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }
    }

    /**
     * One beacon a trigger accepts, identified by upper-cased UUID, major and minor, with an
     * optional location check against a fixed point.
     */
    public class Beacon {
        public String cUuid = null;
        public int cMajor = 0;
        public int cMinor = 0;
        public int cLocationCheckType = 0;
        public int cDistance = 0;
        public int cTermOfValidity = 0;
        public LocationRange cLocation = null;
        public boolean isEventHit;
        public int cBeaconId;

        /**
         * The centre point is read from the sibling "location" object, and only when
         * "location_check" is present; otherwise cLocation stays null and the check type stays 0.
         */
        public Beacon(JSONObject json_beacon) {
            if (json_beacon != null) {
                cBeaconId = json_beacon.optInt("beacon_id");
                cMajor = json_beacon.optInt("major");
                cMinor = json_beacon.optInt("minor");
                // optString gives an empty string for a missing uuid, so cUuid is not null once
                // parsing ran.
                cUuid = json_beacon.optString("uuid").toUpperCase();

                JSONObject json_loc = json_beacon.optJSONObject("location_check");
                if (json_loc != null) {
                    cLocationCheckType = json_loc.optInt("type");
                    cDistance = json_loc.optInt("distance");
                    cTermOfValidity = json_loc.optInt("term_of_validity");

                    JSONObject json_location = json_beacon.optJSONObject("location");
                    // LocationRange accepts a null object and then leaves both coordinate strings
                    // null.
                    cLocation = new LocationRange(json_location);
                    // null の場合は noCheck(0) 扱いとする。
                    if (cLocation.cStrLatitude == null || cLocation.cStrLongitude == null)
                        cLocationCheckType = 0;
                }
            }
        }

        /**
         * Reached only through checkLocation with a nonzero type, which the constructor keeps only
         * when cLocation exists with both coordinates.
         */
        public boolean isInRange(Location loc) {
            return cLocation.isInRange(loc, this.cDistance);
        }

        /**
         * location_check is always written, with zeros when the input had none, so the output need
         * not match the input JSON.
         */
        public JSONObject makeJson() {
            JSONObject result;
            try {
                result = new JSONObject();
                result.put("beacon_id", cBeaconId);
                result.put("major", cMajor);
                result.put("minor", cMinor);
                result.put("uuid", cUuid);

                JSONObject json_locCheck = new JSONObject();
                json_locCheck.put("type", cLocationCheckType);
                json_locCheck.put("distance", cDistance);
                json_locCheck.put("term_of_validity", cTermOfValidity);

                result.put("location_check", json_locCheck);
                // Without "location_check" there is no centre point, so "location" is omitted.
                result.put("location", (cLocation == null ? null : cLocation.makeJson()));
            } catch (JSONException e) {
                result = null;
            }

            return result;
        }
    }

    /**
     * Four independent switches; any combination may be on, and with all off a trigger tests only
     * beacon identity and location.
     */
    public class TriggerType {
        /**
         * cSignal is a boxed Boolean, auto-unboxed wherever it is tested; optBoolean never gives
         * null, so the unboxing has a value.
         */
        public Boolean cSignal = false;
        public boolean cRegion = false;
        public boolean cTime = false;
        public boolean cDatetime = false;

        public TriggerType(JSONObject json_type) {
            if (json_type != null) {
                cSignal = json_type.optBoolean("signal");
                cRegion = json_type.optBoolean("region");
                cTime = json_type.optBoolean("time");
                cDatetime = json_type.optBoolean("datetime");
            }
        }

        /**
         * Writes JSON booleans, while Event.triggerType writes the same flags as the strings
         * "true" and "false".
         */
        public JSONObject makeJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("signal", cSignal);
                result.put("region", cRegion);
                result.put("time", cTime);
                result.put("datetime", cDatetime);
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }
    }

    /**
     * A centre point kept both as the original strings, echoed back in JSON, and as doubles used
     * for distance tests; a coordinate that was absent keeps -99999.0.
     */
    public class LocationRange {
        public String cStrLatitude = null;
        public String cStrLongitude = null;
        public Double cLatitude = -99999.0;
        public Double cLongitude = -99999.0;

        public LocationRange(JSONObject json_loc) {
            if (json_loc != null) {
                cStrLatitude = json_loc.isNull("latitude") ? null : json_loc.optString("latitude");
                cStrLongitude = json_loc.isNull("longitude") ? null : json_loc.optString("longitude");

                // Double.valueOf throws NumberFormatException for text that is not a number, and
                // that exception leaves the constructor.
                if (cStrLatitude != null) cLatitude = Double.valueOf(cStrLatitude);
                if (cStrLongitude != null) cLongitude = Double.valueOf(cStrLongitude);
            }
        }

        /**
         * Treats the ground as flat near the centre: it turns degree offsets into metres, rejects
         * at once when either axis alone exceeds distance, then applies the circular test.
         */
        public boolean isInRange(Location now, double distance) {
            double latNow = now.getLatitude();
            double longNow = now.getLongitude();

            // Both axes use one factor of 40,000 km per 360 degrees, about 111,111 m per degree.
            // For example, 0.001 degrees of latitude is about 111 m. A degree of longitude shrinks
            // with the cosine of the latitude.
            double dx = (longNow - cLongitude) * 40000 * 1000 / 360 * Math.cos(Math.toRadians(cLatitude));
            double dy = (latNow - cLatitude) * 40000 * 1000 / 360;

            if (Math.abs(dx) > distance) return false;
            if (Math.abs(dy) > distance) return false;

            // The axis tests above admit a square, so this circle test is still needed: with
            // distance 100, dx 60 and dy 90 pass both axes, but 3600 + 8100 = 11700 exceeds 10000,
            // so the fix is outside.
            return dx * dx + dy * dy <= distance * distance;
        }

        public JSONObject makeJson() {
            JSONObject result;
            try {
                result = new JSONObject();
                // The original strings are written, so a coordinate that was null drops its key.
                result.put("latitude", cStrLatitude);
                result.put("longitude", cStrLongitude);
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }
    }

    /**
     * An absolute window in seconds, compared with Event.currentTime, with both bounds inclusive.
     */
    class DateTimeRange {
        public long cStartDateTime = 0;
        public long cEndDateTime = 0;

        public DateTimeRange(JSONObject json_time) {
            if (json_time != null) {
                // Bounds are read as text and parsed with Long.valueOf, so a JSON integer passes
                // through optString's conversion to a string; a missing bound becomes 0.
                cStartDateTime = Long.valueOf(json_time.optString("start", "0"));
                cEndDateTime = Long.valueOf(json_time.optString("end", "0"));
            }
        }

        public boolean isInRange(long now) {
            return cStartDateTime <= now && now <= cEndDateTime;
        }

        public JSONObject makeJson() {
            JSONObject result;
            try {
                result = new JSONObject();
                result.put("start", cStartDateTime);
                result.put("end", cEndDateTime);
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }
    }

    /**
     * A daily window compared as zero-padded "HH:MM" strings, where string order matches clock
     * order.
     */
    class TimeRange {
        public String cStartHHMM = "00:00";
        public String cEndHHMM = "24:00";

        public TimeRange(JSONObject json_time) {
            if (json_time != null) {
                // A missing bound is null and keeps its default.
                String strStart = json_time.optString("start", null);
                String strEnd = json_time.optString("end", null);

                if (strStart != null) {
                    // Spaces are removed and hours and minutes padded to two digits, so " 9:5"
                    // becomes "09:05" and lines up with the string comparison in isInRange; text
                    // without a colon is read as whole hours.
                    String ar[] = strStart.replaceAll(" ", "").split(":");
                    int hh = (ar.length > 0) ? Integer.parseInt(ar[0]) : 0;
                    int mm = (ar.length > 1) ? Integer.parseInt(ar[1]) : 0;
                    cStartHHMM = String.format("%1$02d:%2$02d", hh, mm);
                }
                if (strEnd != null) {
                    String ar[] = strEnd.replaceAll(" ", "").split(":");
                    int hh = (ar.length > 0) ? Integer.parseInt(ar[0]) : 0;
                    int mm = (ar.length > 1) ? Integer.parseInt(ar[1]) : 0;
                    cEndHHMM = String.format("%1$02d:%2$02d", hh, mm);
                }
            }
        }

        public boolean isInRange(Date now) {
            String strTime = DateFormat.format("kk:mm", now).toString();

            // Both bounds are inclusive, so a window from "09:00" to "17:00" matches 17:00 but not
            // 17:01.
            return (strTime.compareTo(cStartHHMM) >= 0 && strTime.compareTo(cEndHHMM) <= 0);
        }

        public JSONObject makeJson() {
            JSONObject result;
            try {
                result = new JSONObject();
                result.put("start", cStartHHMM);
                result.put("end", cEndHHMM);
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }
    }

    /**
     * A node of the boolean tree over triggers: a leaf names one trigger by its trigger_id, $and
     * and $or nodes take exactly the first two array entries as children, and $seq takes any
     * number of children that must all hit.
     */
    class TriggerCondition {
        public int cOperetor = -1; // 0: trigger, 1: and, 2: or, 3: seq
        public TriggerCondition[] cSeq = null;
        public TriggerCondition cLeft = null;
        public TriggerCondition cRight = null;
        /**
         * Position in cTriggers, not the trigger_id; -1 when no trigger carries the leaf's id.
         */
        public int cTriggerIndex;

        public boolean isEventHit;

        public TriggerCondition(Object json_node) {
            // A leaf is a bare trigger_id number, so only objects carry an operator. An object
            // without one is no node (operator -1) and never hits.
            JSONObject json_cond = (json_node instanceof JSONObject) ? (JSONObject) json_node : new JSONObject();
            // opt returns null past the end of an array, so an $and or $or with a single entry
            // gets a right child that stays at operator -1 and never hits.
            if (json_node != null) {
                if (json_cond.has("$and")) {
                    cOperetor = 1;
                    // Entries after the second are ignored.
                    JSONArray json_ar = json_cond.optJSONArray("$and");
                    Object json_cond_left = json_ar.opt(0);
                    cLeft = new TriggerCondition(json_cond_left);
                    Object json_cond_right = json_ar.opt(1);
                    cRight = new TriggerCondition(json_cond_right);
                } else if (json_cond.has("$or")) {
                    cOperetor = 2;
                    JSONArray json_ar = json_cond.optJSONArray("$or");
                    Object json_cond_left = json_ar.opt(0);
                    cLeft = new TriggerCondition(json_cond_left);
                    Object json_cond_right = json_ar.opt(1);
                    cRight = new TriggerCondition(json_cond_right);
                } else if (json_cond.has("$seq")) {
                    cOperetor = 3;
                    JSONArray json_ar = json_cond.optJSONArray("$seq");
                    if (json_ar != null) {
                        // An empty $seq array gives a node that always hits, since its loop in
                        // evaluate has no child to fail.
                        cSeq = new TriggerCondition[json_ar.length()];
                        for (int i = 0; i < json_ar.length(); i++) {
                            Object json_cond_one = json_ar.opt(i);

                            cSeq[i] = new TriggerCondition(json_cond_one);
                        }
                    }
                } else if (!(json_node instanceof JSONObject)) {
                    // trigger_number
                    cOperetor = 0;
                    cTriggerIndex = -1;
                    // With duplicate trigger ids the first match wins; with no match the index
                    // stays -1, which evaluate treats as never hitting.
                    for (int i = 0; i < cTriggers.length; i++) {
                        int trigger_id = Integer.parseInt(json_node.toString());
                        if (cTriggers[i].cTrigger_id == trigger_id) {
                            cTriggerIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * $and and $or use Java's short-circuit operators, so a right child is not evaluated when
         * the left already decides, and $seq stops at the first failing child; a skipped trigger
         * keeps the null hitBeacon set by Event.evaluate.
         */
        public boolean evaluate() {
            isEventHit = false;
            switch (cOperetor) {
                case 0: // 0: trigger
                    // This early return leaves isEventHit false and skips the flag propagation
                    // below.
                    if (cTriggerIndex < 0 || cTriggerIndex > cTriggers.length - 1) return false;

                    isEventHit = cTriggers[cTriggerIndex].evaluate();
                    break;
                case 1: // 1: and
                    if (cLeft.evaluate() && cRight.evaluate()) isEventHit = true;
                    break;
                case 2: // 2: or
                    if (cLeft.evaluate() || cRight.evaluate()) isEventHit = true;
                    break;
                case 3: // 3: seq
                    for (TriggerCondition seq_cond : cSeq) {
                        if (!seq_cond.evaluate()) return false;
                    }
                    isEventHit = true;
                    break;
                default:
                    isEventHit = false;
                    break;
            }
            // A false node clears firstHitTrigger, so a trigger that hit under a branch that
            // failed overall is not reported: in $and(1, 2), if trigger 1 hits and trigger 2
            // fails, firstHitTrigger goes back to null.
            if (!isEventHit)
                firstHitTrigger = null;
            // Pushes this node's result down, so afterwards the flags of the triggers below follow
            // the overall outcome; for $or(1, 2) where only trigger 2 hits, both triggers end
            // flagged and Trigger.makeHitJson reports both.
            setHitFlag(isEventHit);
            return isEventHit;
        }

        private void setHitFlag (boolean val) {
            isEventHit = val;
            switch (cOperetor) {
                case 0: // 0: trigger
                    // A leaf naming no trigger has index -1 and no trigger to flag.
                    if (cTriggerIndex >= 0) cTriggers[cTriggerIndex].isEventHit = val;
                    break;
                case 1: // 1: and
                    cLeft.setHitFlag(val);
                    cRight.setHitFlag(val);
                    break;
                case 2: // 2: or
                    cLeft.setHitFlag(val);
                    cRight.setHitFlag(val);
                    break;
                case 3: // 3: seq
                    for (TriggerCondition seq_cond : cSeq) {
                        // For $seq only the direct children's own flags are set, without recursing
                        // further, so a trigger under a nested node keeps the flag written during
                        // its own evaluation.
                        seq_cond.isEventHit = val;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Rebuilds the tree in the input's shape, but a leaf is written as its position in
         * cTriggers, not its trigger_id, so a leaf for trigger_id 7 stored at index 0 appears as
         * 0. A node with operator 0 or -1 at this level yields null.
         */
        public JSONObject makeHitJson() {
            JSONObject result = null;
            try {
                result = new JSONObject();
                JSONArray ar = new JSONArray();
                switch (cOperetor) {
                    case 1: // 1: and
                        ar.put(cLeft.cOperetor == 0 ? cLeft.cTriggerIndex : cLeft.makeHitJson());
                        ar.put(cRight.cOperetor == 0 ? cRight.cTriggerIndex : cRight.makeHitJson());
                        result.put("$and", ar);
                        break;
                    case 2: // 2: or
                        ar.put(cLeft.cOperetor == 0 ? cLeft.cTriggerIndex : cLeft.makeHitJson());
                        ar.put(cRight.cOperetor == 0 ? cRight.cTriggerIndex : cRight.makeHitJson());
                        result.put("$or", ar);
                        break;
                    case 3: // 3: seq
                        for (TriggerCondition seq_cond : cSeq) {
                            ar.put(seq_cond.cOperetor == 0 ? seq_cond.cTriggerIndex : seq_cond.makeHitJson());
                        }
                        result.put("$seq", ar);
                        break;
                    default:
                        result = null;
                        break;
                }
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }
    }

    public JSONObject getJson() {
        return cJsonEvent;
    }

    /**
     * Used by copy, which then overwrites every field.
     */
    private Event() {
    }

    /**
     * Null JSON leaves cTriggers and cTriggerCondition null, so evaluate then reports no hit.
     */
    public Event(JSONObject json_evt) {
        this();

        if (json_evt != null) {
            cEvent_id = json_evt.optInt("event_id");

            JSONArray json_ar_trs = json_evt.optJSONArray("triggers");
            cTriggers = new Trigger[json_ar_trs.length()];
            for (int i = 0; i < json_ar_trs.length(); i++) {
                cTriggers[i] = new Trigger(json_ar_trs.optJSONObject(i));
            }

            JSONObject json_tc = json_evt.optJSONObject("trigger_condition");
            // A trigger_condition that is not an object, such as a bare number, is ignored and the
            // event falls back to testing its first trigger.
            cTriggerCondition = (json_tc == null) ? null : new TriggerCondition(json_tc);

            cPriority = json_evt.optInt("priority");

            cJsonEvent = json_evt;
            cJsonActionData = json_evt.optJSONObject("action_data");
        }
    }

    /**
     * Every field is assigned by reference, so the copy and the original share the same Trigger
     * objects, condition tree and JSON objects, and hit flags written through one are seen through
     * the other.
     */
    public Event copy() {
        Event obj = new Event();
        obj.cEvent_id = this.cEvent_id;
        obj.cTriggers = this.cTriggers;
        obj.cTriggerCondition = this.cTriggerCondition;
        obj.cPriority = this.cPriority;
        obj.cJsonEvent = this.cJsonEvent;
        obj.cJsonActionData = this.cJsonActionData;
        obj.currentBeaconEvent = this.currentBeaconEvent;
        obj.currentDate = this.currentDate;
        obj.currentTime = this.currentTime;
        obj.firstHitTrigger = this.firstHitTrigger;
        return obj;
    }

    /**
     * Without a condition tree only cTriggers[0] is tested and any further triggers are ignored;
     * with a tree, the result is the root node's outcome.
     */
    public boolean evaluate(BeaconEvent beaconEvent) {
        boolean isEventHit = false;
        this.currentBeaconEvent = beaconEvent;
        this.currentDate =  new Date();
        // Seconds since the epoch, the unit of the DateTimeRange bounds and of the GPS age test in
        // checkLocation.
        this.currentTime = this.currentDate.getTime() / 1000L;
        this.firstHitTrigger = null;
        // Every hitBeacon is cleared up front because short-circuiting in the tree can skip
        // triggers, which would otherwise keep a beacon from an earlier evaluation for
        // getMatchedBeaconJson to list.
        if (cTriggers != null) for (Trigger trigger : cTriggers) trigger.hitBeacon = null;

        if (cTriggerCondition != null)
            isEventHit = cTriggerCondition.evaluate();
        else {
            if (cTriggers != null && cTriggers[0] != null)
                if (cTriggers[0].evaluate()) isEventHit = true;
        }

        return isEventHit;
    }

    /**
     * Without a condition tree only firstHitTrigger is reported, so this must follow an evaluate
     * that returned true; with a tree, every trigger whose hit flag is set is listed in array
     * order.
     */
    public JSONObject makeHitEvent() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("event_id", cEvent_id);

            JSONArray triggers = new JSONArray();
            if (cTriggerCondition == null) {
                triggers.put(firstHitTrigger.makeHitJson());
            } else {
                result.put("trigger_condition", cTriggerCondition.makeHitJson());
                for (Trigger trigger : cTriggers) {
                    JSONObject json_trigger = trigger.makeHitJson();
                    if (json_trigger != null) triggers.put(json_trigger);
                }
            }
            result.put("triggers", triggers);

            result.put("priority", cPriority);
            // action_data is passed through unchanged, and when it was absent the null put drops
            // the key.
            result.put("action_data", cJsonActionData);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Lists the first hitting trigger's beacon first and then, with a condition tree, every
     * trigger that kept a hitBeacon, in array order; it reads firstHitTrigger, so it needs a prior
     * evaluate that hit.
     */
    public JSONArray getMatchedBeaconJson(BeaconEvent beaconEvent) {
        Beacon currentBeacon;
        Trigger currentTrigger;
        
        currentTrigger = firstHitTrigger;
        currentBeacon = firstHitTrigger.hitBeacon;
        JSONArray resultArray = new JSONArray();

        // A trigger that names no beacon hits without one, and has nothing to list.
        if (currentBeacon != null)
            resultArray.put(getMatchedBeaconJsonOne(beaconEvent, currentTrigger, currentBeacon));
        if (cTriggerCondition != null) {
            for (int i = 0; i < cTriggers.length; i++) {
                currentTrigger = cTriggers[i];
                currentBeacon = currentTrigger.hitBeacon;
                // A trigger that did not hit, or was not evaluated, has no beacon to list.
                if (currentBeacon != null)
                    resultArray.put(getMatchedBeaconJsonOne(beaconEvent, currentTrigger, currentBeacon));
            }
        }
        return resultArray;
    }

    /**
     * Describes one match: the trigger and beacon ids, which checks the trigger uses, the beacon
     * event's region, signal and time in seconds, and the GPS position.
     */
    private JSONObject getMatchedBeaconJsonOne(BeaconEvent beaconEvent , Trigger currentTrigger, Beacon currentBeacon){
        JSONObject matchedBeaconJson = new JSONObject();
        try{
            matchedBeaconJson.put("trigger_id", currentTrigger.cTrigger_id);
            matchedBeaconJson.put("beacon_id", currentBeacon.cBeaconId);
            matchedBeaconJson.put("detect_type", triggerType(currentTrigger.cTriggerType));
            matchedBeaconJson.put("region", beaconEvent.strRegion());
            matchedBeaconJson.put("signal", beaconEvent.strSignal());
            matchedBeaconJson.put("beacon_timestamp", timeStampFormat.format(beaconEvent.eventTime / 1000.0));
            matchedBeaconJson.put("gps", gps(currentBeacon, beaconEvent));
        }catch (JSONException e){
            matchedBeaconJson = null;
        }
        return matchedBeaconJson;
    }

    /**
     * Writes each switch as the string "true" or "false" rather than a JSON boolean.
     */
    private JSONObject triggerType(TriggerType triggerType){
        JSONObject triggerTypeJson = new JSONObject();
        try{
            triggerTypeJson.put("signal", triggerType.cSignal ? "true" : "false");
            triggerTypeJson.put("region", triggerType.cRegion ? "true" : "false");
            triggerTypeJson.put("time", triggerType.cTime ? "true" : "false");
            triggerTypeJson.put("datetime", triggerType.cDatetime ? "true" : "false");
        }catch (JSONException e){
            triggerTypeJson = null;
        }
        return triggerTypeJson;
    }

    /**
     * The position comes from the beacon event, not from the beacon's configured centre; only the
     * check type is taken from the beacon.
     */
    private JSONObject gps(Beacon beacon, BeaconEvent beaconEvent){
        JSONObject gpsJson = new JSONObject();
        try{
            gpsJson.put("latitude", beaconEvent.gpsLatitude);
            gpsJson.put("longitude", beaconEvent.gpsLongitude);
            gpsJson.put("location_check", beacon.cLocationCheckType);
        }catch (JSONException e){
            gpsJson = null;
        }
        return gpsJson;
    }
}
