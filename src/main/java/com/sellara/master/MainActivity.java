/*
 * Shows the app's web page in a WebView with JavaScript and a bridge object, sends photo-frame
 * links to PhotoFrameActivity, and starts the beacon SDK. startGaldelia runs at creation. It runs
 * again when the SDK's permission request returns fully granted or the enable-Bluetooth screen
 * returns OK. This lets the SDK start as soon as its conditions hold, and
 * GaldeliaManager.checkPermission decides each time whether init runs.
 */
package com.sellara.master;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellara.master.modules.Galdelia.GaldeliaManager;
import com.sellara.master.modules.JavascriptManager;
import com.sellara.master.modules.StartupMypageInterface;
import com.sellara.master.photoframe.PhotoFrameActivity;
import com.sellara.master.photoframe.PhotoFrameConst;

/**
 * Launcher and top screen: the app's web page, and the beacon SDK started once its permissions
 * and Bluetooth are in place.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name under which page JavaScript reaches StartupMypageInterface.
     */
    public static final String JS_INTERFACE_NAME = "StartupMypage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl, so the first page already sees the bridge.
        webView.addJavascriptInterface(new StartupMypageInterface(this), JS_INTERFACE_NAME);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A handled alert shows no dialog; any other gets the WebView's own.
                if (JavascriptManager.getInstance().onJsAlert(message)) {
                    result.confirm();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The new-version marker is checked first, so a URL holding both markers opens the
                // new version. Returning false lets the WebView load every other URL itself.
                int version = url.contains(PhotoFrameConst.HREF_PHOTO_FRAMES_V2) ? PhotoFrameConst.VERSION_NEW
                        : url.contains(PhotoFrameConst.HREF_PHOTO_FRAMES_V1) ? PhotoFrameConst.VERSION_OLD : 0;
                if (version == 0) {
                    return false;
                }
                // PhotoFrameActivity reads the chosen version from the "version" extra.
                startActivity(new Intent(MainActivity.this, PhotoFrameActivity.class).putExtra("version", version));
                return true;
            }
        });
        webView.loadUrl(getString(R.string.main_url));

        startGaldelia();
    }

    private void startGaldelia() {
        if (GaldeliaManager.checkPermission(this)) {
            GaldeliaManager.init(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this SDK's request code with every permission granted retries. A partial denial
        // leaves the SDK unstarted.
        if (requestCode == GaldeliaManager.galdeliaPermissionRequestCode && isAllGranted(grantResults)) {
            startGaldelia();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the enable-Bluetooth screen with OK retries the start; a cancel does not.
        if (requestCode == Constants.REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            startGaldelia();
        }
    }

    /**
     * A refusal is not asked again at once, so denying does not loop.
     */
    private static boolean isAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty result, as when the request is interrupted, counts as not granted; the loop
        // alone would pass it.
        return grantResults.length > 0;
    }
}
