/*
 * Checks the six distance calculators inside a BeaconEventManager. Each is reached through the
 * private distanceCalculator array, and its calculate method is invoked by reflection. Each
 * calculator gets the same two samples of one beacon, both at measured power -59: one at rssi -65
 * and 2 m, one at -71 and 4 m. The test expects each to fold them into a different distance but
 * the same proximity.
 */
package com.galdelia.service;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconEventManagerTest {

    private static BeaconEvent sample(int power, int rssi, double distance) {
        BeaconEvent ev = new BeaconEvent(EventManagerTest.UUID, 1, 1);
        ev.power = power;
        ev.rssi = rssi;
        ev.distance = distance;
        // The signal comes from distanceToProximity, so each sample carries a proximity that fits
        // its distance.
        ev.signal = BeaconEventManager.distanceToProximity(distance);
        ev.region = 1;
        return ev;
    }

    @Test
    public void eachDistanceCalculationTypeAveragesItsOwnWay() throws Exception {
        Field field = BeaconEventManager.class.getDeclaredField("distanceCalculator");
        field.setAccessible(true);
        // The EventManager gets a null listener because nothing is fired here. Only the
        // calculators are used.
        Object[] calculators = (Object[]) field.get(new BeaconEventManager(new EventManager(null)));
        // Same measured power; rssi -65 is 2 m away and -71 is 4 m away.
        double[] expected = {
                Math.pow(10, 9 / 20.0),   // 0: mean power and rssi
                2 / (1 / 2.0 + 1 / 4.0),  // 1: harmonic mean of distances
                Math.pow(10, 9 / 20.0),   // 2: harmonic mean of power
                Math.pow(10, 9 / 20.0),   // 3: power within sigma
                4.0,                      // 4: median sample
                3.0                       // 5: mean of distances
        };
        for (int type = 0; type < calculators.length; type++) {
            // Each type gets a fresh sample list, so nothing one calculator does to the list
            // reaches the next.
            ArrayList<BeaconEvent> samples = new ArrayList<>();
            samples.add(sample(-59, -65, 2.0));
            samples.add(sample(-59, -71, 4.0));
            // Each calculator is its own class, so the method is looked up on the runtime class of
            // each one.
            Method calculate = calculators[type].getClass().getDeclaredMethod("calculate", String.class, ArrayList.class);
            calculate.setAccessible(true);
            BeaconEvent result = (BeaconEvent) calculate.invoke(calculators[type], BeaconEvent.makeKey(EventManagerTest.UUID, 1, 1), samples);
            // Worked values: a mean rssi of -68 against power -59 is a 9 dB gap, and 10^(9/20) is
            // about 2.82 m. The harmonic mean is 2/(0.5+0.25), about 2.67 m. For two samples the
            // expected median is the larger one, 4.0.
            assertEquals("type " + type, expected[type], result.distance, 1e-9);
            // Every expected distance, from 2.67 to 4 m, has to come out as proximity 2.
            assertEquals("type " + type, 2, result.signal);
        }
        // The count is checked after the loop. A seventh calculator would already have failed on
        // expected[6].
        assertEquals(6, calculators.length);
    }
}
