/*
 * Drives the camera for the photo-frame screens. set() binds a surface, then opens the camera and
 * starts the preview; startCameraPreview does nothing before that. release() frees the camera, and
 * changeCamera releases and reopens with the other lens. takePicture fixes the device orientation
 * through CameraOrientationListener. jpegCallback then rotates the JPEG by pictureRotation, saves
 * it and passes its path to the handler. setupCamera stores the layout and display rotation in
 * ImageParameters.
 */
package com.sellara.master.photoframe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.sellara.master.Support.ObjectCallHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Drives android.hardware.Camera for the photo-frame screens: preview on a
 * PhotoFrameSurfacePreview, front/back switch, and capture to a JPEG file.
 */
public class CameraProcessor {
    private static final String TAG = CameraProcessor.class.getSimpleName();

    public int mCameraID;
    /**
     * Applied in setupCamera, and only when the camera lists it as supported.
     */
    public String mFlashMode;
    public ImageParameters mImageParameters;

    private final Activity activity;
    private final CameraOrientationListener orientationListener;
    private Camera mCamera;
    private PhotoFrameSurfacePreview mPreview;
    /**
     * Set by the latest takePicture; a newer call replaces it.
     */
    private ObjectCallHandler<String> pictureHandler;

    public CameraProcessor(Activity activity) {
        this(activity, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_AUTO, new ImageParameters());
    }

    public CameraProcessor(Activity activity, int cameraID, String flashMode, ImageParameters imageParameters) {
        this.activity = activity;
        this.mCameraID = cameraID;
        this.mFlashMode = flashMode;
        // A null argument gets a fresh instance so setupCamera can write into it.
        this.mImageParameters = imageParameters != null ? imageParameters : new ImageParameters();
        this.orientationListener = new CameraOrientationListener(activity);
    }

    /**
     * Binds the preview surface and starts the preview on it.
     */
    public void set(PhotoFrameSurfacePreview preview) {
        mPreview = preview;
        startCameraPreview();
    }

    /**
     * Opens camera mCameraID if needed and previews on the bound surface. Does nothing until a
     * surface is bound.
     */
    public void startCameraPreview() {
        if (mPreview == null) {
            return;
        }
        try {
            // Opens and configures once per open camera; later calls only re-point and restart the
            // preview. If open throws, the error is logged and mCamera stays null.
            if (mCamera == null) {
                mCamera = Camera.open(mCameraID);
                setupCamera();
            }
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
            // Orientation tracking runs only while the preview does; stopCameraPreview disables
            // it.
            orientationListener.enable();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startCameraPreview", e);
        }
    }

    public void stopCameraPreview() {
        orientationListener.disable();
        if (mCamera != null) {
            // The camera stays open, so restartPreview can resume without reopening.
            mCamera.stopPreview();
        }
    }

    public void restartPreview() {
        if (mCamera != null) {
            // The preview stops after takePicture. Here it resumes only on the failure paths; on
            // success this class does not restart it.
            mCamera.startPreview();
        }
    }

    public void release() {
        stopCameraPreview();
        if (mCamera != null) {
            mCamera.release();
            // Cleared so the next startCameraPreview reopens the camera and reruns setupCamera.
            mCamera = null;
        }
    }

    /**
     * Switches between the front and back camera and restarts the preview.
     */
    public void changeCamera() {
        // Any ID other than front becomes front: back (0) goes to front (1), and front goes back
        // to back.
        mCameraID = mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        release();
        startCameraPreview();
    }

    /**
     * Captures a picture; its file path reaches the handler once saved.
     */
    public void takePicture(ObjectCallHandler<String> handler) {
        // With no open camera, the handler is not called.
        if (mCamera == null) {
            return;
        }
        pictureHandler = handler;
        // Fixes the orientation at the shutter moment; pictureRotation uses it later, when the
        // JPEG arrives.
        orientationListener.rememberOrientation();
        mCamera.takePicture(null, null, jpegCallback);
    }

    /**
     * Saves the JPEG turned upright and hands its path on. Empty data (no picture) restarts the
     * preview instead.
     */
    final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Null or undecodable data restarts the preview and skips the handler.
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                restartPreview();
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(pictureRotation());
            // A 90 or 270 degree rotation swaps width and height, so a 640x480 frame becomes
            // 480x640.
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Falls back to internal storage when external storage is unavailable. The millisecond
            // timestamp gives each capture its own file name.
            File file = new File(dir != null ? dir : activity.getFilesDir(), "photoframe_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.e(TAG, "save picture", e);
                // A failed save restarts the preview and does not call the handler.
                restartPreview();
                return;
            }
            if (pictureHandler != null) {
                pictureHandler.onCall(file.getAbsolutePath());
            }
        }
    };

    private void setupCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        int degrees = screenRotation();
        mImageParameters.mLayoutOrientation = degrees;
        // The front camera's preview is mirrored, so its rotation runs the other way.
        mImageParameters.mDisplayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        // For example, a back sensor at 90 with the screen at 0 gives (90 - 0 + 360) % 360 = 90. A
        // front sensor at 270 with the screen at 0 gives (360 - 270) % 360 = 90.
        mCamera.setDisplayOrientation(mImageParameters.mDisplayOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A null list means the camera has no flash, and any unsupported mode is left at the
        // camera's default.
        if (flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Rotation that makes the picture upright for the device's remembered orientation.
     */
    private int pictureRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        int orientation = orientationListener.getRememberedNormalOrientation();
        // For example, a back sensor at 90 held at 0 gives 90. A front sensor at 270 held at 90
        // gives (270 - 90 + 360) % 360 = 180.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - orientation + 360) % 360
                : (info.orientation + orientation) % 360;
    }

    private int screenRotation() {
        // Converts the display's rotation constant to degrees; anything unrecognised counts as 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
