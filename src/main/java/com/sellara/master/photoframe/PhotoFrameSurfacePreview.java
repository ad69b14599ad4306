package com.sellara.master.photoframe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface on which CameraProcessor shows the camera preview.
 */
public class PhotoFrameSurfacePreview extends SurfaceView {

    public PhotoFrameSurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
