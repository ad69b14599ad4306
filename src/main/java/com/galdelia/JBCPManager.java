/*
 * Acts as the app-wide entry point of a BLE beacon SDK and keeps one shared instance in a static
 * field. getManager first checks the Bluetooth and location prerequisites, then runs token
 * activation and sends an SDK-init log before it publishes the instance. startUpdateEvents pulls
 * event data from DynamoDB on a background task. startJbcpService and startScan bind
 * JBCPScanService over AIDL and pass it credentials, the filter, the partition key and a snapshot
 * of the static tuning fields. Service callbacks are posted to a Handler and then reach the
 * registered listeners. The shared startStopInProgress flag makes overlapping start, stop and
 * update calls return without doing anything.
 */
package com.galdelia;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.service.JBCPScanService;
import com.galdelia.service.JBCPServiceParameter;
import com.galdelia.util.UtilMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ビーコンエンジンの処理実行するクラスです。
 *
 */
public class JBCPManager {

    /*
     * 最新の接触ビーコンが遠距離帯にあることを示す定数です。
     */
    public static final int PROXIMITY_FAR        = 1;
    /*
     * 最新の接触ビーコンが近距離帯にあることを示す定数です。
     */
    public static final int PROXIMITY_NEAR       = 2;
    /*
     * 最新の接触ビーコンが至近距離帯にあることを示す定数です。
     */
    public static final int PROXIMITY_IMMEDIATE  = 3;
    /*
     * 距離帯が不明であることを示す定数です。
     */
    public static final int PROXIMITY_UNKNOWN    = 0;
    /*
     * 最新の接触ビーコンの信号がないことを示す定数です。
     */
    public static final int PROXIMITY_NOSIGNAL   = -1;

    /*
     * 領域に入ったことを示す定数です。
     */
    public static final int ENTER_REGION = 1;

    /*
     * 領域から出たことを示す定数です。
     */
    public static final int EXIT_REGION = 2;

   /**
    * ビーコン基準電力。
    * デフォルト = 0
    */
   public static int BASE_TX_POWER = 0;

   /**
    * PROXIMITY_IMMEDIATEと判定するブレイクダウン基準(メートル)。
    * デフォルト = 0.5m
    */
   public static double DISTANCE_IMMEDIATE = 0.5;

   /**
    * PROXIMITY_NEARと判定するブレイクダウン基準(メートル)。
    * デフォルト = 5.0m
    */
   public static double DISTANCE_NEAR = 5.0;

   /**
    * PROXIMITY_FARと判定するブレイクダウン基準(メートル)。
    * デフォルト = 30.0m
    */
   public static double DISTANCE_FAR = 30.0;

   /**
    * スキャン作動モード。
    * デフォルト = 0
    */
   public static int SCAN_MODE = 0;

   /**
    * GPS情報取得UPDATEインターバル(秒)。
    * デフォルト = 30s
    */
   public static int GPS_INTERVAL = 30;

   /**
    * GPS情報取得UPDATE位置差異(メートル)。
    * デフォルト = 10m
    */
   public static int GPS_DISTANCE = 10;

   /**
    * 距離算出ロジック
    * デフォルト = 0
    */
   public static int DISTANCE_CALCULATION_TYPE = 0;

   /**
    * アプリに発行されたtoken
    */
   public String requestToken;

   /**
    * アプリに発行されたsecret key
    */
   public String secretKey;

   /**
    * アプリケーションContext
    */
   public Context context;

   /**
    * 拡張用Map
    */
   public Map<String, Object> options;


   /**
    * Kept here so onServiceConnected can hand it to the service after a later bind, as well as
    * immediately when the service is already bound.
    */
   private BeaconEventFilter beaconEventFilter;

   /**
    * パッケージ名
    */
   private static String packageName = "";

   /**
    * プロキシURL
    */
   private static String proxyUrl = "";

   /**
    * プロキシport
    */
   private static int proxyPort = 0;

   /**
    * DB容量上限
    */
   private long maxStorageSize = 0;

   /**
    * ログ保存先(コンストラクタでキャッシュフォルダを設定)
    */
   private File logStorageDir = null;

   /**
    * JBCPManagerのgetter。
    */
   public long getMaxStorageSize() {
       return maxStorageSize;
   }

   /**
    * JBCPManagerのsetter。
    */
   public void setMaxStorageSize(long maxStorageSize) {
       // makeParameter reads this value at every scan start, so a change takes effect on the next
       // startScan, not on a scan that is already running.
       this.maxStorageSize = maxStorageSize;
   }

   /**
    * JBCPManagerのgetter。
    */
   public File getLogStorageDir() {
       return logStorageDir;
   }

   /**
    * JBCPManagerのsetter。
    */
   public void setLogStorageDir(File logStorageDir) {
       // makeParameter calls getAbsolutePath on this field, so it must be non-null when a scan
       // starts; the no-argument constructor leaves it null.
       this.logStorageDir = logStorageDir;
   }

   /**
    * コンストラクタ
    * @param pContext アプリで生成したContext
    * @param pRequestToken アプリに発行されたtoken
    * @param pSecretKey アプリに発行されたsecret key
    * @param pOptions 拡張用Map
    */
   private JBCPManager(
           Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions) {
       // initInstance runs first so that context holds the application context before the cache
       // directory is looked up from it.
       initInstance(pContext, pRequestToken, pSecretKey, pOptions);
       // getManager has already dereferenced this context in checkEnvironment, so it is non-null
       // on that path.
       logStorageDir = context.getCacheDir();
       // This cap travels to the scan service through makeParameter together with logStorageDir.
       maxStorageSize = 5242480L;  // JBCP経由のログストレージサイズ
   }
   /**
    * コンストラクタ
    */
   private JBCPManager() {
       // Every field stays null or false, so any method guarded by checkSdkStatus throws
       // NOT_INITIALIZE_YET on an instance built this way.
       initInstance(null, null, null, null);
   }

   /**
    * インスタンス初期化処理
    */
   private void initInstance(
           Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions) {
       // A null argument stays null, and checkSdkStatus then rejects the instance.
       context = pContext == null ? null : pContext.getApplicationContext(); // prevent leak;
       requestToken = pRequestToken;
       secretKey = pSecretKey;
       options = pOptions;
       // Clears the binding, the listeners and the callbacks, so a fresh instance starts unbound
       // and not scanning.
       jbcpService = null;
       serviceConnection = null;
       fireEventListener = null;
       updateEventsListener = null;
       updateContentsListener = null;
       shouldUpdateEventsListener = null;
       shouldUpdateContentsListener = null;
       beaconEventListener = null;
       jbcpExceptionListener = null;
       eventLog = null;
       scanStarted = false;
       // false means a later stopScan will leave the service bound; startScan sets it true when it
       // had to bind the service itself.
       isServiceStartWithScanStarting = false;
       serviceCallback = null;
       jbcpScanServiceExceptionCallback = null;
       serviceCallbackHandler = null;
       // Zero lets the first customLog call pass the one-second interval check.
       lastCustomLogTime = 0;
       // startStopInProgress is a Boolean object used in synchronized blocks, so it must be set to
       // a non-null value here before any guard uses it.
       startStopInProgress = false;
       // -1 means no scan start has been attempted yet; 0 means the service reported success.
       startScanServicingResult = -1;
   }

   /**
    * @deprecated JBCPManagerが利用するAPIのhostUrlを取得します。
    * @return JBCPManagerが利用するAPIのhostUrl
    */
   @Deprecated
   public static String getApiHostUrl() {
       // Both the getter and setter delegate to static state in Activation, so the value applies
       // to every manager.
       return Activation.getHostUrl();
   }

   /**
    * @deprecated JBCPManagerが利用するAPIのhostUrlを設定します。
    * @param apiHostUrl 設定するAPIのhostUrl
    */
   @Deprecated
   public static void setApiHostUrl(String apiHostUrl) {
       Activation.setHostUrl(apiHostUrl);
   }

   /**
    * イベント情報を取得するDynamoDBのエンドポイントURLを設定します。
    * @param endpoint 設定するエンドポイントURL
    */
   public static void setDynamoDbEndpoint(String endpoint) {
       // The endpoint is static in DynamoDbAccess, so set it before startUpdateEvents or a service
       // start to affect those calls.
       DynamoDbAccess.setEndpoint(endpoint);
   }

   /**
    * ログを送信するKinesisのエンドポイントURLを設定します。
    * @param endpoint 設定するエンドポイントURL
    */
   public static void setKinesisEndpoint(String endpoint) {
       EventLog.setEndpoint(endpoint);
   }

   /**
    * アプリケーションのJBCPManagerクラスのインスタンスを取得します。
    * @param context アプリで生成したContext
    * @param requestToken アプリに発行されたtoken
    * @param secretKey アプリに発行されたsecret key
    * @param options 拡張用Map
    * @return JBCPManagerクラスのインスタンス
    * @throws JBCPException  JBCPエンジン独自の例外です。
    */
   public static JBCPManager getManager(
           Context context, String requestToken, String secretKey, Map<String, Object> options)
           throws JBCPException {
       // Same as the five-argument form with forceTokenUpdate false, so an existing instance is
       // returned without contacting Activation.
       return getManager(context, requestToken, secretKey, options, false);
   }

   /**
    * アプリケーションのJBCPManagerクラスのインスタンスを取得します。
    * @param context アプリで生成したContext
    * @param requestToken アプリに発行されたtoken
    * @param secretKey アプリに発行されたsecret key
    * @param options 拡張用Map
    * @param forceTokenUpdate トークンを強制的に更新する場合true
    * @return JBCPManagerクラスのインスタンス
    * @throws JBCPException アクセストークンやシークレットトークンの更新に失敗しました。
    */
   public static JBCPManager getManager(
           Context context, String requestToken, String secretKey, Map<String, Object> options, boolean forceTokenUpdate)
           throws JBCPException {

       // Runs on every call, even when an instance already exists, so turning Bluetooth off makes
       // later getManager calls throw too.
       checkEnvironment(context);

       // An existing instance is returned as is; its stored token, secret and options are not
       // replaced by the new arguments, which reach Activation only when forceTokenUpdate is true.
       if (jbcpManager != null) {
           // トークン確認
           if (forceTokenUpdate) {
               Activation.execute(context, requestToken, secretKey, forceTokenUpdate);
           }
       } else {
           // インスタンス生成
           JBCPManager tempJbcpManager = new JBCPManager(context, requestToken, secretKey, options);

           // トークン更新
           Activation.execute(context, requestToken, secretKey, forceTokenUpdate);

           // App初期化ログ
           tempJbcpManager.eventLog = new EventLog(tempJbcpManager, new EventLog.EventLogListener() {
               public void onSend(int code, int count, Exception e) {
                   if (jbcpManager.logEventListener != null) {
                       if(code == 0) {
                           jbcpManager.logEventListener.onLogSend();
                       } else {
                           jbcpManager.logEventListener.onLogError(e);
                       }
                   }
               }
           }, "App");
           // start, sdkInitLog and stop bracket a single init record, the same pattern customLog
           // uses.
           tempJbcpManager.eventLog.start();
           tempJbcpManager.eventLog.sdkInitLog();
           tempJbcpManager.eventLog.stop();

           Log.i(TAG, "Galdelia SDK was initialized");
           jbcpManager = tempJbcpManager;
       }

       return jbcpManager;
   }

   /**
    * The checks run in a fixed order: the BLE feature, then an adapter present, then the adapter
    * enabled, then location permission. Permission is checked only on API 23 or later and only
    * when GPS_INTERVAL is above 0; either fine or coarse permission passes. For example,
    * GPS_INTERVAL set to 0 skips the permission check entirely.
    */
   private static void checkEnvironment(Context context) throws JBCPException {
       // BLE有無判定
       if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
           throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
       }

       // BLE有効判定
       BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       if (bluetoothAdapter == null) {
           throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
       }
       else if (!bluetoothAdapter.isEnabled()) {
           throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString());
       }

       // GPS有効判定
       if (GPS_INTERVAL > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
               != PackageManager.PERMISSION_GRANTED
               && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
               != PackageManager.PERMISSION_GRANTED) {
               throw new JBCPException(JBCPException.GPS_NOT_AUTHORIZED, UtilMessage.GPS_NOT_AUTHORIZED.getString());
           }
       }
   }

   /**
    * @return JBCPManagerクラスのインスタンス
    */
   public static JBCPManager getManager() {
       // Creates an uninitialised instance when none exists. A later getManager with arguments
       // then sees a non-null jbcpManager and returns this same instance instead of building a
       // configured one.
       if (jbcpManager == null) {
           jbcpManager = new JBCPManager();
       }

       return jbcpManager;
   }

   /**
    * パッケージ名を設定します。
    * @param pkgName パッケージ名
    */
   public static void setPackageName(String pkgName) {
       // Static and read by makeParameter, so it reaches the service at the next scan start.
       packageName = pkgName;
   }

   /**
    * パッケージ名を取得します。
    * @return 設定済パッケージ名
    */
   public static String getPackageName() {
       return packageName;
   }

   /**
    * プロキシ接続する場合、プロキシ情報を設定します。
    * @param url プロキシURL
    * @param port プロキシport
    */
   public static void setProxy(String url, int port) {
       // Stored statically and passed to the service in makeParameter at the next scan start; it
       // is not applied to calls already in progress.
       proxyUrl = url;
       proxyPort = port;
   }

   /**
    * 設定済プロキシURLを取得します。
    * @return 設定済プロキシURL
    */
   public static String getProxyUrl() {
       return proxyUrl;
   }

   /**
    * 設定済プロキシportを取得します。
    * @return 設定済プロキシport
    */
   public static int getProxyPort() {
       return proxyPort;
   }

   /**
    * イベント情報の更新を開始します。
    * @throws JBCPException JBCPManagerが正しく初期化されていない場合に発生します。
    */
   public void startUpdateEvents() throws JBCPException {
       checkSdkStatus();

       // 重複起動チェック
       synchronized (startStopInProgress) {
           if (startStopInProgress) {
               return;
           }
           startStopInProgress = true;
       }

       // DynamoDB work runs in doInBackground; the error field carries the outcome to
       // onPostExecute on the main thread.
       AsyncTask<Void, Void, Integer> task =
               new AsyncTask<Void, Void, Integer>() {
                   JBCPException error = null;    // ここにエラーを格納
                   @Override
                   protected Integer doInBackground(Void... params) {

                       // DB導通確認
                       DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());

                       // サーバからイベント情報を取得、更新
                       error = DynamoDbAccess.updateEventData();

                       // DB解放
                       DynamoDbAccess.close();

                       return 0;
                   }

                   @Override
                   protected void onPostExecute(Integer result) {
                       // The flag is cleared before the listener runs, so the listener can start
                       // another operation from its callback.
                       startStopInProgress = false;
                       // Routes through onFinishEventsRead, which also tells a bound service to
                       // reload its events.
                       jbcpManager.onFinishEventsRead(error);
                   }
               };

       task.execute();
   }

   /**
    * コンテンツ情報(クーポンページ)の更新を開始します。
    * @throws JBCPException JBCPManagerが正しく初期化されていない場合に発生します。
    */
    public void startUpdateContents() throws JBCPException  {
       // Only opens and closes the database. UpdateContentsListener is not called here, and the
       // busy flag is cleared when the task finishes.
       checkSdkStatus();

       // 重複起動チェック
       synchronized (startStopInProgress) {
           if (startStopInProgress) {
               return;
           }
           startStopInProgress = true;
       }

       AsyncTask<Void, Void, Integer> task =
               new AsyncTask<Void, Void, Integer>() {
                   @Override
                   protected Integer doInBackground(Void... params) {

                       // DB導通確認
                       DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());

                       // DB解放
                       DynamoDbAccess.close();

                       return 0;
                   }

                   @Override
                   protected void onPostExecute(Integer result) {
                       startStopInProgress = false;
                   }
               };

       task.execute();
   }

   /**
    *  FireEventListenerを登録します。
    * @param fireEventListener 設定するFireEventListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setFireEventListener(FireEventListener fireEventListener) throws JBCPException {
       // Each listener is read when its callback fires, so replacing or clearing it affects only
       // callbacks delivered afterwards.
       checkSdkStatus();
       this.fireEventListener = fireEventListener;
   }

   /**
    * UpdateEventsListenerを登録します。
    * @param updateEventsListener 設定するUpdateEventsListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setUpdateEventsListener(UpdateEventsListener updateEventsListener) throws JBCPException {
       checkSdkStatus();
       this.updateEventsListener = updateEventsListener;
   }

   /**
    * UpdateContentsListenerを登録します。
    * @param updateContentsListener 設定するUpdateContentsListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setUpdateContentsListener(UpdateContentsListener updateContentsListener) throws JBCPException {
       checkSdkStatus();
       this.updateContentsListener = updateContentsListener;
   }

   /**
    * ShouldUpdateEventsListenerを登録します。
    * @param shouldUpdateEventsListener 設定するShouldUpdateEventsListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setShouldUpdateEventsListener(ShouldUpdateEventsListener shouldUpdateEventsListener) throws JBCPException {
       checkSdkStatus();
       this.shouldUpdateEventsListener = shouldUpdateEventsListener;
   }

   /**
    * ShouldUpdateContentsListenerを登録します。
    * @param shouldUpdateContentsListener 設定するShouldUpdateContentsListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setShouldUpdateContentsListener(ShouldUpdateContentsListener shouldUpdateContentsListener) throws JBCPException {
       checkSdkStatus();
       this.shouldUpdateContentsListener = shouldUpdateContentsListener;
   }


   /**
    * LogEventListenerを登録します。
    * @param logEventListener 設定するLogEventListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    *                       jbcpManagerを生成できたかチェックしてください。
    */
   public void setLogEventListener(LogEventListener logEventListener) throws JBCPException {
       checkSdkStatus();
       this.logEventListener = logEventListener;
   }

   /**
    * BeaconEventListenerを登録します。
    * @param beaconEventListener 設定するBeaconEventListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setBeaconEventListener(BeaconEventListener beaconEventListener) throws JBCPException {
       // targetBeaconDetected fires only while scanStarted is true, but nonTargetBeaconDetected
       // reaches this listener whenever the service is bound.
       checkSdkStatus();
       this.beaconEventListener = beaconEventListener;
   }

   /**
    * ServiceNotificationListenerを登録します。
    * @param serviceNotificationListener 設定するServiceNotificationListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */

   public void setServiceNotificationListener(ServiceNotificationListener serviceNotificationListener) throws JBCPException {
       checkSdkStatus();
       this.serviceNotificationListener = serviceNotificationListener;
   }

   /**
    * JBCPExceptionListenerを登録します。
    * @param jbcpExceptionListener 設定するJBCPExceptionListener
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   public void setJBCPExceptionListener(JBCPExceptionListener jbcpExceptionListener) throws JBCPException {
       checkSdkStatus();
       this.jbcpExceptionListener = jbcpExceptionListener;
   }

   /**
    * BeaconEventFilterを登録します。
    * @param beaconEventFilter ビーコンフィルタリング処理に利用するbeaconEventFilter
    * @throws JBCPException バインダへのアクセス中に例外が生じた場合に発生します。
    */
   public void setBeaconEventFilter(BeaconEventFilter beaconEventFilter) throws JBCPException {
       checkSdkStatus();
       // The field is updated before any remote call, so a later bind sends this filter even if
       // the push below fails.
       this.beaconEventFilter = beaconEventFilter;

       if (jbcpService != null) {
           try {
               if (beaconEventFilter != null) {
                   // The stub reads JBCPManager.this.beaconEventFilter on each call, so it
                   // delegates to whatever filter the field holds at that moment.
                   jbcpService.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {
                       @Override
                       public boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException {
                           return JBCPManager.this.beaconEventFilter.filterBeaconEvent(beaconEvent);
                       }
                   });
               } else {
                   jbcpService.setBeaconEventFilter(null);
               }
           } catch (RemoteException e) {
               e.printStackTrace();
               // The field keeps the new filter even though the service may not have received it.
               throw new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString(), e.getStackTrace());
           }
       }
   }

   /**
    * ビーコン基準電力をキャリブレーション値に設定します。
    * 範囲外の値は無視されます。
    * @param power -20dbm～-120dbm
    */
   public void setMeasuredPower(int power) {
       // Accepts only -120 to -20 inclusive. For example, -59 is stored, while -10 or -130 is
       // dropped with no error. The value is static and is sent at the next scan start.
       if (power <= -20 && power >= -120) {
           JBCPManager.BASE_TX_POWER = power;
       }
   }

   /**
    * パーティションキーを設定します。
    * パーティションキーを使用しない場合設定不要です。
    * @param partitionKey Manage Serverにで設定したキー。
    */
   public void setPartitionKey(String partitionKey) {
       // Sent to the service in startScanServicing at each scan start, not when it is set.
       this.partitionKey = partitionKey;
   }

   /**
    * 設定チェックを行います。
    * @throws JBCPException jbcpManagerが正しくインスタンス化されていない場合に発生します。
    * jbcpManagerを生成できたかチェックしてください。
    */
   private void checkSdkStatus() throws JBCPException {
       // Fails when the singleton is missing or this instance lacks any of context, token or
       // secret, which is always the case for the no-argument instance.
       if (jbcpManager == null || context == null || requestToken == null || secretKey == null) {
           throw new JBCPException(JBCPException.NOT_INITIALIZE_YET, "");
       }
   }

   /**
    * イベント情報取得処理進捗時呼び出し処理です。
    * @param finished 完了件数
    * @param total 総件数
    */
   public void onProgressEventsRead(int finished, int total) {
       // Forwards progress counts to the listener; without a listener it does nothing.
       if (updateEventsListener != null) {
           updateEventsListener.onProgress(finished, total);
       }
   }

   /**
    * イベント情報取得処理終了時処理です。
    * @param error エラー情報
    */
   public void onFinishEventsRead(JBCPException error) {
       // A null error means the download succeeded. In that case a bound service is told to reload
       // events after the environment is checked again; a failed check or a RemoteException
       // replaces the null. The listener then always receives a non-null exception, with SUCCESS
       // standing for no error.
       try {
           // サービスへイベント更新を通知
           if (error == null) {
               if (jbcpService != null) {
                   checkEnvironment(jbcpManager.context);
                   jbcpService.updateEvent();
               }
           }
       } catch (JBCPException e) {
           error = e;
       } catch (RemoteException e) {
           // A remote failure is reported as DB_ERROR, with the RemoteException kept as the cause.
           error = new JBCPException(JBCPException.DB_ERROR, "");
           error.initCause(e);
       }
       // listenerにイベント取得状況を通知
       if ( updateEventsListener != null) {
           if (error == null) {
               error = new JBCPException(JBCPException.SUCCESS, "");
           }
           updateEventsListener.onFinished(error);
       }
   }

   /**
    * API認証情報をリフレッシュします。
    * @param forceRefresh 強制リフレッシュ
    * @throws JBCPException Activationのリフレッシュに失敗したことを示します。
    * @deprecated このメソッドは廃止予定です。
    */
   @Deprecated
   public void refreshCredentials(boolean forceRefresh)
           throws JBCPException {
       Activation ai = Activation.getInstance();

       // Refreshes only when Activation has an instance; otherwise it does nothing.
       if (ai != null) {
           ai.refresh(forceRefresh);
       }
   }


   /**
    * イベント情報取得
    * @return ビーコンイベント情報。
    * @throws JBCPException ビーコンイベントのロードに失敗しました。
    */
   public Map<String,List<Event>> getLatestBeaconEventMap() throws JBCPException {
       // Opens the database before reading; this method does not close it.
       DynamoDbAccess.open(context, this, Activation.getInstance());
       return DynamoDbAccess.getLatestBeaconEventMap();
   }

   /**
    * 端末識別子を取得します。
    * @return user_id
    */
   public String getDeviceIdentifier() {
       // Reads user_id from the Activation singleton, so the token activation in getManager must
       // have produced an instance first.
       return Activation.getInstance().user_id;
   }

   /**
    * FireEventListenerを取得します。
    * @return
    */
   public FireEventListener getFireEventListener() {
       return fireEventListener;
   }

   /**
    * UpdateEventsListenerを取得します。
    * @return
    */
   public UpdateEventsListener getUpdateEventsListener() {
       return updateEventsListener;
   }

   /**
    * UpdateContentsListenerを取得します。
    * @return
    */
   public UpdateContentsListener getUpdateContentsListener() {
       return updateContentsListener;
   }

   /**
    * ShouldUpdateEventsListenerを取得します。
    * @return
    */
   public ShouldUpdateEventsListener getShouldUpdateEventsListener() {
       return shouldUpdateEventsListener;
   }

   /**
    * ShouldUpdateContentsListenerを取得します。
    * @return
    */
   public ShouldUpdateContentsListener getShouldUpdateContentsListener() {
       return shouldUpdateContentsListener;
   }

   /**
   JBCPExceptionListenerを取得します。
    * @return
    */
   public JBCPExceptionListener getJbcpExceptionListener() { return jbcpExceptionListener; }

   /**
    * BeaconEventListenerを取得します。
    * @return
    */
   public BeaconEventListener getTargetBeaconEventListener() {
       return beaconEventListener;
   }

   /**
    * JBCPサービスを起動します。
    * @throws JBCPException SDK未初期化、Bluetoothや位置情報権限が利用できない場合、
    * またはサービス起動に失敗した場合に発生します。
    */
   public synchronized void startJbcpService() throws JBCPException {
       // Starts the service without a scan. isServiceStartWithScanStarting is set to false, so a
       // later stopScan leaves this binding in place.
       checkSdkStatus();
       checkEnvironment(jbcpManager.context);

       // 重複起動チェック
       synchronized (startStopInProgress) {
           if (startStopInProgress) {
               return;
           }
           startStopInProgress = true;
       }

       // A non-null serviceConnection with a null jbcpService means a bind is still pending. In
       // that case, and when already bound, the flag is released and nothing else happens; on the
       // bind path it stays set until onServiceConnected or a failure clears it.
       if (jbcpService == null && serviceConnection == null) {
           isServiceStartWithScanStarting = false;
           startJbcpServiceWithOption();
       } else {
           startStopInProgress = false;
       }
   }

   /**
    * JBCPサービスを起動します。
    * @throws JBCPException イベント情報が存在しない場合、またはサービスのバインドに失敗した場合に発生します。
    */
   private synchronized void startJbcpServiceWithOption() throws JBCPException {
       // The caller must already have set startStopInProgress. This method clears it on each
       // failure path, and on success it is cleared in onServiceConnected once the connection
       // arrives.
       Log.i(TAG, "JBCPService is starting");

       // DB情報チェック 起動可否判定処理
       DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
       DynamoDbAccess db = DynamoDbAccess.getInstance();

       // イベント情報の有無を確認
       boolean isEventExists = db.isEventExists();

       DynamoDbAccess.close();
       // Without downloaded events the service is not bound; run startUpdateEvents and wait for
       // its listener before starting the service or a scan.
       if (!isEventExists) {
           startStopInProgress = false;
           throw new JBCPException(
                   JBCPException.NOT_INITIALIZE_YET,
                   "イベント情報が取得されていない可能性があります");
       }

       try {
           // new Handler() binds to the calling thread's Looper, so that thread must have one;
           // listener callbacks posted below then run on it rather than on binder threads.
           serviceCallbackHandler = new Handler();

           serviceCallback =
                   new JBCPServiceCallbackAIDL.Stub() {

                       @Override
                       public void onFireEvent(final String jsonStrEvent) throws RemoteException {
                           // Events are dropped unless scanStarted is true. The payload is parsed
                           // as JSON first, and a parse error goes to the exception listener
                           // instead of fireEvent.
                           serviceCallbackHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   if (scanStarted) {
                                       if (jbcpManager.fireEventListener != null) {
                                           try {
                                               JSONObject event = new JSONObject(jsonStrEvent);
                                               jbcpManager.fireEventListener.fireEvent(event);
                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                               JBCPException jbcpException = new JBCPException(JBCPException.JSON_EXCETPION, UtilMessage.JSON_EXCEPTION.getString(), e.getStackTrace());
                                               if (jbcpExceptionListener != null) {
                                                   jbcpExceptionListener.catchException(jbcpException);
                                               }
                                           }
                                       }
                                   }
                               }
                           });
                       }

                       @Override
                       public void targetBeaconDetected(final BeaconEvent event)
                               throws RemoteException {
                           // Posted to the handler and delivered only while scanStarted is true.
                           serviceCallbackHandler.post(new Runnable() {

                               @Override
                               public void run() {
                                   if (scanStarted) {
                                       if (jbcpManager.beaconEventListener != null) {
                                           jbcpManager.beaconEventListener.targetBeaconDetected(event);
                                       }
                                   }
                               }
                           });
                       }
                       @Override
                       public void nonTargetBeaconDetected(final BeaconEvent event)
                               throws RemoteException {
                           // No scanStarted check here, so non-target beacons reach the listener
                           // whenever the service is bound.
                           serviceCallbackHandler.post(new Runnable() {

                               @Override
                               public void run() {
                                   if (jbcpManager.beaconEventListener != null) {
                                       jbcpManager.beaconEventListener.nonTargetBeaconDetected(event);
                                   }
                               }
                           });
                       }

                       @Override
                       public void serviceNotification(final String message)
                               throws RemoteException {
                           // Service messages are passed through unchanged on the handler thread.
                           serviceCallbackHandler.post(new Runnable() {

                               @Override
                               public void run() {
                                   if (jbcpManager.serviceNotificationListener != null) {
                                       jbcpManager.serviceNotificationListener.onNotification(message);
                                   }
                               }
                           });
                       }

                       @Override
                       public void onLogSend(int code, int count, String message) {
                           // Mirrors the EventLog listener in getManager: code 0 reports a send,
                           // and any other code becomes a JBCPLogException carrying the service's
                           // message.
                           serviceCallbackHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   if (jbcpManager.logEventListener != null) {
                                       if (code == 0) {
                                           jbcpManager.logEventListener.onLogSend();
                                       } else {
                                           jbcpManager.logEventListener.onLogError(new JBCPLogException(JBCPLogException.CODE, message));
                                       }
                                   }
                               }
                           });
                       }
                   };

           jbcpScanServiceExceptionCallback =
                   new JBCPScanServiceExceptionCallbackAIDL.Stub() {
                       @Override
                       public void onCatchException(int code, String errMessage) {
                           if (jbcpExceptionListener != null) {
                               jbcpExceptionListener.catchException(new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", code:" + code));
                           }
                       }
                   };

           serviceConnection =
                   new ServiceConnection() {
                       @Override
                       public void onServiceConnected(ComponentName className, IBinder service) {
                           Log.i(TAG, "JBCPService was started");

                           // The binder is wrapped once here, and jbcpService stays non-null until
                           // disconnect or stopJbcpService.
                           jbcpService = JBCPServiceAIDL.Stub.asInterface(service);

                           try {
                               // Callbacks are registered before a scan can start below, so the
                               // first events already have a receiver.
                               jbcpService.setCallback(serviceCallback);
                               jbcpService.setExceptionCallback(jbcpScanServiceExceptionCallback);

                               if (beaconEventFilter != null) {
                                   jbcpService.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {
                                            @Override
                                            public boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException {
                                                return beaconEventFilter.filterBeaconEvent(beaconEvent);
                                            }
                                    });
                               } else {
                                   jbcpService.setBeaconEventFilter(null);
                               }

                               // The current Activation credentials, stream settings and host URL
                               // are copied into a parcelable so the service can reach the backend
                               // on its own.
                               Activation activation = Activation.getInstance();

                               ActivationInfo activationInfo = new ActivationInfo(
                                       activation.aws_access_key_id,
                                       activation.aws_secret_access_key,
                                       activation.aws_session_token,
                                       activation.user_id,
                                       activation.kinesis_stream,
                                       activation.kinesis_hash,
                                       activation.requestToken,
                                       activation.secretToken,
                                       Activation.getHostUrl());

                               jbcpService.sendActivationInfo(activationInfo);

                               DynamoDbAccess db = DynamoDbAccess.getInstance();
                               // Asks the service to fetch events itself when the local store has
                               // none.
                               if (!db.isEventExists()) {
                                   jbcpService.updateEvent();
                               }

                               // アプリ側で設定済の追加ログをサービスへ引き継ぐ
                               jbcpService.setAdditionalLog(eventLog.getAdditionalLog());

                               // Set only by startScan. A scan started on this asynchronous path
                               // has no caller to throw to, so a failure goes to the exception
                               // listener instead.
                               if(isServiceStartWithScanStarting) {
                                   startScanServicingResult = startScanServicing();
                                   if (startScanServicingResult == 0) {
                                       scanStarted = true;
                                   } else {
                                       scanStarted = false;
                                       Log.e(TAG, "startScanServicingResult: " + startScanServicingResult);
                                   }
                                   if (!scanStarted && jbcpExceptionListener != null) {
                                       jbcpExceptionListener.catchException(new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", " + startScanServicingResult));
                                   }
                                   Log.i(TAG, "scan service is ready");
                               }

                           } catch (RemoteException e) {
                               // Any remote failure in the setup above skips the remaining steps,
                               // and the listener receives REMOTE_EXCEPTION.
                               e.printStackTrace();
                               if (jbcpExceptionListener != null) {
                                   JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString(), e.getStackTrace());
                                   jbcpExceptionListener.catchException(jbcpException);
                               }
                           } catch (Exception e) {
                               // Any other failure, including a null Activation or eventLog, is
                               // reported as START_SCAN_FAILED.
                               if (jbcpExceptionListener != null) {
                                   JBCPException jbcpException = new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString(), e.getStackTrace());
                                   jbcpExceptionListener.catchException(jbcpException);
                               }
                           }

                           // Cleared on success and failure alike, which ends the busy period
                           // begun by startJbcpService or startScan.
                           startStopInProgress = false;
                       }

                       // Resets the binding state so a later startJbcpService or startScan binds
                       // again from scratch.
                       public void onServiceDisconnected(ComponentName className) {
                           Log.i(TAG, "JBCPService was disconnected");
                           context.unbindService(serviceConnection);
                           scanStarted = false;
                           serviceCallback = null;
                           serviceCallbackHandler = null;
                           serviceConnection = null;
                           jbcpService = null;
                           startStopInProgress = false;
                       }
                   };

           // BIND_AUTO_CREATE creates the service if it is not running; the connection result
           // arrives later in onServiceConnected.
           Intent intent = new Intent(context, JBCPScanService.class);
           context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
       } catch (Exception ex) {
           // Any failure while building the callbacks or binding surfaces as code 1007, with the
           // original exception as its cause. Nothing is bound, so later calls may start again.
           serviceConnection = null;
           startStopInProgress = false;
           JBCPException e = new JBCPException(JBCPException.START_SCAN_FAILED, ex.getMessage());
           e.initCause(ex);
           throw e;
       }
   }


    /**
     * Bluetooth Scanを開始します。
     * JBCPサービスが未起動の場合はサービスを起動してからスキャンを開始します。
     * @throws JBCPException スキャンの開始に失敗しました。
     * 端末のBLE機能がオフになっていないかをチェックしてください。
     */
    public synchronized void startScan() throws JBCPException {
        // Three cases follow. If already scanning, the flag is released and nothing else happens.
        // If unbound, the service is bound and the scan starts in onServiceConnected. If bound,
        // the scan starts now and a failure is thrown here.
        Log.i(TAG, "scan service is starting");
        checkSdkStatus();
        checkEnvironment(jbcpManager.context);


        // 重複起動チェック
        synchronized (startStopInProgress) {
            if (startStopInProgress) {
                return;
            }
            startStopInProgress = true;
        }

        if (scanStarted) {
            startStopInProgress =false;
        }

        else if (jbcpService == null) {
            // Marks the service as owned by the scan, so stopScan also unbinds it.
            isServiceStartWithScanStarting = true;
            startJbcpServiceWithOption();
        } else {
            startScanServicingResult = startScanServicing();
            if (startScanServicingResult == 0) {
                scanStarted = true;
            } else {
                scanStarted = false;
                Log.e(TAG, "startScanServicingResult: " + startScanServicingResult);
            }
            // Released before the throw, so a failed start does not block later calls.
            startStopInProgress = false;
            if (!scanStarted) {
                throw new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", " + startScanServicingResult);
            }
            Log.i(TAG, "scan service is ready");
        }
    }


    /**
     * Bluetooth Scan実処理。
     * @return 成否
     *      0:正常終了
     *   それ以外:エラー
     */
    private synchronized int startScanServicing() {
        // Returns the service's startScan result. It returns the JBCPSERVICE_IS_NULL code when
        // unbound and the REMOTE_EXCEPTION code on a binder failure. Parameters and the partition
        // key are resent every time, so changes to static settings take effect.
        int result;

        if (jbcpService == null) {
            result = UtilMessage.JBCPSERVICE_IS_NULL.getCode();
        } else {
            try {
                jbcpService.setScanParameter(makeParameter());
                jbcpService.setPartitionKey(partitionKey);
                result = jbcpService.startScan();
            } catch (RemoteException e) {
                e.printStackTrace();
                result = UtilMessage.REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    /**
     * リモートサービスへ渡すパラメータを作成します。
     * @return パラメータ
     */
    private JBCPServiceParameter makeParameter() {

        // Takes a snapshot of the static settings and storage values at call time. logStorageDir
        // must be non-null here or the call throws.
        return new JBCPServiceParameter(
                JBCPManager.BASE_TX_POWER,
                JBCPManager.DISTANCE_IMMEDIATE,
                JBCPManager.DISTANCE_NEAR,
                JBCPManager.DISTANCE_FAR,
                JBCPManager.SCAN_MODE,
                JBCPManager.GPS_INTERVAL,
                JBCPManager.GPS_DISTANCE,
                JBCPManager.DISTANCE_CALCULATION_TYPE,
                JBCPManager.packageName,
                JBCPManager.proxyUrl,
                JBCPManager.proxyPort,
                maxStorageSize,
                logStorageDir.getAbsolutePath());
    }

    /**
     * Stops a running scan first, then removes callbacks, unbinds and clears the binding fields.
     * If removeCallback throws, the method throws before unbinding and the fields keep their
     * values. Unlike the start methods, it skips checkSdkStatus and the busy flag.
     */
    public synchronized void stopJbcpService() throws JBCPException {
        Log.i(TAG, "JBCPService is stopping");

        if (scanStarted) { stopScan(); }

        // サービス解放
        if (jbcpService != null) {
            try {
                jbcpService.removeCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString(), e.getStackTrace());
            }
            context.unbindService(serviceConnection);
            if (jbcpManager.serviceNotificationListener != null) {
                jbcpManager.serviceNotificationListener.onNotification("JBCPScanService was stopped");
            }
            serviceCallback = null;
            serviceCallbackHandler = null;
            serviceConnection = null;
            jbcpService = null;
        }

    }

    /**
     * Bluetooth Scanを停止します。
     * スキャン開始時にサービスを起動していた場合はサービスも停止します。
     * @throws JBCPException リモートサービスでのスキャン停止に失敗した場合などに発生します。
     * エラーの内容、原因を確認してください。
     */
    public synchronized void stopScan() throws JBCPException {

        // Returns silently when another start or stop is running, the same as the start methods.
        Log.i(TAG, "scan service is stopping");

        checkSdkStatus();

        // 重複起動チェック
        synchronized (startStopInProgress) {
            if (startStopInProgress) {
                return;
            }
            startStopInProgress = true;
        }

        try {
            // If Bluetooth is now off, this throws, but the finally block still marks the scan
            // stopped and releases the flag.
            checkEnvironment(jbcpManager.context);

            // リモートサービスへ停止リクエストを送信
            if (jbcpService != null) {
                jbcpService.stopScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString(), e.getStackTrace());
        } catch (JBCPException e) {
            e.printStackTrace();
            throw e;
        } finally {
            Log.i(TAG, "scan service was stopped");
            // scanStarted is cleared before stopJbcpService runs, so its scanStarted check does
            // not call stopScan again.
            scanStarted = false;
            startStopInProgress = false;
            // Unbinds only a service that startScan bound itself; a service from startJbcpService
            // stays bound.
            if (isServiceStartWithScanStarting) {
                stopJbcpService();
                isServiceStartWithScanStarting = false;
            }
        }
    }

    /**
     * サービスが実行されているかどうかを取得します。
     * @param context
     * @return
     */
    public static boolean isServiceRunning(Context context) {
        // Matches running services by the canonical class name of JBCPScanService; a null context
        // gives false.
        boolean isRunning = false;
        if (context != null) {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services =
                    manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo si : services) {
                if (si.service.getClassName().equals(SERVICE_NAME)) {
                    isRunning = true;
                    break;
                }
            }
        }

        return isRunning;
    }

    /**
     * サービスが実行されているかどうかを取得します。
     * @return
     */
    public boolean isServiceRunning() {
        // Same lookup using this instance's application context, so the no-argument instance
        // always gets false.
        boolean isRunning = false;
        if (context != null) {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services =
                    manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo si : services) {
                if (si.service.getClassName().equals(SERVICE_NAME)) {
                    isRunning = true;
                    break;
                }
            }
        }

        return isRunning;
    }

    /**
     * 追加ログ設定用メソッドです。
     * @param logValue アプリ固有のデータを設定します。
     * @throws JBCPException 追加ログの設定値が不正です。設定値を確認してください
     * ログの文字列が1000byteを超えるか特殊文字が入っている場合に発生します。
     */
    public void setAdditonalLog(String logValue) throws JBCPException {
        // Checks and validation come first, so eventLog is non-null here for an initialised
        // instance. The value is kept for the app-side logs and for handover at the next bind, and
        // is pushed immediately when a service is bound.
        checkSdkStatus();
        checkLogValue(logValue);
        eventLog.setAdditionalLog(logValue);

        if (jbcpService != null) {
            try {
                jbcpService.setAdditionalLog(logValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString());
                jbcpException.setStackTrace(e.getStackTrace());
                throw jbcpException;
            }
        }
    }

    /**
     * ユーザがログ送信するメソッドです。
     * @param logValue ログに追加したい文字列を指定します。
     * @throws JBCPException ログの設定値が不正です。設定値を確認してください。
     *                       ログの文字列が1000byteを超えるか特殊文字が入っている場合に発生します。
     *                       送信間隔が狭すぎです。1.0秒以上にしてください。
     */
    public void customLog(String logValue) throws JBCPException {
        // Allows at most one call per second. For example, with the last accepted call at 10000
        // ms, a call at 10500 throws TOO_FREQUENT_LOG and a call at 11000 passes. Only accepted
        // calls update the timestamp, so rejected calls do not extend the wait.
        checkSdkStatus();
        checkLogValue(logValue);
        long currentLogTime = System.currentTimeMillis();
        if ((lastCustomLogTime + 1000L) > currentLogTime) {
            throw new JBCPException(JBCPException.TOO_FREQUENT_LOG, UtilMessage.TOO_FREQUENT_LOG.getString());
        }
        lastCustomLogTime = currentLogTime;
        jbcpManager.eventLog.start();
        jbcpManager.eventLog.customLog(logValue);
        jbcpManager.eventLog.stop();
    }


    /**
     * ログ文字列のvalidateを行うメソッドです。
     * @param logValue　ログ文字列
     * @return Validate結果 true(正常)false(エラー)
     * @throws UnsupportedEncodingException UTF-8エンコード変換に失敗した場合に発生。
     */
    private static boolean checkLog(String logValue) throws UnsupportedEncodingException{
        // The string is rejected when it contains any character from the class, which includes
        // backslash, angle brackets, quotes, parentheses, brackets, braces and symbols such as - _
        // : ; @ * ? | ~ ^ # $ % & !. DOTALL lets .* span newlines, so a forbidden character on a
        // later line is still found. For example, "shop A" passes, while "shop-A" or "a_b" fail.
        Pattern p = Pattern.compile(".*[\\\\|<|>|!|\\|\"|#|\\$|%|&|'|\\(|\\)|\\-|\\^|~|\\||\\[|\\]|\\{|\\}|`|@|\\*|:|;|_|\\?|>|<].*", Pattern.MULTILINE | Pattern.DOTALL);
        // The limit counts UTF-8 bytes, not characters. For example, 333 three-byte characters
        // (999 bytes) pass, while 334 (1002 bytes) fail. A null value makes the matcher throw
        // NullPointerException.
        return (!p.matcher(logValue).matches()) && (logValue.getBytes("UTF-8").length <= 1000);
    }

    /**
     * Turns a false result into ILLEGAL_LOG_DATA. UTF-8 is a charset every Java platform supports,
     * so the catch branch only adapts the checked exception.
     */
    private void checkLogValue(String logValue) throws JBCPException {
        try {
            if (!checkLog(logValue)) {
                throw new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA.getString());
            }
        } catch (UnsupportedEncodingException e) {
            JBCPException ex = new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA.getString());
            ex.initCause(e);
            throw ex;
        }
    }


    /**
     * JBCPサービス側で取得された現在地情報を取得します。
     * @return サービス側で取得した現在地情報
     */
    public Location getLastLocationOnManager() {
        // Returns null when the service is unbound, where the null jbcpService throws
        // NullPointerException and that is caught, and also when the remote call fails.
        Location location = null;
        try {
            location = jbcpService.getLastLocation();
        } catch (RemoteException e) {
            // do nothing
        } catch (NullPointerException e) {
            // do nothing
        }
        return location;
    }

    private FireEventListener fireEventListener;
    private UpdateEventsListener updateEventsListener;
    private UpdateContentsListener updateContentsListener;
    private ShouldUpdateEventsListener shouldUpdateEventsListener;
    private ShouldUpdateContentsListener shouldUpdateContentsListener;
    private LogEventListener logEventListener;
    private BeaconEventListener beaconEventListener;
    private ServiceNotificationListener serviceNotificationListener;
    private JBCPExceptionListener jbcpExceptionListener;
    /**
     * Sent on each scan start by startScanServicing; left unset unless setPartitionKey is called.
     */
    private String partitionKey;

    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or stopJbcpService clears
     * it.
     */
    private JBCPServiceAIDL jbcpService;
    /**
     * Non-null from the bind in startJbcpServiceWithOption until unbinding, so together with
     * jbcpService it tells a pending bind from an unbound state.
     */
    private ServiceConnection serviceConnection;

    /**
     * Created once in getManager and reused by customLog and setAdditonalLog; it stays null for
     * the no-argument instance.
     */
    private EventLog eventLog;

    private long lastCustomLogTime;
    /**
     * Shared busy flag for the start, stop and update operations. It is set in the guard blocks
     * and cleared when each operation ends, which for asynchronous work is in onPostExecute or
     * onServiceConnected.
     */
    private Boolean startStopInProgress;

    /**
     * Created in startJbcpServiceWithOption and nulled when the service is released; all posted
     * callbacks run through it.
     */
    private static Handler serviceCallbackHandler;
    private static JBCPServiceCallbackAIDL serviceCallback;
    private static JBCPScanServiceExceptionCallbackAIDL jbcpScanServiceExceptionCallback;

    /**
     * Static and read by the posted callbacks: fire events and target-beacon events are delivered
     * only while this is true.
     */
    private static boolean scanStarted;
    private boolean isServiceStartWithScanStarting;
    /**
     * Holds the last startScanServicing result, which is reported in the failure messages.
     */
    private static int startScanServicingResult;

    /**
     * The name isServiceRunning compares against entries from ActivityManager.
     */
    private static final String SERVICE_NAME = JBCPScanService.class.getCanonicalName();
    private static final String TAG = "JBCPManager";

    /**
     * The single instance handed out by both getManager overloads and read by the callbacks and
     * background tasks.
     */
    private static JBCPManager jbcpManager = null;
}
