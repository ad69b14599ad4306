/*
 * Bridge object exposed to WebView JavaScript. moveViewToTop builds a new StartupMypageActivity
 * instance and runs moveToTop with the context given at construction.
 */
package com.sellara.master.modules;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sellara.master.StartupMypageActivity;

public class StartupMypageInterface
{
    Context mContext;

    public StartupMypageInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void moveViewToTop()
    {
        StartupMypageActivity startupMypageActivity = new StartupMypageActivity();
        startupMypageActivity.moveToTop(mContext);
    }
}
