/*
 * Tracks device tilt from the orientation sensor and snaps each reading to the nearest right
 * angle: 0, 90, 180 or 270. onOrientationChanged stores the latest snapped value.
 * getRememberedNormalOrientation copies that value into the remembered field and returns it.
 */
package com.sellara.master.photoframe;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 *
 * Just Logic class to calculate orientation of Android device and return
 * back proper to take a picture...There is no UI in it
 *
 */



public class CameraOrientationListener  extends OrientationEventListener {

    private int mCurrentNormalizedOrientation;
    private int mRememberedNormalOrientation;

    public CameraOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Flat-lying readings arrive as ORIENTATION_UNKNOWN and are skipped, so the last known
        // value stays.
        if (orientation != ORIENTATION_UNKNOWN) {
            mCurrentNormalizedOrientation = normalize(orientation);
        }
    }

    private int normalize(int degrees) {
        // Each band centres on a right angle: 100 falls in (45,135] and gives 90, while 350 and 30
        // both give 0.
        if (degrees > 315 || degrees <= 45) {
            return 0;
        }

        if (degrees > 45 && degrees <= 135) {
            return 90;
        }

        if (degrees > 135 && degrees <= 225) {
            return 180;
        }

        if (degrees > 225 && degrees <= 315) {
            return 270;
        }

        throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
    }

    public void rememberOrientation() {
        mRememberedNormalOrientation = mCurrentNormalizedOrientation;
    }

    public int getRememberedNormalOrientation() {
        // Copies the value first, so callers get the current orientation, not one saved earlier.
        rememberOrientation();
        return mRememberedNormalOrientation;
    }
}
