/*
 * Runs a camera capture screen. The fragment builds a CameraProcessor, fresh or from saved camera
 * id, flash mode and image parameters, and ties its preview to the fragment lifecycle and to a
 * SurfaceView. A capture button asks the processor for a picture and gets back a URL string. After
 * a storage permission check, a confirmation dialog either restarts the preview or swaps in a
 * PhotoFrameV1ReviewFragment for that URL. The same three saved-state keys are written on save and
 * read back on restore.
 */
package com.sellara.master.photoframe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sellara.master.R;
import com.sellara.master.Support.ObjectCallHandler;
import com.sellara.master.modules.AppLanguage.AppLanguage;

public class PhotoFrameV1Fragment extends Fragment {
    public static final String TAG = PhotoFrameV1Fragment.class.getSimpleName();

    /**
     * Set in onAttach only when the host is a PhotoFrameActivity, otherwise it stays null.
     * onAttach runs before onCreate, so this value is what CameraProcessor receives, and the
     * permission checks and the close button also use it.
     */
    PhotoFrameActivity activity;
    private View rootView;
    private PhotoFrameSurfacePreview surfaceView;
    private RecyclerView imageRecycler;
    private PhotoFrameImageView img_Frame;
    private View btn_Close;
    private View btn_Capture;
    private View btn_ChangeCamera;
    /**
     * Request code that lets onRequestPermissionsResult tell this fragment's storage request apart
     * from any other request.
     */
    private final int MY_PERMISSIONS_REQUEST_SAVE_PIC = 2;

    /**
     * Created in onCreate and used by every later lifecycle hook and button, so none of them may
     * run before onCreate.
     */
    CameraProcessor processor;
    /**
     * Stored by the capture callback before any permission prompt, so openReviewScreen can still
     * read it when the permission result arrives later through a separate callback.
     */
    String photoURL;

    public static PhotoFrameV1Fragment newInstance() {
        return new PhotoFrameV1Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoFrameActivity) {
            activity = (PhotoFrameActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state the processor starts with its own defaults. Otherwise it is rebuilt
        // from the values onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            this.processor = new CameraProcessor(activity);
        }
        else {
            // Reads back the three values under the same keys defined at the bottom of the class,
            // so the restored camera, flash mode and image parameters match what was active
            // before.
            int cameraID = savedInstanceState.getInt(SAVED_CAMERA_ID);
            String flashMode = savedInstanceState.getString(SAVED_CAMERA_FLASH);
            ImageParameters imageParameters = savedInstanceState.getParcelable(SAVED_IMAGE_INFO);
            this.processor = new CameraProcessor(activity, cameraID, flashMode, imageParameters);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_photoframe_v1, container, false);

        this.surfaceView = rootView.findViewById(R.id.surfaceView);
        this.btn_Close = rootView.findViewById(R.id.btn_Close);
        this.btn_Capture = rootView.findViewById(R.id.btn_Capture);
        this.btn_ChangeCamera = rootView.findViewById(R.id.btn_ChangeCamera);
        this.img_Frame = rootView.findViewById(R.id.img_Frame);
        this.imageRecycler = rootView.findViewById(R.id.imageRecycler);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.surfaceView.setBackgroundColor(Color.TRANSPARENT);
        // The processor gets the SurfaceView only once its surface exists. The changed and
        // destroyed callbacks do nothing, so preview teardown depends on onStop and onDestroyView.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                processor.set(surfaceView);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        // The listeners are wired after the views are looked up in onCreateView, because
        // initControls reads those fields directly.
        initControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three fields are the whole state needed to rebuild the processor in onCreate.
        outState.putInt(SAVED_CAMERA_ID, this.processor.mCameraID);
        outState.putString(SAVED_CAMERA_FLASH, this.processor.mFlashMode);
        outState.putParcelable(SAVED_IMAGE_INFO, this.processor.mImageParameters);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Preview starts on every resume and is stopped in onStop, so the pair can run many times
        // while the view exists. Release happens only once, in onDestroyView.
        this.processor.startCameraPreview();
        super.onResume();
    }

    @Override
    public void onStop() {
        this.processor.stopCameraPreview();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Frees the processor when the view goes away. This includes the case where
        // openReviewScreen replaces this fragment and keeps it on the back stack.
        this.processor.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Any other result code returns without reaching
        // super.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:	//カメラ
                    Uri selectedImage = data.getData(); //写真Uri
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_SAVE_PIC) {
            // The length check covers an empty result array, which Android returns when the
            // request is interrupted. Only the first entry, READ_EXTERNAL_STORAGE, decides the
            // outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When permission is granted here, the review screen opens straight away, with no
                // confirmation dialog. That dialog is shown only when permission was already held.
                openReviewScreen();
            }
            else { //拒否の場合
                Toast.makeText(getActivity(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        else {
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
                // The callback gets the URL of the captured picture. All later steps, permission
                // and dialog, run from inside it.
                processor.takePicture(new ObjectCallHandler<String>() {

                    private void showDialog() {
                        String str_Message;
                        String str_Positive;
                        String str_Negative;

                        // Picks the Japanese strings only when the app language value equals "ja".
                        // Any other value, such as "en" or "fr", gets the English strings.
                        if (AppLanguage.getLanguageWithStringValue(getActivity()).equals("ja")) {
                            str_Message = getActivity().getResources()
                                    .getString(R.string.camera_sucess_dialog_jp);
                            str_Positive = getActivity().getResources()
                                    .getString(R.string.camera_sucess_ok_jp);
                            str_Negative = getActivity().getResources()
                                    .getString(R.string.camera_sucess_cancel_jp);
                        }
                        else {
                            str_Message = getActivity().getResources()
                                    .getString(R.string.camera_sucess_dialog_en);
                            str_Positive = getActivity().getResources()
                                    .getString(R.string.camera_sucess_ok_en);
                            str_Negative = getActivity().getResources()
                                    .getString(R.string.camera_sucess_cancel_en);
                        }

                        // Confirmation
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        // The dialog cannot be dismissed, so the user must pick one button. Either
                        // the review screen opens, or the preview restarts and the user can shoot
                        // again.
                        dialog.setMessage(str_Message)
                                .setPositiveButton(str_Positive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openReviewScreen();
                                    }
                                }).setNegativeButton(str_Negative,
                                                     new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        processor.restartPreview();
                                    }
                                }).setCancelable(false).show();
                    }

                    @Override
                    public void onCall(String url) {
                        photoURL = url;

                        // Runtime storage permission exists only from Android M. Older versions go
                        // straight to the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int readPermission = ContextCompat.checkSelfPermission(activity,
                                                     Manifest.permission.READ_EXTERNAL_STORAGE);
                            int writePermission = ContextCompat.checkSelfPermission(activity,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            // A request is made only when neither permission is held. Example:
                            // read granted and write denied makes the condition false, so the
                            // dialog is shown without a request.
                            if (!(readPermission == PackageManager.PERMISSION_GRANTED || writePermission == PackageManager.PERMISSION_GRANTED)) {
                                // Permission is not granted
                                requestPermissions(
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        MY_PERMISSIONS_REQUEST_SAVE_PIC);
                            } else {
                                // Permission has already been granted
                                showDialog();
                            }
                        } else {
                            showDialog();
                        }
                    }
                });
            }
        });

        btn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole host activity, not just this fragment.
                activity.finish();
            }
        });
    }

    private void openReviewScreen() {
        // A null or empty URL does nothing, so a grant that arrives with no stored URL leaves the
        // camera screen in place.
        if (!TextUtils.isEmpty(photoURL)) {
            PhotoFrameV1ReviewFragment f = PhotoFrameV1ReviewFragment.newInstance(photoURL);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, f, PhotoFrameV1ReviewFragment.TAG);
            // Adding the replacement to the back stack means Back pops the review fragment and
            // brings this camera fragment's view back.
            transaction.addToBackStack(PhotoFrameV1ReviewFragment.TAG);
            transaction.commit();
        }
    }


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Changing one without the other would
     * make restore read nothing under that key.
     */
    public static final String SAVED_CAMERA_ID = "SAVED_CAMERA_ID";
    public static final String SAVED_CAMERA_FLASH = "SAVED_CAMERA_FLASH";
    public static final String SAVED_IMAGE_INFO = "SAVED_IMAGE_INFO";
}
