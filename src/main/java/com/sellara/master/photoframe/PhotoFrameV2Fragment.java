/*
 * Camera screen that previews through a CameraProcessor on a SurfaceView, overlays a chosen frame
 * image and passes the captured photo on to PhotoFrameV2ReviewFragment. onCreate builds the
 * processor, restoring camera id, flash mode and image parameters when there is saved state, and
 * copies each frame's image list from PhotoFrameActivity.getFrames(). onViewCreated binds the
 * processor to the surface once it exists and wires the buttons and the horizontal frame list,
 * whose taps update entryFramePos. Preview starts in onResume and stops in onStop, and the
 * processor is released in onDestroyView. A capture stores its file path in photoURL; after the
 * storage permission step, openReviewScreen swaps in the review fragment and clears that path.
 */
package com.sellara.master.photoframe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sellara.master.R;
import com.sellara.master.Support.ObjectCallHandler;
import com.sellara.master.photoframe.model.FrameDTO;
import com.sellara.master.photoframe.model.FrameImageDTO;

import java.util.ArrayList;

public class PhotoFrameV2Fragment extends Fragment {

    public static final String TAG = PhotoFrameV2Fragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; both sides must use the
     * same key for the camera state to survive recreation.
     */
    public static final String SAVED_CAMERA_ID = "SAVED_CAMERA_ID";
    public static final String SAVED_CAMERA_FLASH = "SAVED_CAMERA_FLASH";
    public static final String SAVED_IMAGE_INFO = "SAVED_IMAGE_INFO";

    private PhotoFrameSurfacePreview surfaceView;
    private View btn_Close;
    private View btn_Capture;
    private View btn_ChangeCamera;
    private PhotoFrameImageView img_Frame;
    private RecyclerView imageRecycler;
    private View rootView;

    /**
     * Created in onCreate, then driven by the surface callback, the lifecycle methods and the
     * buttons; it holds the camera id, flash mode and image parameters that get saved.
     */
    CameraProcessor processor;
    /**
     * One entry per FrameDTO, in the same order as the adapter's positions; an entry is null when
     * that FrameDTO has no item list, since getImages returns null then.
     */
    private ArrayList<ArrayList<FrameImageDTO>> frameImages;
    private FrameAdapter adapter;
    /**
     * Set in onAttach only when the host is a PhotoFrameActivity; otherwise it stays null and is
     * still handed to CameraProcessor and the permission checks.
     */
    PhotoFrameActivity activity;
    /**
     * Set by the capture callback and kept across the permission dialog; openReviewScreen consumes
     * it and clears it.
     */
    String photoURL;
    /**
     * Request code 2 ties the storage permission request to its answer in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_SAVE_PIC = 2;
    /**
     * Index into frameImages of the last tapped frame. initRecycler sets it to 0, the frame it
     * shows first.
     */
    private int entryFramePos = 0;

    public static PhotoFrameV2Fragment newInstance() {
        return new PhotoFrameV2Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoFrameActivity) {
            this.activity = (PhotoFrameActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state, a new processor uses its own defaults; otherwise it is rebuilt from
        // the values that onSaveInstanceState stored under the three keys.
        if (savedInstanceState == null) {
            processor = new CameraProcessor(activity);
        }
        else {
            int cameraId = savedInstanceState.getInt(SAVED_CAMERA_ID);
            String flashMode = savedInstanceState.getString(SAVED_CAMERA_FLASH);
            ImageParameters imageParameters = savedInstanceState.getParcelable(SAVED_IMAGE_INFO);
            processor = new CameraProcessor(activity, cameraId, flashMode, imageParameters);
        }

        frameImages = new ArrayList<>();
        // When getFrames returns null the list stays empty, so initRecycler shows no frame and the
        // adapter has no items.
        if (PhotoFrameActivity.getFrames() != null) {
            for (FrameDTO frame : PhotoFrameActivity.getFrames()) {
                frameImages.add(frame.getImages());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photoframe_v2, container, false);
        surfaceView = rootView.findViewById(R.id.surfaceView);

        btn_Close = rootView.findViewById(R.id.btn_Close);
        btn_Capture = rootView.findViewById(R.id.btn_Capture);
        btn_ChangeCamera = rootView.findViewById(R.id.btn_ChangeCamera);
        img_Frame = rootView.findViewById(R.id.img_Frame);
        imageRecycler = rootView.findViewById(R.id.imageRecycler);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Runs each time the surface is created, so a surface rebuilt after the view
                // returns is bound to the processor again.
                processor.set(surfaceView);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // Both calls use views found in onCreateView, which has already run.
        initControls();
        initRecycler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_CAMERA_ID, processor.mCameraID);
        outState.putString(SAVED_CAMERA_FLASH, processor.mFlashMode);
        outState.putParcelable(SAVED_IMAGE_INFO, processor.mImageParameters);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        processor.startCameraPreview();
        super.onResume();
    }

    @Override
    public void onStop() {
        processor.stopCameraPreview();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        processor.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK return without reaching the superclass.
        if(resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 1:
                {
                    data.getData();
                    return;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_SAVE_PIC) {
            // An empty result array, as when the request is cancelled, counts as denied; only the
            // first result, the read permission, is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openReviewScreen();
            } else {
                Toast.makeText(getActivity(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initControls() {
        btn_ChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processor.changeCamera();
            }
        });

        btn_Capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path passed to this handler becomes photoURL and later the review fragment's
                // argument.
                processor.takePicture(new ObjectCallHandler<String>() {
                    @Override
                    public void onCall(String filepath) {
                        photoURL = filepath;
                        // Before Android 6.0, storage permissions are granted at install, so the
                        // review opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionRead = ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);
                            int permissionWrite = ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (permissionRead != PackageManager.PERMISSION_GRANTED && permissionWrite != PackageManager.PERMISSION_GRANTED) {
                                // Calling the fragment's own requestPermissions routes the answer
                                // to this fragment's onRequestPermissionsResult, which opens the
                                // review on a grant.
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_SAVE_PIC);
                            } else {
                                openReviewScreen();
                            }
                        } else {
                            openReviewScreen();
                        }
                    }
                });
            }
        });

        btn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes the whole hosting activity, not just this fragment.
                activity.finish();
            }
        });
    }

    private void initRecycler() {
        adapter = new FrameAdapter(frameImages);
        imageRecycler.setAdapter(adapter);
        imageRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        ((SimpleItemAnimator) imageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        //Initialise first frame image
        if (!frameImages.isEmpty() && frameImages != null) {
            // Shows the first frame, also when the view is rebuilt after the review, and makes it
            // the frame that the review gets.
            entryFramePos = 0;
            img_Frame.setNonRootImageFrame(frameImages.get(0));
        }

        adapter.setOnMenuListener(new FrameAdapter.RecycleImgListener() {
            @Override
            public void RecycleClick(int position) {
                // Remembered so that openReviewScreen passes the tapped frame's index; for
                // example, tapping the third thumbnail sets 2 and shows frameImages.get(2).
                entryFramePos = position;
                img_Frame.setNonRootImageFrame(frameImages.get(position));
            }
        });
    }

    private void openReviewScreen()
    {
        // A null or empty path does nothing; because the path is cleared below, a second call
        // without a new capture opens no second review.
        if (!TextUtils.isEmpty(photoURL))
        {
            PhotoFrameV2ReviewFragment photoFrameReivew =
                    PhotoFrameV2ReviewFragment.newInstance(photoURL, entryFramePos);

            // Replacing with a back-stack entry lets Back pop the review and return to this
            // fragment.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, photoFrameReivew, PhotoFrameV2ReviewFragment.TAG);
            transaction.addToBackStack(PhotoFrameV2ReviewFragment.TAG);
            transaction.commit();

            // Reset photoURL to null
            photoURL = null;
            }
    }
}
