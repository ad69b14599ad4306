package com.sellara.master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class StartupMypageActivity extends Activity {

    /**
     * Brings MainActivity to the top, closing what was opened above it. Works from any context,
     * an application or service context included.
     */
    public void moveToTop(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
