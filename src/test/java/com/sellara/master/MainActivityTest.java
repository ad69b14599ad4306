/*
 * Robolectric tests that build MainActivity and check three things: its start-up gates, its push
 * notifications and its web page wiring. While location is denied or Bluetooth is off,
 * Activation.getInstance() stays null. Once the gate is passed it is set, and a BLE scan callback
 * appears. The push tests run GcmNotificationTaskService with chosen extras and read the shadow
 * NotificationManager. app, serviceBindable and waitFor come from SdkTestSupport.
 */
package com.sellara.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.galdelia.SdkTestSupport;
import com.galdelia.aws.Activation;
import com.google.android.gms.gcm.GcmTaskService;
import com.sellara.master.modules.Galdelia.GaldeliaManager;
import com.sellara.master.modules.Gcm.GcmNotificationTaskService;
import com.sellara.master.modules.JavascriptManager;
import com.sellara.master.modules.StartupMypageInterface;
import com.sellara.master.photoframe.PhotoFrameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SdkTestSupport {
    /**
     * Both location permissions travel together: the tests deny or grant them as a pair, and any
     * grant array passed with this one needs one entry per permission.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True once at least one LE scan callback is registered on the shadow of the default adapter's
     * scanner; the tests hand it to waitFor rather than asserting it once.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void launchWithPermissionsInitialisesUpdatesAndScans() throws Exception {
        serviceBindable();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Activation.getInstance());
        waitFor(this::scanning);
    }

    @Test
    public void missingPermissionIsAskedAndInitCarriesOnOnceGranted() throws Exception {
        // With location denied, start-up asks for the permissions instead of initialising, so a
        // request is recorded and Activation.getInstance() is still null.
        shadowOf(app).denyPermissions(LOCATION);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GaldeliaManager.galdeliaPermissionRequestCode, request.requestCode);
        assertNull(Activation.getInstance());

        // The shadow grant comes first so the permission state agrees with the granted result
        // delivered on the next lines.
        shadowOf(app).grantPermissions(LOCATION);
        serviceBindable();
        activity.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(Activation.getInstance());
        waitFor(this::scanning);
    }

    @Test
    public void bluetoothOffAsksToEnableAndCarriesOnAfter() throws Exception {
        // With the adapter disabled, start-up starts ACTION_REQUEST_ENABLE for a result instead of
        // initialising.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertNull(Activation.getInstance());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        serviceBindable();
        // receiveResult matches the intent to the request code it was started with and delivers
        // RESULT_OK to the activity's onActivityResult.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertNotNull(Activation.getInstance());
        waitFor(this::scanning);
    }

    /**
     * Builds a fresh service and hands it an execute-task intent carrying the extras under
     * "extras". It then waits 300 ms and returns every notification the shadow manager has
     * recorded in this test, not only those from this run.
     */
    private List<Notification> runGcmTask(Bundle extras) throws Exception {
        GcmNotificationTaskService gcm = Robolectric.buildService(GcmNotificationTaskService.class).create().get();
        gcm.onStartCommand(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).putExtra("extras", extras), 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(300);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushNotificationOpensMainActivityWithItsExtras() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("title", "Sale");
        extras.putString("content", "Half price today");
        List<Notification> posted = new ArrayList<>();
        // The lambda cannot throw checked exceptions, so failures are rethrown as AssertionError;
        // posted keeps what each evaluation adds, and get(0) below reads the earliest
        // notification.
        waitFor(() -> {
            try {
                posted.addAll(runGcmTask(extras));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !posted.isEmpty();
        });
        Notification notification = posted.get(0);
        assertEquals("Sale", shadowOf(notification).getContentTitle());
        assertEquals("Half price today", shadowOf(notification).getContentText());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.notification_channel_id_push)));
        // The tap intent must target MainActivity and carry the content plus GcmNotification set
        // to true; the false default makes a missing extra fail.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Half price today", tap.getStringExtra("content"));
        assertTrue(tap.getBooleanExtra("GcmNotification", false));
    }

    @Test
    public void resetCommandAndEmptyContentPostNothing() throws Exception {
        Bundle reset = new Bundle();
        // A RST_FULL command posts nothing even with content, and a bundle with a title but no
        // content posts nothing either; since runGcmTask returns all notifications so far, the
        // second check also covers the first run.
        reset.putString("CMD", "RST_FULL");
        reset.putString("content", "ignored");
        assertTrue(runGcmTask(reset).isEmpty());
        Bundle empty = new Bundle();
        empty.putString("title", "t");
        assertTrue(runGcmTask(empty).isEmpty());
    }

    @Test
    public void webPageReachesAlertHandlerTopScreenAndPhotoFrames() {
        // Denying location stops start-up at the permission request, so the rest of the test
        // exercises only the WebView wiring.
        shadowOf(app).denyPermissions(LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(app.getString(R.string.main_url), shadowOf(webView).getLastLoadedUrl());

        List<String> alerts = new ArrayList<>();
        // The && short-circuit records only events starting with "app:", and the handler returns
        // true only for those.
        JavascriptManager.getInstance().addHandler(event -> event.startsWith("app:") && alerts.add(event));
        JsResult result = new JsResult(done -> { });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "u", "app:share", result));
        assertEquals(List.of("app:share"), alerts);

        // The bridge registered under JS_INTERFACE_NAME is a StartupMypageInterface; moveViewToTop
        // restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        StartupMypageInterface bridge = (StartupMypageInterface) shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
        bridge.moveViewToTop();
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Ordinary pages stay in the WebView (false). Photo-frame pages are intercepted and open
        // PhotoFrameActivity: version 2 for the new_photoframes path and 1 for photoframes. The
        // two paths must be told apart even though one contains the other's text.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.sellara.example/news"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.sellara.example/shop/new_photoframes/starting"));
        Intent frames = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoFrameActivity.class.getName(), frames.getComponent().getClassName());
        assertEquals(2, frames.getIntExtra("version", 0));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.sellara.example/shop/photoframes/starting"));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("version", 0));
    }
}
