/*
 * Builds the review screen for one captured photo. The photo path comes from the arguments set by
 * newInstance, and one image list per frame is copied out of PhotoFrameActivity.getFrames() into
 * frameImages. Both go to a horizontal FrameAdapter, and a tapped row's index picks the list at
 * that index, which is applied to PhotoFrameImageView together with the photo path. At creation
 * the frame at index 0 is applied, to match the adapter's initial checked row.
 */
package com.sellara.master.photoframe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellara.master.R;
import com.sellara.master.photoframe.model.FrameDTO;
import com.sellara.master.photoframe.model.FrameImageDTO;

import java.util.ArrayList;

/**
 * Review of a V1 capture: the photo with the frame chosen in the strip below it.
 */
public class PhotoFrameV1ReviewFragment extends Fragment {
    public static final String TAG = PhotoFrameV1ReviewFragment.class.getSimpleName();
    private static final String ARG_PHOTO_PATH = "photoPath";

    /**
     * Putting the path in the arguments bundle lets onCreateView read it again when the system
     * recreates the fragment.
     */
    public static PhotoFrameV1ReviewFragment newInstance(String photoPath) {
        PhotoFrameV1ReviewFragment fragment = new PhotoFrameV1ReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_PATH, photoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photoframe_v1_review, container, false);
        final String photoPath = getArguments().getString(ARG_PHOTO_PATH);
        final PhotoFrameImageView imgPhoto = rootView.findViewById(R.id.img_Photo);
        RecyclerView imageRecycler = rootView.findViewById(R.id.imageRecycler);

        // Positions in this list match adapter rows, which is what lets the click index pick a
        // frame; with a null frame list it stays empty and nothing is applied.
        final ArrayList<ArrayList<FrameImageDTO>> frameImages = new ArrayList<>();
        if (PhotoFrameActivity.getFrames() != null) {
            for (FrameDTO frame : PhotoFrameActivity.getFrames()) {
                frameImages.add(frame.getImages());
            }
        }
        FrameAdapter adapter = new FrameAdapter(photoPath, frameImages);
        adapter.setOnMenuListener(new FrameAdapter.RecycleImgListener() {
            @Override
            public void RecycleClick(int index) {
                // The index comes from the adapter built on this same list, so it is within
                // frameImages.
                imgPhoto.setImageFrame(photoPath, frameImages.get(index));
            }
        });
        imageRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        imageRecycler.setAdapter(adapter);

        // The adapter starts with row 0 checked, so the photo starts with that frame.
        if (!frameImages.isEmpty()) {
            imgPhoto.setImageFrame(photoPath, frameImages.get(0));
        }
        return rootView;
    }
}
