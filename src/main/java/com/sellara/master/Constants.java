package com.sellara.master;

public class Constants {
    /**
     * Request code of the enable-Bluetooth screen, matched in MainActivity.onActivityResult.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 1001;
}
