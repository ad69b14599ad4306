/*
 * Shows a captured photo with one frame, picked by its position in PhotoFrameActivity.getFrames().
 * The path and the position both travel in the arguments set by newInstance. The inflated layout's
 * root is the PhotoFrameImageView itself, so it is cast directly and returned as the fragment's
 * view.
 */
package com.sellara.master.photoframe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellara.master.R;

/**
 * Review of a V2 capture: the photo with the frame chosen on the camera screen.
 */
public class PhotoFrameV2ReviewFragment extends Fragment {
    public static final String TAG = PhotoFrameV2ReviewFragment.class.getSimpleName();
    private static final String ARG_PHOTO_PATH = "photoPath";
    private static final String ARG_FRAME_POS = "framePos";

    public static PhotoFrameV2ReviewFragment newInstance(String photoPath, int framePos) {
        PhotoFrameV2ReviewFragment fragment = new PhotoFrameV2ReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_PATH, photoPath);
        args.putInt(ARG_FRAME_POS, framePos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PhotoFrameImageView imgPhoto = (PhotoFrameImageView) inflater.inflate(R.layout.fragment_photoframe_v2_review, container, false);
        int framePos = getArguments().getInt(ARG_FRAME_POS);
        // When the frame list is missing, or the position is at or past its end, the photo is
        // shown without a frame instead of throwing.
        if (PhotoFrameActivity.getFrames() != null && framePos < PhotoFrameActivity.getFrames().size()) {
            imgPhoto.setImageFrame(getArguments().getString(ARG_PHOTO_PATH),
                    PhotoFrameActivity.getFrames().get(framePos).getImages());
        }
        return imgPhoto;
    }
}
