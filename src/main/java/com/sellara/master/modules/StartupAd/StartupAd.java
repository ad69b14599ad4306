/*
 * Keeps one static, process-wide shown flag, false until setShown changes it.
 */
package com.sellara.master.modules.StartupAd;

public class StartupAd {
    static boolean isAlreadyShown = false;

    public static boolean isAlreadyShown(){
        return isAlreadyShown;
    }

    public static void setShown(boolean b){
        isAlreadyShown = b;
    }
}
