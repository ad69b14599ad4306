package com.sellara.master.modules.AppLanguage;

import android.content.Context;

public class AppLanguage {

    /**
     * The language of the app's current configuration, as an ISO 639 code such as "ja" or "en".
     */
    public static String getLanguageWithStringValue(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
