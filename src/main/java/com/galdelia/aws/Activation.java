/*
 * Obtains temporary AWS credentials, along with DynamoDB and Kinesis settings, by posting a signed
 * request to an authentication endpoint, and keeps them in one static instance. execute builds
 * that instance and loads the encrypted response saved by an earlier run. It calls activate only
 * when nothing is saved, when the caller forces it, or when the credentials end within 12 hours.
 * activate runs activateSub on a worker thread, repeating while the server answers 409, and turns
 * the resulting status code into a JBCPActivateException. parseJsonObject copies a successful
 * response into the public fields, and only then is the response encrypted and written to a
 * private file.
 */
package com.galdelia.aws;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.util.DateUtils;
import com.galdelia.JBCPActivateException;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用者認証API、アクティベーションAPIのアクセスクラス
 *
 */
public class Activation {
	//CMS Version
	private static final String JBCP_CMS_VERSION = "3.0";

	//AWS認証APIのエンドポイント
	private static String hostUrl = "https://api.cms-service.example/api/";

	public static String getHostUrl() {
		return hostUrl;
	}

	/**
	 * activateSub reads hostUrl again on every attempt, so a value set here applies to the next
	 * request. It must end with a slash, because AUTH_PATH is appended to it directly.
	 */
	public static void setHostUrl(String hostUrl) {
		Activation.hostUrl = hostUrl;
	}

	//Activation情報の単独インスタンス
	private static Activation activation = null;

	//Request-Token(外部から取得して設定)
	public String requestToken;
	//Secret-Token(外部から取得して設定)
	public String secretToken;
	//CMSバージョン
	public String version;
	//アクセストークン
	public String access_token_value;
	//アクセストークン作成時間
	public long access_token_created_at;
	//アクセストークン有効期限
	public long access_token_expired_at;
	//AWSユーザID
	public String user_id;
	//AWSアクセスキーID
	public String aws_access_key_id;
	//AWSシークレットアクセスキーID
	public String aws_secret_access_key;
	//AWSセッショントークン
	public String aws_session_token;
	//AWSセッショントークン有効期限
	public long aws_expired_at;
	//DynamoDBの制御テーブル名
	public String dynamo_table_name;
	//DynamoDBの制御テーブルハッシュキーのカラム名
	public String dynamo_hashkey_col;
	//DynamoDBの制御テーブルハッシュキーの値
	public String dynamo_hashkey_val;
	//DynamoDBの制御テーブルセカンダリキーのカラム名
	public String dynamo_secondarykey_col;
	//DynamoDBの制御テーブルセカンダリキーの値
	public String dynamo_secondarykey_val;
	//KinesisのStreamName
	public String kinesis_stream;
	//Kinesisのハッシュ値
	public String kinesis_hash;

	//Context
	private Context context;
	//パッケージ名(ユーザキー初期値)
	private String packageName;

	//アクティベーションのスレッドでの実行結果
	private int activationResult;
	//アクティベーションのスレッドで発生した例外
	private Throwable activateException;

	//アクティベーション情報を格納するファイル名
	private static final String ACTIVATION_DATA_FILE = "jbcp_activation_data";

	//正常終了
	private static final int SUCCESS = 0;
	//UUID重複
	private static final int UUID_CREATION_FAILED = 1;
	//パラメータ異常で認証失敗（CMSからの戻り値）
	private static final int PARAMETER_ERROR = -1;
	//URLが異常な場合
	private static final int ILLEGAL_URL = -2;
	//通信権限がない場合
	private static final int AUTH_ERROR = -3;
	//アクティベーションレスポンスデータのJSON解析失敗時
	private static final int ILLEGAL_ACTIVATION_DATA = -4;
	//認証・アクティベーション接続タイムアウト
	private static final int TIMEOUT_ERROR = -5;
	//IOエラー（接続エラー＆ファイル読み書きエラー）
	private static final int IO_ERROR = -6;

	//認証・アクティベーションのスレッドで捕捉されない例外が発生した場合
	private static final int UNKNOWN_ERROR = -901;
	//システム処理でエラーが発生した場合
	private static final int SYSTEM_ERROR = -999;

	//認証・アクティベーションをコールするAWS_URLのパス部
	private final static String AUTH_PATH = "authenticate";

	/**
	 * コンストラクタ
	 * @param context
	 */
	private Activation(Context context) {
		// An empty package name from JBCPManager falls back to the context's own package, and the
		// result is sent as application_identifier.
		this.context = context;
		//パッケージ名を設定
		this.packageName = JBCPManager.getPackageName().equals("") ? context
				.getPackageName() : JBCPManager.getPackageName();

		//クラス変数を初期化
		requestToken = null;
		// Every parsed field starts empty, and access_token_expired_at starts at 0, so isExpired
		// reports expired until a response has been parsed.
		secretToken = null;
		version = null;
		access_token_value = null;
		access_token_created_at = 0;
		access_token_expired_at = 0;
		user_id = null;
		aws_access_key_id = null;
		aws_secret_access_key = null;
		aws_session_token = null;
		aws_expired_at = 0;
		dynamo_table_name = null;
		dynamo_hashkey_col = null;
		dynamo_hashkey_val = null;
		dynamo_secondarykey_col = null;
		dynamo_secondarykey_val = null;
	}

	/**
	 * インスタンス初期化メソッド
	 * @param context
	 * @return Activationインスタンス
	 */
	public static Activation initialize(Context context) {
		// Replaces the shared instance with one whose tokens are null.
		// CustomCredentialProvider.refresh never reactivates such an instance until execute
		// replaces it.
		activation = new Activation(context);
		return activation;
	}

	/**
	 * インスタンス取得メソッド
	 * @return Activationインスタンス
	 */
	public static Activation getInstance() {
		// Null until initialize or execute has run, and callers such as CustomCredentialProvider
		// check for that.
		return activation;
	}

	/**
	 * アクティベーションを実行するメソッド（中身は下記メソッドのforce無効のコール）
	 * @param context
	 * @param requestToken
	 * @param secretToken
	 * @throws JBCPException
	 */
	public static void execute(Context context, String requestToken,
			String secretToken) throws JBCPException {
		//下記にある同名メソッドをForce無効でコール（この場合はファイルの内容がnullなら有効）
		execute(context, requestToken, secretToken, false);
	}

	/**
	 * Activation情報を取得するメソッド（アクティベーション情報が存在するかどうかの判定を取得に使用）
	 * @return String Activation情報(JSON形式)
	 */
	public static String getActivationInfo() {
		String activationStr = null;
		// Without an instance this returns null without touching storage.
		if (activation != null) {
			activationStr = activation.getActivationString();
		}
		return activationStr;
	}

	/**
	 * アクティベーション情報を暗号化ファイルから取得するメソッド
	 * @return String アクティベーション情報(JSON形式)
	 */
	private String getActivationString() {
		//アクティベーションの暗号化ファイルの読み込み
		String activationStr = Util.readFile(context, ACTIVATION_DATA_FILE);
		//上記ファイルの復号化
		activationStr = Util.decrypt(activationStr);

		// execute treats a null result as no saved activation and activates from scratch.
		return activationStr;
	}

	/**
	 * アクティベーション実行メソッド
	 * @param context
	 * @param requestToken ＜重要＞外部のサーバから取得して設定(consumer_key)
	 * @param secretToken ＜重要＞外部のサーバから取得して設定(consumer_secret)
	 * @param force 認証、アクティベーションを強制実行
	 * @throws JBCPException 例外情報
	 */
	public static void execute(Context context, String requestToken,
			String secretToken, boolean force) throws JBCPException {
		//Activationインスタンスを新規
		activation = new Activation(context);
		// Each call replaces the shared instance, so fields from an earlier execute are dropped.
		// The tokens are stored because activateSub signs with them and
		// CustomCredentialProvider.refresh checks them.
		activation.requestToken = requestToken;
		activation.secretToken = secretToken;
		//AWS認証情報を取得
		String activationStr = activation.getActivationString();
		if (activationStr == null) {
			//認証が必要
			activation.activate();
		} else {
			// A saved response that does not parse as version 1.0 throws before force is looked
			// at, so even a forced call gets this exception instead of a fresh activation.
			if (activation.parseJsonObject(activationStr) == false) {
				//認証情報異常
				throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY,
						UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());
			}
			if (force || activation.isExpired()) {
				//認証強制実行か有効期限切れなら認証が必要
				activation.activate();
			}
		}
	}

	/**
	 * アクティベーション再取得メソッド
	 * @param force
	 * @throws JBCPException 例外情報
	 * @deprecated アクティベーション再取得は、CustomCredentialProvider経由で実行される。
	 */
	@Deprecated
	public void refresh(boolean force) throws JBCPException {
		// Applies the same force-or-expired rule as execute, acting on the shared instance.
		if (force || activation.isExpired()) {
			activation.activate();
		}
	}

	/**
	 * 有効期間判定
	 * @return boolean true＝有効期間切れ
	 */
	protected boolean isExpired() {
		// Treats credentials as expired 12 hours (43,200 s) before their recorded end. With now at
		// 1,000,000 s the limit is 1,043,200, so an end of 1,040,000 returns true and one of
		// 1,050,000 returns false. The compared value comes from aws.expired_at in
		// parseJsonObject.
		return access_token_expired_at < (System.currentTimeMillis() / 1000 + 60 * 60 * 12);
	}

	/**
	 * 認証情報取得メソッド（スレッド実処理にリトライを付けて呼び出す）
	 * @throws JBCPException
	 */
	protected void activate() throws JBCPException {
		//エラーステータスとエラーのスローオブジェクトを初期化
		activateException = null;
		// Starting at the retry status makes the loop run at least once, and any other result,
		// SUCCESS included, ends it.
		activationResult = UUID_CREATION_FAILED;

		//リトライ実行
		int retry = 0;
		// At most five attempts, with a 2-second pause before attempts two to five, so at most 8
		// seconds of sleeping besides the requests themselves.
		while (activationResult == UUID_CREATION_FAILED && retry < 5) {
			//2回目以降は2秒スリープ
			if (retry != 0) {
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					// An interrupted pause is only logged, and the attempt still runs.
					e.printStackTrace();
				}
			}
			//呼び出すスレッドを定義
			Thread thread = new Thread() {
				// The network work runs off the calling thread, but the caller waits in join, so
				// activate still returns only after the attempt ends.
				public void run() {
					//activateSubを呼び出し
					activationResult = activateSub();
				}
			};
			//EXceptionハンドラを割り当て
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// Anything activateSub throws instead of returning a status lands here and becomes
				// UNKNOWN_ERROR. For example, a NullPointerException from a null secretToken. The
				// throwable is kept so its message can go into the exception.
				public void uncaughtException(Thread thread, Throwable ex) {
					//スタックトレースを表示
					ex.printStackTrace();
					//例外をオブジェクトに格納
					activateException = ex;
					//ステータスを未知のエラーに設定
					activationResult = UNKNOWN_ERROR;
				}
			});
			//スレッドを実行開始
			thread.start();
			// join makes the worker's writes to activationResult and activateException visible to
			// this thread before the switch reads them.
			try {
				//別スレッドでの処理が終わるまで待機
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The interrupt is kept for the caller, and no further attempt starts while this
				// one may still run.
				Thread.currentThread().interrupt();
				break;
			}
			retry++;
		}

		//エラーをスロー
		switch (activationResult) {
		// Every status that activateSub or the handler can set has a case, so only SUCCESS returns
		// normally. Key problems map to INVALID_ACTIVATION_KEY, transport problems to
		// NETWORK_ERROR, and the rest to SYSTEM_ERROR.
		case SUCCESS:
			break;
		// Five 409 replies, or an interrupted wait, leave no new credentials.
		case UUID_CREATION_FAILED:
			throw new JBCPActivateException(JBCPException.SYSTEM_ERROR,
					UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());
		case PARAMETER_ERROR:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY,
					UtilMessage.PARAMETER_ERROR.getString());
		case ILLEGAL_URL:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR,
					UtilMessage.ILLEGAL_URL.getString());
		case AUTH_ERROR:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY,
					UtilMessage.AUTHENTICATION_ERROR.getString());
		case ILLEGAL_ACTIVATION_DATA:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY,
					UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());
		case TIMEOUT_ERROR:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR,
					UtilMessage.TIMEOUT_ERROR.getString());
		case IO_ERROR:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR,
					UtilMessage.IO_ERROR.getString());
		case UNKNOWN_ERROR:
			throw new JBCPActivateException(JBCPException.SYSTEM_ERROR,
					(activateException != null) ? activateException.getMessage()
							: UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());
		case SYSTEM_ERROR:
			throw new JBCPActivateException(JBCPException.SYSTEM_ERROR,
					UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());
		}
	}

	/**
	 * 認証オリジナル処理メソッド
	 * @return SUCCESS認証成功<br>
	 *         UUID_CREATION_FAILED UUID重複（リトライ実行）<br>
	 *         ILLEGAL_URL 解釈できないURL<br>
	 *         AUTH_ERROR ヘッダ認証エラー<br>
	 *         IO_ERROR 入出力エラー<br>
	 *         TIMEOUT_ERROR タイムアウトエラー<br>
	 *         ILLEGAL_ACTIVATION_DATA JSONパースエラー<br>
	 *         PARAMETER_ERROR リクエストパラメータエラー<br>
	 *         SYSTEM_ERROR システムエラー<br>
	 */
	private int activateSub() {

		//タイムスタンプ
		String timeStamp = Long.toString((new Date()).getTime() / 1000L);
		//リクエストURL作成
		String url = hostUrl + AUTH_PATH + "?";
		// This query string is only the message for the HMAC below, and the request itself posts
		// to the bare endpoint. user_id is null before the first successful parse, which gives an
		// empty uuid.
		url += "request_token=" + this.requestToken;
		url += "&uuid=" + ((user_id != null) ? user_id : "");
		// timeStamp is whole seconds, so 123,456,789,012 ms gives "123456789", and the same string
		// is sent in the JSON body.
		url += "&timestamp=" + timeStamp;
		url += "&version=" + JBCP_CMS_VERSION;

		//セキュアなSignature（Bese64のHMAC-SHA1形式）を作成
		String signature = "";
		try {
			// The HMAC key is secretToken's bytes in the platform default charset. The Base64
			// digest, without line breaks, becomes the signature field.
			SecretKeySpec signingKey = new SecretKeySpec(secretToken.getBytes(),
					"HmacSHA1");
			// HMAC-SHA1アルゴリズムのMessageディジェストと鍵のペアを使用
			Mac mac = Mac.getInstance("HmacSHA1");
			// 特定の鍵データで初期化キーを設定
			mac.init(signingKey);
			// メッセージ文字列からダイジェストを計算
			byte[] rawHmac = mac.doFinal(url.getBytes());
			// Base64
			signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return SYSTEM_ERROR;
		} catch (InvalidKeyException e) {
			// An unusable key becomes a parameter error, which activate reports as
			// INVALID_ACTIVATION_KEY.
			return PARAMETER_ERROR;
		}

		//POST用データ作成
		JSONObject postData = new JSONObject();
		try {
			JSONObject user = new JSONObject();
			// JSONObject.NULL sends an explicit JSON null on the first activation instead of
			// omitting the key. Later activations send the identifier parsed from the previous
			// response.
			user.put("identifier", (user_id == null) ? JSONObject.NULL
					: user_id);

			//データ格納
			postData.put("request_token", this.requestToken);
			postData.put("signature", signature);
			postData.put("user", user);
			postData.put("timestamp", timeStamp);
			postData.put("version", JBCP_CMS_VERSION);
			postData.put("application_identifier", packageName);
			postData.put("os", "android");

		} catch (JSONException e) {
			return PARAMETER_ERROR;
		}

		//JSON文字列に変換
		String jsonStr = postData.toString();

		try {
			//接続URLをオブジェクト化
			URL connectUrl = new URL(hostUrl + AUTH_PATH);
			HttpURLConnection conn = null;

			// A proxy is used only when JBCPManager returns a non-empty proxy host. Connect and
			// read limits are 20 s and 120 s, and exceeding either ends in TIMEOUT_ERROR.
			try {
				//プロキシサーバー必要時の処理
				if (JBCPManager.getProxyUrl().equals("") == false) {
					//プロキシが設定されているので使う
					int proxyPort = JBCPManager.getProxyPort();
					if (proxyPort <= 0) {
						//未定義はHTTPデフォルトの80
						proxyPort = 80;
					}
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(JBCPManager.getProxyUrl(),
									proxyPort));
					//プロキシでコネクションを確保
					conn = (HttpURLConnection) connectUrl.openConnection(proxy);
				} else {
					//プロキシ未設定のでそのまま接続
					conn = (HttpURLConnection) connectUrl.openConnection();
				}
				//タイムアウト値
				conn.setConnectTimeout(20 * 1000);
				//READタイムアウト
				conn.setReadTimeout(120 * 1000);
				//headerタイプ
				conn.setRequestProperty("Content-Type",
						"application/json;charset=UTF-8");
				//headerサイズ
				conn.setRequestProperty("Content-Length",
						String.valueOf(jsonStr.length()));
				//Acceptタイプ
				conn.setRequestProperty("Accept", "application/json");
				//GET/POST
				conn.setRequestMethod("POST");
				//INPUTストリームを使用する定義
				conn.setDoInput(true);
				//OUTPUTストリームを使用する定義
				conn.setDoOutput(true);
				//キャッシュ不使用
				conn.setUseCaches(false);

				//書き込みストリーム設定
				OutputStream oStream = conn.getOutputStream();
				//ストリームに書き込み
				oStream.write(jsonStr.getBytes());
				//送信データのバッファをフラッシュ
				oStream.flush();
				//書き込みストリームを閉じる
				oStream.close();

				//レスポンスコードを処理
				switch (conn.getResponseCode()) {
				// Only 401, 409 and 400 get their own status, and 409 is the only one activate
				// retries. Any other code goes on to getInputStream, which throws an IOException
				// for error statuses and so yields IO_ERROR.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					return AUTH_ERROR;
				case HttpURLConnection.HTTP_CONFLICT:
					//IDの重複があったのでリトライを実行
					return UUID_CREATION_FAILED;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					//リクエストデータエラー
					return PARAMETER_ERROR;
				default:
					break;
				}

				//読み込みストリームを通常通りの権限で作成
				InputStream in = conn.getInputStream();
				// Reads until read returns 0 or -1, appending each chunk decoded with the platform
				// default charset.
				StringBuilder sbText = new StringBuilder();
				//1024バイトずつバッファに読み込み
				byte[] line = new byte[1024];
				while (true) {
					int size = in.read(line);
					if (0 < size) {
						//受信データを追加
						sbText.append(new String(line, 0, size));
					} else {
						//もう読むデータがないので終わる
						break;
					}
				}
				// The body is parsed before it is stored, so one that fails parseJsonObject is
				// never written and the earlier file stays. The in-memory fields may already be
				// cleared by then.
				String activationJsonStr = sbText.toString();

				//返値JSONパース
				if (parseJsonObject(activationJsonStr) == false) {
					//JSONパースエラー
					return ILLEGAL_ACTIVATION_DATA;
				}

				//暗号化
				String encryptActivationData = Util
						.encrypt(activationJsonStr);
				//保存
				Util.writeFile(context, encryptActivationData,
						ACTIVATION_DATA_FILE);

			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is an IOException, so this catch has to stay ahead of the
				// IOException one. Any other throwable is rethrown and reaches the handler in
				// activate.
				return TIMEOUT_ERROR;
			} catch (IOException e) {
				return IO_ERROR;
			} catch (Throwable e) {
				//予測外の何か（スレッドの例外ハンドラへ送出）
				throw e;
			} finally {
				// The connection is released on every exit, including the early returns for 401,
				// 409 and 400.
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			// Only new URL sits outside the inner try, so this catches a malformed hostUrl.
			return ILLEGAL_URL;
		}

		//すべてのエラーをチェックして正常終了
		return SUCCESS;
	}

	/**
	 * Jsonパースメソッド
	 * @param jsonStr
	 * @return true＝成功 false＝失敗
	 */
	private boolean parseJsonObject(String jsonStr) {
		// result turns false only for a version other than "1.0"; every other failure returns
		// false directly.
		boolean result = true;

		//返値JSONパース
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			// Unparseable text returns before any field is cleared, so the previous values remain.
			return false;
		}

		//変数を初期化
		version = null;
		// Once the text is valid JSON every derived field is cleared, so a later false return
		// leaves new values mixed with nulls. requestToken and secretToken are not touched.
		access_token_value = null;
		access_token_created_at = 0;
		access_token_expired_at = 0;
		user_id = null;
		aws_access_key_id = null;
		aws_secret_access_key = null;
		aws_session_token = null;
		aws_expired_at = 0;
		dynamo_table_name = null;
		dynamo_hashkey_col = null;
		dynamo_hashkey_val = null;
		dynamo_secondarykey_col = null;
		dynamo_secondarykey_val = null;
		kinesis_stream = null;
		kinesis_hash = null;

		//バージョン
		version = jsonObject.optString("version");

		//アクセストークン
		if (version.equals("1.0")) {
			// A missing nested object fails the parse. A missing string leaf becomes "" through
			// optString, and a missing version also reads as "" and falls to the else branch.
			JSONObject accessTokenObject = jsonObject
					.optJSONObject("access_token");
			if (accessTokenObject == null) {
				return false;
			}
			access_token_value = accessTokenObject.optString("value");
			access_token_created_at = accessTokenObject.optLong("created_at");

			//ユーザ情報
			JSONObject userObject = jsonObject.optJSONObject("user");
			if (userObject == null) {
				return false;
			}
			user_id = userObject.optString("identifier");

			//AWS, Dynamo, 制御テーブルの設定値
			JSONObject awsObject = jsonObject.optJSONObject("aws");
			if (awsObject == null) {
				return false;
			}
			aws_access_key_id = awsObject.optString("access_key_id");
			aws_secret_access_key = awsObject.optString("secret_access_key");
			aws_session_token = awsObject.optString("session_token");

			//セッショントークン失効時間を算出
			String datetime = awsObject.optString("expired_at");
			// The expiry that isExpired checks comes from aws.expired_at, parsed as ISO 8601 and
			// kept as seconds since the epoch, while aws_expired_at stays 0.
			access_token_expired_at = DateUtils.parseISO8601Date(datetime).getTime() / 1000L;

			//dynamo
			JSONObject dynamoObject = awsObject.optJSONObject("dynamo");
			if (dynamoObject == null) {
				return false;
			}

			//制御テーブル
			JSONObject controlObject = dynamoObject.optJSONObject("control");
			if (controlObject == null) {
				return false;
			}

			//テーブル名
			dynamo_table_name = controlObject.optString("table_name");

			//hash_key/secondary_key
			/**
			"hash_key": {
			"column_name": "hash_key",
			"value": "BA-00000000-0000-4000-8000-FFFFFFFFFFFF"
			},
			"secondary_key": {
			"column_name": "secondary_key",
			"value": "abcd"
			}
			 */
			JSONObject hashKeyObject = controlObject.optJSONObject("hash_key");
			JSONObject secondaryKeyObject = controlObject.optJSONObject("secondary_key");
			// Both key objects are required, and either one missing fails the whole parse.
			if (hashKeyObject == null || secondaryKeyObject == null) {
				return false;
			}

			//hash_key値
			dynamo_hashkey_col = hashKeyObject.optString("column_name");
			dynamo_hashkey_val = hashKeyObject.optString("value");
			//secondary_key値
			dynamo_secondarykey_col = secondaryKeyObject.optString("column_name");
			dynamo_secondarykey_val = secondaryKeyObject.optString("value");

			//kinesis stream/hash
			JSONObject kinesisObject = awsObject.optJSONObject("kinesis");
			if (kinesisObject == null) {
				return false;
			}
			kinesis_stream = kinesisObject.optString("stream");
			kinesis_hash = kinesisObject.optString("hash");
		} else {
			//未知のバージョンなのでエラーにする
			result =  false;
		}

		return result;

	}

}
