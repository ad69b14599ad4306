/*
 * Robolectric tests of PhotoFrameActivity's version 1 and version 2 flows, from camera preview
 * through capture to a review that composites the chosen frame over the photo. Setup writes red
 * and green 320 px PNG squares and stores the same per-language frame JSON under frame1 and
 * frame2. It also registers a back and a front camera. Each test idles the main looper so fragment
 * transactions land and fires the surface callbacks to bind the camera. It then feeds a blue JPEG
 * straight to the fragment's jpegCallback and reads pixels with a colour tolerance.
 */
package com.sellara.master.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.sellara.master.R;
import com.sellara.master.util.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PhotoFrameTest {
    /**
     * Version 1 grants these before launch; version 2 leaves them denied until after a capture, to
     * exercise the request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    /**
     * The user's preferences and files: two frames per language, each a red or green square over
     * the top-left quarter.
     */
    @Before
    public void framesInPreferencesAndFiles() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File images = new File(app.getFilesDir(), PhotoFrameConst.FOLDER_EXTRACT_NAME);
        images.mkdirs();
        square(new File(images, "red.png"), Color.RED);
        square(new File(images, "green.png"), Color.GREEN);
        // Both %s slots take the language code, so the first frame's message is "ja red" or "en
        // red"; width 0.5 at x 0, y 0 places each PNG, found by file name, over the top-left
        // quarter of the photo.
        String frames = "[{\"message\":\"%s red\",\"items\":[{\"name\":\"red.png\",\"width\":0.5,\"x\":0,\"y\":0}]},"
                + "{\"message\":\"%s green\",\"items\":[{\"name\":\"green.png\",\"width\":0.5,\"x\":0,\"y\":0}]}]";
        String bundle = "{\"ja\":" + String.format(frames, "ja", "ja") + ",\"en\":" + String.format(frames, "en", "en") + "}";
        // commit writes synchronously, so the frames are stored before any activity reads them;
        // the same bundle goes under both keys.
        app.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("frame1", bundle).putString("frame2", bundle).commit();

        // Camera ids 0 and 1 get facing equal to the id, which are CAMERA_FACING_BACK and
        // CAMERA_FACING_FRONT; the switch test relies on id 1 existing.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 0;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static void square(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device's part of a capture: a blue 640x640 JPEG. With the 320 px frames at half the
     * width, no frame needs rescaling, which Robolectric's native graphics does not draw.
     */
    private static byte[] bluePhoto() {
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the photo's pixels are only close to blue, which is why checks go
        // through near.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static ActivityController<PhotoFrameActivity> launch(int version) {
        return Robolectric.buildActivity(PhotoFrameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoFrameActivity.class).putExtra("version", version)).setup();
    }

    /**
     * The host creates the preview surface, which binds the camera.
     */
    private static void surfaceCreated(View root) {
        PhotoFrameSurfacePreview surface = root.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder keeps the callbacks the preview registered; calling each with the real
        // holder mimics the system creating the surface, so the tests do this before any capture.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static int pixel(View imageView, int x, int y) {
        ImageView root = imageView.findViewById(R.id.img_root);
        // The image must be a BitmapDrawable, or the cast throws; x and y are bitmap pixels, not
        // view pixels.
        return ((BitmapDrawable) root.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static boolean near(int color, int expected) {
        // Each of red, green and blue must differ by under 40 and alpha is ignored; for example
        // (230, 20, 10) is near Color.RED, as the gaps are 25, 20 and 10.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    private static Fragment shown(PhotoFrameActivity activity, String tag) {
        // Idling runs pending main-thread work, including committed fragment transactions, so the
        // lookup sees the fragment now shown; it returns null when none has that tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    @Config(qualifiers = "ja")
    public void version1ShowsV1WithJapaneseFramesAndConfirmsInJapanese() {
        shadowOf(app).grantPermissions(STORAGE);
        PhotoFrameActivity activity = launch(1).get();
        assertEquals("ja red", PhotoFrameActivity.getFrames().get(0).getMessage());
        PhotoFrameV1Fragment camera = (PhotoFrameV1Fragment) shown(activity, PhotoFrameV1Fragment.TAG);
        surfaceCreated(camera.getView());
        camera.getView().findViewById(R.id.btn_Capture).performClick();
        camera.processor.jpegCallback.onPictureTaken(bluePhoto(), null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.camera_sucess_dialog_jp), shadowOf(dialog).getMessage().toString());
        // The negative button keeps the camera fragment on screen; the positive one, below, opens
        // the review.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(shown(activity, PhotoFrameV1Fragment.TAG));

        camera.getView().findViewById(R.id.btn_Capture).performClick();
        camera.processor.jpegCallback.onPictureTaken(bluePhoto(), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotoFrameV1ReviewFragment review = (PhotoFrameV1ReviewFragment) shown(activity, PhotoFrameV1ReviewFragment.TAG);
        View photo = review.getView().findViewById(R.id.img_Photo);
        // The first frame (red) sits on the top-left quarter of the blue photo.
        assertTrue(near(pixel(photo, 5, 5), Color.RED));
        // (600, 600) lies outside the 320 px frame at the top-left of the 640 px photo, so the
        // photo itself shows there.
        assertTrue(near(pixel(photo, 600, 600), Color.BLUE));

        // Choosing the second frame in the strip composites it instead.
        RecyclerView strip = review.getView().findViewById(R.id.imageRecycler);
        // Without a measure and layout the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition returns null.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(near(pixel(photo, 5, 5), Color.GREEN));
    }

    @Test
    public void version2ReviewsTheTappedFrameAfterTheStoragePermissionAndTheShownOneAfterBack() {
        PhotoFrameActivity activity = launch(2).get();
        assertEquals("en red", PhotoFrameActivity.getFrames().get(0).getMessage());
        PhotoFrameV2Fragment camera = (PhotoFrameV2Fragment) shown(activity, PhotoFrameV2Fragment.TAG);
        surfaceCreated(camera.getView());

        RecyclerView strip = camera.getView().findViewById(R.id.imageRecycler);
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        View second = strip.findViewHolderForAdapterPosition(1).itemView;
        second.performClick();
        // Idling and a second layout let the selection's rebinding reach the holders before they
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        strip.layout(0, 0, 1000, 200);
        // Only the tapped frame shows its check mark, and the preview overlay img_Frame already
        // shows the green frame.
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_check).getVisibility());
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_check).getVisibility());
        assertTrue(near(pixel(camera.getView().findViewById(R.id.img_Frame), 10, 10), Color.GREEN));

        camera.getView().findViewById(R.id.btn_Capture).performClick();
        camera.processor.jpegCallback.onPictureTaken(bluePhoto(), null);
        // The support library marks the fragment's request code 2 with the fragment's index.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Masking the low 16 bits removes the fragment index and leaves the fragment's own code,
        // 2.
        assertEquals(2, requestCode & 0xffff);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant results are 0, which is PERMISSION_GRANTED, and the fragment gets the unmasked
        // code 2, as the support library would deliver it.
        camera.onRequestPermissionsResult(2, STORAGE, new int[]{0, 0});
        PhotoFrameV2ReviewFragment review = (PhotoFrameV2ReviewFragment) shown(activity, PhotoFrameV2ReviewFragment.TAG);
        View photo = review.getView().findViewById(R.id.img_Photo);
        // The review composites the tapped green frame, not the first one.
        assertTrue(near(pixel(photo, 5, 5), Color.GREEN));
        assertTrue(near(pixel(photo, 600, 600), Color.BLUE));

        // Back rebuilds the strip and overlay with the first frame, which the next capture gets.
        activity.onBackPressed();
        // Returning to the camera fragment rebuilds its view, so the surface callbacks are fired
        // again on the same fragment before the next capture.
        shown(activity, PhotoFrameV2Fragment.TAG);
        surfaceCreated(camera.getView());
        assertTrue(near(pixel(camera.getView().findViewById(R.id.img_Frame), 10, 10), Color.RED));
        camera.getView().findViewById(R.id.btn_Capture).performClick();
        camera.processor.jpegCallback.onPictureTaken(bluePhoto(), null);
        review = (PhotoFrameV2ReviewFragment) shown(activity, PhotoFrameV2ReviewFragment.TAG);
        assertTrue(near(pixel(review.getView().findViewById(R.id.img_Photo), 5, 5), Color.RED));
    }

    @Test
    public void switchedCameraSurvivesRecreationAndCloseFinishes() {
        ActivityController<PhotoFrameActivity> controller = launch(2);
        PhotoFrameV2Fragment camera = (PhotoFrameV2Fragment) shown(controller.get(), PhotoFrameV2Fragment.TAG);
        surfaceCreated(camera.getView());
        // Switching from camera 0 opens camera 1, the front one registered in setup.
        camera.getView().findViewById(R.id.btn_ChangeCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // recreate destroys the activity and builds a new one from saved state; the restored
        // fragment keeps mCameraID 1, and binding its new surface opens camera 1 again.
        controller.recreate();
        PhotoFrameV2Fragment restored = (PhotoFrameV2Fragment) shown(controller.get(), PhotoFrameV2Fragment.TAG);
        assertEquals(1, restored.processor.mCameraID);
        surfaceCreated(restored.getView());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        restored.getView().findViewById(R.id.btn_Close).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
