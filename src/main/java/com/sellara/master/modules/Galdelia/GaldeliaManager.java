/*
 * Sets up the beacon SDK manager with a cleaned device identifier and starts its update events.
 * When the update finish callback receives a non-null exception, the static listener starts
 * scanning. init must run first, because the listener uses the static manager that init assigns.
 * checkPermission is the gate callers use. It returns true only when both location permissions are
 * granted and Bluetooth is on. Otherwise it either asks the user to enable Bluetooth or requests
 * the permissions, and returns false in both cases.
 */
package com.sellara.master.modules.Galdelia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.sellara.master.Constants;
import com.sellara.master.AppUUID;
import com.sellara.master.modules.AppPermission.AppPermission;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.UpdateEventsListener;

public class GaldeliaManager {

    /**
     * Request code passed with the permission request, so the activity's result callback can tell
     * this request apart.
     */
    static public int galdeliaPermissionRequestCode = 2001;

    static private String[] requiredPermissionForGaldelia = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    private static JBCPManager jbcpManager;

    private static String activationKey = "YOUR_ACTIVATION_KEY";
    private static String secretKey = "YOUR_SECRET_KEY";

    public static void init(Context context) {

        // The app identifier is compacted before it is attached as extra log data; for example
        // "ab12-cd34" becomes "ab12cd34".
        String deviceIdentifier = AppUUID.get(context);

        // UUID 에서 "-", 공백, ">" 와 "<" 기호를 제거함.
        deviceIdentifier = deviceIdentifier.replace("-", "");
        deviceIdentifier = deviceIdentifier.replace(" ", "");
        deviceIdentifier = deviceIdentifier.replace(">", "");
        deviceIdentifier = deviceIdentifier.replace("<", "");

        try {
            // If getManager throws, the listener, log and update steps are skipped, and
            // jbcpManager keeps its previous value, which is null on the first call.
            jbcpManager = JBCPManager.getManager(context, activationKey, secretKey, null);
            // The listener is registered before startUpdateEvents, so it is in place when update
            // callbacks begin.
            jbcpManager.setUpdateEventsListener( updateEventsListener );
            jbcpManager.setAdditonalLog(deviceIdentifier); // deviceid 세팅하는 부분.
            jbcpManager.startUpdateEvents();
        } catch (JBCPException e) { // 비콘 수진을 시작하지 못한 경우
            System.out.println("LOG:: Galdelia errorCode : " + e.getCode());
            System.out.println("LOG:: Galdelia errorMsg  : " + e.getMessage());
        }

    }

    private static UpdateEventsListener updateEventsListener = new UpdateEventsListener()
    {
        @Override
        public void onProgress(int finished, int total) {
            // receive update progress
        }

        @Override
        public void onFinished(JBCPException e) {

            // receive update finish
            // 업데이트 종료 후, 스캔 시작
            if (e != null) {
                try {
                    jbcpManager.startScan();
                    System.out.println("LOG:: Galdelia scan start");
                } catch (JBCPException e2) {
                    System.out.println("LOG:: Galdelia scan errorCode : " + e2.getCode());
                    System.out.println("LOG:: Galdelia scan errorMsg  : " + e2.getMessage());
                }
            }
        }
    };

    // jbiot Galdelia 비콘 관련 권한 체크
    public static boolean checkPermission(Activity activity) {

        boolean isPermissionOK = false;

        //요청하고자 하는 권한 체크
        if (AppPermission.checkPermission(activity, requiredPermissionForGaldelia)
                ) {
            // Bluetooth is checked only once permissions are granted. If it is off, the system
            // enable dialog opens and its result reaches the activity under
            // REQUEST_ENABLE_BLUETOOTH, while this call still returns false.
            if (isActiveBluetooth()) {
                isPermissionOK = true;
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBTIntent, Constants.REQUEST_ENABLE_BLUETOOTH);
            }

        } else {

            //요청하고자 하는 권한 요청한다.
            AppPermission.requestPermissions(activity, galdeliaPermissionRequestCode, requiredPermissionForGaldelia);
        }
        return isPermissionOK;
    }

    private static boolean isActiveBluetooth() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

}
