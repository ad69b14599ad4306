/*
 * Hosts the photo-frame screen, choosing the first or second fragment layout by the "version"
 * intent extra, which defaults to VERSION_OLD. Each onCreate first reloads the frame list for that
 * version from stored preferences into a static field, which fragments then read through
 * getFrames. The fragment is added only on first creation, because on recreation the fragment
 * manager restores the existing one.
 */
package com.sellara.master.photoframe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellara.master.R;
import com.sellara.master.modules.AppLanguage.AppLanguage;
import com.sellara.master.photoframe.model.FrameBundleDTO;
import com.sellara.master.photoframe.model.FrameDTO;
import com.sellara.master.util.SPUtils;
import com.google.gson.Gson;

import java.util.List;

public class PhotoFrameActivity extends AppCompatActivity {

    public static final String TAG = PhotoFrameActivity.class.getSimpleName();

    int version;

    /**
     * Static so fragments can read it through getFrames(). It is null unless this version's stored
     * JSON parses.
     */
    private static List<FrameDTO> frames;

    public static List<FrameDTO> getFrames() {
        return frames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoframe);

        // Any version other than VERSION_OLD, not only VERSION_NEW, leads to the second fragment.
        version = getIntent().getIntExtra("version", PhotoFrameConst.VERSION_OLD);

        fetchFrames();
        if (null == savedInstanceState) {

            if(version==PhotoFrameConst.VERSION_OLD){
                replaceFragment(PhotoFrameV1Fragment.newInstance(), PhotoFrameV1Fragment.TAG);

            }else{
                replaceFragment(PhotoFrameV2Fragment.newInstance(), PhotoFrameV2Fragment.TAG);

            }

        }
    }

    private void fetchFrames() {
        // The preference key includes the version, e.g. version 2 reads "frame2", so each version
        // keeps its own stored JSON.
        String framesVT = "frame" + version;
        String frameJSON = "" + SPUtils.get(this, framesVT, "");
        // Cleared first so a previous activity's list never survives when this version has no
        // stored data.
        frames = null;
        if (!TextUtils.isEmpty(frameJSON)) {
            FrameBundleDTO frame = new Gson().fromJson(frameJSON, FrameBundleDTO.class);
            if (frame != null) {
                String currentLang = AppLanguage.getLanguageWithStringValue(this);
                // Only the exact code "ja" selects the Japanese list; every other language gets
                // the English one.
                if (currentLang.equals("ja")) {
                    frames = frame.getJa();
                } else {
                    frames = frame.getEn();
                }
            }
        }
    }


    public void replaceFragment(Fragment f, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, f, tag);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent evet) {
        return super.onKeyDown(key, evet);
    }
}
