/*
 * Custom view that composes frame overlay images onto a canvas and shows the result, with a
 * toggleable checkmark. setImageFrame uses a decoded photo file as the base, while
 * setNonRootImageFrame starts from a blank 640×640 bitmap. Both read overlays from the app's files
 * directory under the images folder. They scale each overlay relative to the base width, draw it
 * at fractional offsets, and only then set the finished bitmap on the root image view. scaleBitmap
 * does the resizing for both. loadBitmap separately fetches and decodes an image from a URL.
 */
package com.sellara.master.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellara.master.R;
import com.sellara.master.photoframe.model.FrameImageDTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PhotoFrameImageView extends FrameLayout {

    private Context context;
    private View rootView;

    private ImageView image_root;
    private ImageView image_check;

    /**
     * Size of the base canvas from the latest compose call; overlay scale and offsets are computed
     * from width.
     */
    private int width;
    private int heigth;
    private int img_width;

    public PhotoFrameImageView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates custom_imageview into this layout and binds the root and check image views used by
     * every drawing method.
     */
    public PhotoFrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.custom_imageview, this);

        init();
    }

    private void init() {
        image_root = rootView.findViewById(R.id.img_root);
        image_check = rootView.findViewById(R.id.img_check);
    }

    public void setChecked(boolean checked) {
        image_check.setVisibility(checked ? VISIBLE : GONE);
    }

    public void setImageFrame(String rootImgUrl, ArrayList<FrameImageDTO> frames) {

        if (TextUtils.isEmpty(rootImgUrl))
            return;

        if (frames == null || frames.size() < 1)
            return;

        File mFile = new File(rootImgUrl);
        if (mFile.exists()) {
            /* ROOT IMG */
            Bitmap rootBitmap = BitmapFactory.decodeFile(rootImgUrl);
            // An undecodable photo draws nothing, as a missing one does.
            if (rootBitmap == null)
                return;
            width = rootBitmap.getWidth();
            heigth = rootBitmap.getHeight();

            // Copies the photo onto a new bitmap of the same size and config, so overlays are
            // drawn on the copy rather than the decoded original.
            Bitmap alterBitmap = Bitmap.createBitmap(width, heigth, rootBitmap.getConfig());
            Canvas canvas = new Canvas(alterBitmap);
            canvas.drawBitmap(rootBitmap, 0, 0, null);

            String imagesPath = getContext().getFilesDir().toString()
                    + "/" + PhotoFrameConst.FOLDER_EXTRACT_NAME + "/";

            for (FrameImageDTO frame : frames) {
                String framePath = imagesPath + frame.getName();
                // A missing overlay file is skipped and the rest are still drawn.
                if (!new File(framePath).exists())
                    continue;

                Bitmap m_bitmap = BitmapFactory.decodeFile(framePath);
                if (m_bitmap!=null){
                    img_width = m_bitmap.getWidth();

                    // Sets the overlay's drawn width to getScale times the base width: base width
                    // 1000, scale 0.5 and an overlay 250 pixels wide give a factor of 2, so it is
                    // drawn 500 wide.
                    float img_scale = width * frame.getScale() / img_width;
                    Bitmap result_bitmap = scaleBitmap(m_bitmap, img_scale);
                    // Both offsets are multiplied by the base width, not the height, so a
                    // height_position of 0.1 on a 1000-wide photo places the overlay 100 pixels
                    // down.
                    canvas.drawBitmap(result_bitmap, (int) (width * frame.getWidth_position()),
                            (int) (width * frame.getHeight_position()), null);
                } else {
                    // An undecodable overlay ends the call before setImageBitmap, so the view
                    // keeps whatever it showed before.
                    return;
                }
            }

            image_root.setImageBitmap(alterBitmap);
        }
    }

    public void setNonRootImageFrame(ArrayList<FrameImageDTO> frames) {
        if (frames == null || frames.size() < 1)
            return;
        // Frames without a root image are drawn on a fixed square canvas
        width = 640;
        heigth = 640;

        Bitmap alterBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alterBitmap);

        String imagesPath = getContext().getFilesDir().toString()
                + "/" + PhotoFrameConst.FOLDER_EXTRACT_NAME + "/";
        for (FrameImageDTO frame : frames) {
            String framePath = imagesPath + frame.getName();
            // Unlike setImageFrame, a missing overlay file here stops the whole composition, and
            // nothing new is shown.
            if (!new File(framePath).exists())
                return;

            Bitmap m_bitmap = BitmapFactory.decodeFile(framePath);
            if (m_bitmap!=null){
                img_width = m_bitmap.getWidth();

                // Same rule as the photo case, with a base width of 640: an overlay 320 wide with
                // scale 0.25 gets factor 0.5 and is drawn 160 wide.
                float img_scale = width * frame.getScale() / img_width;
                Bitmap result_bitmap = scaleBitmap(m_bitmap, img_scale);
                canvas.drawBitmap(result_bitmap, (int) (width * frame.getWidth_position()),
                        (int) (width * frame.getHeight_position()), null);
            } else {
                return;
            }
        }

        image_root.setImageBitmap(alterBitmap);
    }

    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        int bm_width = bitmap.getWidth();
        int bm_height = bitmap.getHeight();

        // Passing the matrix to createBitmap produces a new bitmap resized uniformly by scale,
        // with filtering to smooth the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bm_width, bm_height, matrix, true);
    }

    public Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;

        // Any failure, whether a bad URL, a network error or an undecodable stream, is printed and
        // leaves bm null, so callers must handle a null result.
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            bm = BitmapFactory.decodeStream(bis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }
}
