/*
 * Unit tests for small app helpers run under Robolectric. They cover the JavaScript alert handler
 * chain, the app UUID kept in shared preferences, the startup-ad flag, photo frame URLs and
 * models, camera orientation snapping, and a parcelable call handler. The singleton or static
 * helpers (JavascriptManager, AppUUID, StartupAd) keep state between calls. The tests either rely
 * on that state or reset it first.
 */
package com.sellara.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.Gson;
import com.sellara.master.Support.ObjectCallHandler;
import com.sellara.master.modules.JavascriptManager;
import com.sellara.master.modules.StartupAd.StartupAd;
import com.sellara.master.photoframe.CameraOrientationListener;
import com.sellara.master.photoframe.PhotoFrameConst;
import com.sellara.master.photoframe.model.FrameDTO;
import com.sellara.master.photoframe.model.FrameImageDTO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void javascriptAlertGoesToTheFirstHandlerThatClaimsIt() {
        List<String> seen = new ArrayList<>();
        // addHandler returns the manager, so handlers chain in the order they are added.
        JavascriptManager.getInstance()
                .addHandler(event -> { seen.add("a:" + event); return false; })
                .addHandler(event -> { seen.add("b:" + event); return event.equals("photo"); })
                .addHandler(event -> { seen.add("c:" + event); return true; });
        assertTrue(JavascriptManager.getInstance().onJsAlert("photo"));
        // Handler c never runs. Once b returns true, no later handler sees the event, and a
        // handler that returns false passes the event on.
        assertEquals(List.of("a:photo", "b:photo"), seen);
    }

    @Test
    public void appUuidIsKeptAcrossCalls() {
        Context context = RuntimeEnvironment.getApplication();
        // The cached static value is cleared, so get has to take the uuid from preferences or make
        // a new one.
        ReflectionHelpers.setStaticField(AppUUID.class, "uuid", null);
        String uuid = AppUUID.get(context);
        // 36 characters is the hyphenated UUID form: 32 hex digits and 4 hyphens.
        assertEquals(36, uuid.length());
        // The value is kept in a preferences file named UUID_KEY, under a key of the same name.
        assertEquals(uuid, context.getSharedPreferences("UUID_KEY", Context.MODE_PRIVATE).getString("UUID_KEY", null));
        assertEquals(uuid, AppUUID.get(context));
    }

    @Test
    public void startupAdFlagIsProcessWide() {
        StartupAd.setShown(true);
        assertTrue(StartupAd.isAlreadyShown());
        // The flag is set back to false, so later tests in the same process see it unset.
        StartupAd.setShown(false);
        assertFalse(StartupAd.isAlreadyShown());
    }

    @Test
    public void photoframeUrlDependsOnVersion() {
        // Version 1 uses the "photoframes" segment, and version 2 uses "new_photoframes".
        assertEquals("abc/photoframes/starting", PhotoFrameConst.PhotoframeUrl("abc", 1));
        assertEquals("abc/new_photoframes/starting", PhotoFrameConst.PhotoframeUrl("abc", 2));
    }

    @Test
    public void orientationSnapsToQuarterTurns() {
        CameraOrientationListener listener = new CameraOrientationListener(RuntimeEnvironment.getApplication());
        // Pairs of {raw degrees, expected snap}. 45 stays at 0 while 46 becomes 90, 225 stays at
        // 180 while 226 becomes 270, and 316 wraps round to 0.
        int[][] cases = {{46, 90}, {225, 180}, {226, 270}, {316, 0}, {45, 0}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            assertEquals(c[1], listener.getRememberedNormalOrientation());
        }
        listener.onOrientationChanged(CameraOrientationListener.ORIENTATION_UNKNOWN);
        // The remembered value was already 0 from the last case, and an unknown reading is
        // expected to leave it there.
        assertEquals(0, listener.getRememberedNormalOrientation());
    }

    @Test
    public void objectCallHandlerSurvivesParcelAsNoOp() {
        Parcel parcel = Parcel.obtain();
        new ObjectCallHandler<String>().writeToParcel(parcel, 0);
        // The position is rewound to the start so that createFromParcel reads what was just
        // written.
        parcel.setDataPosition(0);
        ObjectCallHandler<String> copy = ObjectCallHandler.CREATOR.createFromParcel(parcel);
        // The copy is expected to accept a call without throwing and to come back as the plain
        // ObjectCallHandler class.
        copy.onCall("ignored");
        assertEquals(ObjectCallHandler.class, copy.getClass());
    }

    @Test
    public void frameItemsBecomeImages() {
        FrameDTO frame = new Gson().fromJson(
                "{\"message\":\"m\",\"items\":[{\"name\":\"a.png\",\"width\":0.5,\"x\":0.1,\"y\":0.2}]}", FrameDTO.class);
        ArrayList<FrameImageDTO> images = frame.getImages();
        assertEquals(1, images.size());
        assertEquals("a.png", images.get(0).getName());
        // A delta of 0 is exact, which works because both sides come from the same decimal literal
        // as float.
        assertEquals(0.5f, images.get(0).getScale(), 0f);
        assertEquals(0.1f, images.get(0).getWidth_position(), 0f);
        assertEquals(0.2f, images.get(0).getHeight_position(), 0f);
        // A FrameDTO built without JSON has no items, and getImages gives null rather than an
        // empty list.
        assertNull(new FrameDTO().getImages());
    }
}
