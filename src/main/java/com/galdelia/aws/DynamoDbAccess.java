/*
 * Keeps a local copy of event data in step with a remote source. It reads a control record from a
 * DynamoDB table named by the activation settings and decides whether the cached events are out of
 * date. If they are, it downloads them either as one gzipped JSON file from a URL or as string
 * fragments joined across paged DynamoDB queries. One shared instance is made by open and used by
 * the static entry points. updateEventData runs the steps in order: getLastUpdated, then
 * getControlDataSub, shouldBeUpdated, a download path and finally saveEvent. EventDataManager
 * parses the JSON into the event map, stores it encrypted in a file and reloads it from that file
 * on first read.
 */
package com.galdelia.aws;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.service.Event;
import com.galdelia.service.EventManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamoDbAccess {

	/**
	 * Stays null until open is called; the static methods read its fields, so calling them before
	 * open throws NullPointerException.
	 */
	private static DynamoDbAccess dynamoDbAccess = null;

	private final Object lockObject = new Object();

	/**
	 * Owns the parsed event map and its encrypted file; every download path hands its JSON to it
	 * through saveEvent.
	 */
	EventDataManager eventDataManager = null;
	
	private Context context;
	private JBCPManager jbcpManager;
	private Activation activation;

	/**
	 * Holds encrypted JSON of the form {"last_updated": n}, where n is the control record's
	 * modified value at the last successful save.
	 */
	private static final String EVENTS_CTL_FILE = "jbcp_events_ctl";
	/**
	 * Holds the encrypted events JSON written by EventDataManager.updateEventData and read back by
	 * extractEventFromFile.
	 */
	public static final String EVENTS_DATA_FILE = "jbcp_events_data";
	
	/**
	 * Starts at -1, so any remote modified value of 0 or more counts as newer until a save
	 * succeeds.
	 */
	private long eventsLastUpdated;
	private boolean eventsEnabled;
	private String eventsTableName;
	private String eventsHashKeyCol;
	private String eventsHashKeyVal;
	private String eventsSecondaryCol;
	private String eventsSecondaryVal;
	/**
	 * Copied from the control record's "modified" attribute and compared with eventsLastUpdated in
	 * shouldBeUpdated.
	 */
	private long eventsModified;
	private String eventsVersion;
	private String eventsRequestToken;
	private String eventsUpdateVersion;
	/**
	 * Only checked for emptiness here; a present but empty set makes the control data invalid.
	 */
	private List<String> eventsS3Buckets;
	private String eventsS3Key;
	/**
	 * When this is non-null, events come from this URL instead of from a query on eventsTableName.
	 */
	private String cloudFrontUrl;
	
	private DynamoDbAccess(Context context, JBCPManager jbcpManager, Activation activation) {
		this.context = context;
		this.jbcpManager = jbcpManager;
		this.activation = activation;
		this.eventsLastUpdated = -1;
		this.eventsEnabled = true;
		this.eventsTableName = null;
		this.eventsHashKeyCol = null;
		this.eventsHashKeyVal = null;
		this.eventsSecondaryCol = null;
		this.eventsSecondaryVal = null;
		this.eventsModified = -1;
		this.eventsVersion = null;
		this.eventsRequestToken = null;
		this.eventsUpdateVersion = null;
		this.eventDataManager = new EventDataManager(context);
	}
	
	public static final String TAG = "DynamoDbAccess";

	//DynamoDBのエンドポイントURL
	private static String endpoint = "https://dynamodb.ap-northeast-1.amazonaws.com";

	/**
	 * Read each time a client is built, so a change applies to the next query.
	 */
	public static void setEndpoint(String endpoint) {
		DynamoDbAccess.endpoint = endpoint;
	}
	
	public static DynamoDbAccess getInstance() {
		return dynamoDbAccess;
	}

	/**
	 * Only the first call creates the instance; later calls are ignored, so the first context,
	 * manager and activation stay in use.
	 */
	public static void open(Context mContext, JBCPManager manager, Activation mActivation) {
		if (dynamoDbAccess == null) {
			dynamoDbAccess = new DynamoDbAccess(mContext, manager, mActivation);
		}
	}

	/**
	 * The proxy host is set only when non-null and the port only when positive; the connection
	 * timeout is 12 seconds.
	 */
	private ClientConfiguration getConfig() {
		ClientConfiguration config = new ClientConfiguration();
		if (JBCPManager.getProxyUrl() != null) {
			config.setProxyHost(JBCPManager.getProxyUrl());
		}
		if (JBCPManager.getProxyPort() > 0) {
			config.setProxyPort(JBCPManager.getProxyPort());
		}
		config.setConnectionTimeout(12000);
		return config;
	}

	/**
	 * Builds a new client on every call, so each page of a query reads the current endpoint and
	 * proxy settings.
	 */
	private AmazonDynamoDBClient getDynamoDBClient() {
		ClientConfiguration config = getConfig();
		AWSCredentialsProvider provider = new CustomCredentialProvider();
		
		AmazonDynamoDBClient dynamoDB = new AmazonDynamoDBClient(provider, config);
		
		dynamoDB.setEndpoint(endpoint);
		return dynamoDB;
	}

	static public void close() {
		//　現在のところClose処理なし
	}

	/**
	 * Returns null on success, otherwise the error.
	 */
	static private JBCPException getControlData() {
		return dynamoDbAccess.getControlDataSub();
	}

	/**
	 * If decrypting gives null, the field keeps its previous value; unparseable JSON resets it to
	 * -1, which forces the next comparison to treat the remote data as newer.
	 */
	private void getLastUpdated() {
		String ctl = Util.readFile(context, EVENTS_CTL_FILE);
		ctl = Util.decrypt(ctl);
		try {
			if (ctl != null) {
				JSONObject ctlObj = new JSONObject(ctl);
				this.eventsLastUpdated = ctlObj.isNull("last_updated") ? -1L : ctlObj.getLong("last_updated");
			}
		} catch (JSONException e) {
			this.eventsLastUpdated = -1L;
		}
	}

	/**
	 * Queries the control table with equality on both keys from the activation, 50 items per page,
	 * and keeps the last item returned over all pages. It returns DB_ERROR when no item is found,
	 * when the item is disabled, or when events_s3_buckets is present but empty. It returns
	 * SYSTEM_ERROR when the AWS client fails.
	 */
	private JBCPException getControlDataSub() {
		JBCPException e;
		Util.logD(TAG, "read Control Data");

		String dynamo_table_name = activation.dynamo_table_name;
		String dynamo_hash_key_col = activation.dynamo_hashkey_col;
		String dynamo_hash_key_val = activation.dynamo_hashkey_val;
		String dynamo_secondary_key_col = activation.dynamo_secondarykey_col;
		String dynamo_secondary_key_val = activation.dynamo_secondarykey_val;

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();

		Condition hashCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(dynamo_hash_key_val));

		keyConditions.put(dynamo_hash_key_col, hashCondition);

		Condition secondaryKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(dynamo_secondary_key_val));
		keyConditions.put(dynamo_secondary_key_col, secondaryKeyCondition);

			/* DynamoDBへQueryリクエスト開始 */
		Map<String, AttributeValue> controlMap = null;
		Map<String, AttributeValue> lastKeyEvaluated = null;

		try {
			do {
				QueryRequest queryRequest = new QueryRequest()
						.withTableName(dynamo_table_name)
						.withKeyConditions(keyConditions)
						.withScanIndexForward(true)
						.withLimit(50)
						.withExclusiveStartKey(lastKeyEvaluated);
				AmazonDynamoDBClient dynamoDB = getDynamoDBClient();
				QueryResult result = dynamoDB.query(queryRequest);
				// Each item overwrites the previous one, so if several match, the last one in
				// ascending key order wins.
				for (Map<String, AttributeValue> item : result.getItems()) {
					controlMap = item;
				}
				lastKeyEvaluated = result.getLastEvaluatedKey();
			} while (lastKeyEvaluated != null);
		} catch (AmazonClientException ex) {
			ex.printStackTrace();
			e = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
			e.initCause(ex);
			return e; //withError
		}

		// DynamoDBに未登録のEVENT MAPデータまたは無効のEVENT MAPデータの場合、エラー
		if (controlMap == null) {
			e = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		} else {
			// NULL可能項目はeventsEnabledを先にチェック
			String enabled = safeGet(controlMap, "enabled");
			// An absent "enabled" counts as enabled; any value other than "1", such as "0" or
			// "true", disables the data.
			this.eventsEnabled = enabled == null || enabled.equals("1");

			if (!this.eventsEnabled) {
				// enabledフラグ=0の場合、エラーとして処理

				e = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
			} else {

				// Precondition: the control item must carry each of these attributes, because get
				// returns null for a missing one and getS is then called on it.
				this.eventsTableName = controlMap.get("events_table_name").getS();
				this.eventsHashKeyCol = controlMap.get("events_hash_key_name").getS();
				this.eventsHashKeyVal = controlMap.get("events_hash_key_value").getS();
				this.eventsSecondaryCol = controlMap.get("events_secondary_key_name").getS();
				this.eventsSecondaryVal = controlMap.get("events_secondary_key_prefix").getS();
				// The number is parsed with Integer.valueOf, so "modified" must fit in an int
				// before it is widened to long.
				this.eventsModified = Integer.valueOf(controlMap.get("modified").getN());

				this.eventsRequestToken = controlMap.get("request_token").getS();
				this.eventsUpdateVersion = controlMap.get("update_version").getS();
				this.eventsVersion = controlMap.get("version").getS();

				this.eventsS3Buckets = safeGetList(controlMap, "events_s3_buckets");
				// A missing attribute yields null and is accepted; only a set with zero entries is
				// rejected.
				if (this.eventsS3Buckets != null && this.eventsS3Buckets.size() == 0) {
					e = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
				} else {

					this.eventsS3Key = safeGet(controlMap, "events_s3_key");
					this.cloudFrontUrl = safeGet(controlMap, "events_url");
					e = null;
				}
			}
		}

		return e;
	}

	/**
	 * Returns null when the key is absent or when the attribute holds no string value.
	 */
	String safeGet(Map<String, AttributeValue> controlMap, String key) {
		AttributeValue attribute = controlMap.get(key);
		return attribute != null ?  attribute.getS() : null;
	}

	List<String> safeGetList(Map<String, AttributeValue> controlMap, String key) {
		AttributeValue attribute = controlMap.get(key);
		return attribute != null ?  attribute.getSS() : null;
	}

	/**
	 * Calling isEventExists first triggers the lazy file load, so the following getEventMap
	 * returns the map loaded from disk when memory was empty.
	 */
	static public Map<String, List<Event>> getLatestBeaconEventMap() throws JBCPException {

		if (!dynamoDbAccess.eventDataManager.isEventExists()) {
			// 未取得の場合はエラーにする
			throw new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}

		return dynamoDbAccess.eventDataManager.getEventMap();
	}

	static public JBCPException updateEventData() {
		return dynamoDbAccess.updateEventDataSub();
	}

	// Without a listener, update only when the remote data is newer; otherwise the listener decides.
	private boolean shouldBeUpdated() {
		// For example, with modified 500 and lastUpdated -1, alreadyNewest is false and, without a
		// listener, the method returns true.
		if (jbcpManager.getShouldUpdateEventsListener() == null) {
			return this.eventsModified > this.eventsLastUpdated;
		} else {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("lastUpdatedAt", this.eventsLastUpdated);
			info.put("alreadyNewest", this.eventsModified <= this.eventsLastUpdated);
			return jbcpManager.getShouldUpdateEventsListener().shouldUpdate(info);
		}
	}

	/**
	 * The order matters: the saved timestamp must be loaded before shouldBeUpdated compares it,
	 * and the download paths use the fields filled in by getControlData. The method returns null
	 * when no update is needed.
	 */
	private JBCPException updateEventDataSub() {

		getLastUpdated();

		JBCPException error = getControlData();
		if(error == null){

			if (shouldBeUpdated()) {
				// If the control record has an events_url, the file download is used and the
				// events table is not queried.
				if (this.cloudFrontUrl != null) {
					error = getDynamoDbEventsCloudFront(this.cloudFrontUrl);
				} else {
					error = getDynamoDbEvents();
				}
			}

		}

		return error;
	}

	static public boolean isEventExists() {
		return dynamoDbAccess.eventDataManager.isEventExists();
	}

	/**
	 * The control file is written only after the events are parsed and stored. A failed save
	 * therefore leaves the old last_updated in place, and the next update tries again.
	 */
	private boolean saveEvent(String eventsJsonStr) {

		Util.logV(TAG, "events data=> " + eventsJsonStr);

		boolean updated = eventDataManager.updateEventData(eventsJsonStr);
		if (updated) {
			// control dataのlast_updated(modified)を保存（events dataが無事保存されていれば保存）
			String ctlInfo = "{\"last_updated\":" + this.eventsModified + "}";
			ctlInfo = Util.encrypt(ctlInfo);
			Util.writeFile(context, ctlInfo, EVENTS_CTL_FILE);
		}
		return updated;
	}

	/**
	 * Downloads the gzipped events JSON from the given URL, retrying up to three times.
	 */
	@Deprecated
	private JBCPException getDynamoDbEventsCloudFront(String urlString) {
		JBCPException error = null;
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			error = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
			error.initCause(e);
			return error;
		}

		// Up to three attempts are made; a successful save breaks out of the loop, otherwise error
		// holds the failure from the last attempt.
		for (int i = 0; i < 3; ++i) {
			try {
				HttpURLConnection connection;
				if (!JBCPManager.getProxyUrl().equals("")) {
					int port = JBCPManager.getProxyPort();
					if (port <= 0) {
						// Without a positive configured port, the HTTP proxy is reached on port
						// 80.
						port = 80;
					}
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(JBCPManager.getProxyUrl(), port));
					connection = (HttpURLConnection) url.openConnection(proxy);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}
				// 20 seconds to connect and 120 seconds to read the body.
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(120000);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.connect();
				// Any status other than 200 records a CloudFront error and lets the loop try
				// again.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					GZIPInputStream gzis = new GZIPInputStream(is);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					byte[] buf = new byte[1024];
					int len;
					// The whole gunzipped body is kept in memory until read returns -1, and is
					// then decoded as UTF-8.
					while ((len = gzis.read(buf)) >= 0) {
						baos.write(buf, 0, len);
					}
					gzis.close();

					String eventsJsonStr = new String(baos.toByteArray(), Charset.forName("UTF-8"));
					baos.close();

					// JSON that fails to parse is not saved and counts as a failed attempt, so the
					// download is repeated.
					if(saveEvent(eventsJsonStr)){
						error = null;
						break;
					}else {
						error = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
					}
				} else {
					error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLOUDFRONT_ERROR
							.getString());
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR
						.getString());
				error.initCause(e);
			} catch (IOException e) {
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR
						.getString());
				error.initCause(e);
			} catch (Exception e) {
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
				error.initCause(e);
			}
		}
		return error;
	}

	/**
	 * The hash key must match exactly and the secondary key must begin with the stored prefix;
	 * pages hold 200 items. Each item's "value" string is appended in ascending secondary-key
	 * order, so the fragments must be stored so that their keys sort in the order the JSON is
	 * split.
	 */
	private JBCPException getDynamoDbEvents() {

		JBCPException error;
		Util.logD(TAG, "read Events Data");

		Condition hashCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(eventsHashKeyVal));

		Condition secondaryKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
				.withAttributeValueList(new AttributeValue().withS(eventsSecondaryVal));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put(eventsHashKeyCol, hashCondition);
		keyConditions.put(eventsSecondaryCol, secondaryKeyCondition);

		/* DynamoDBへQueryリクエスト開始 */
		Map<String, AttributeValue> lastKeyEvaluated = null;

		String eventsJsonStr;

		try {
			eventsJsonStr = "";
			do {
				QueryRequest queryRequest = new QueryRequest()
						.withTableName(eventsTableName)
						.withKeyConditions(keyConditions)
						.withScanIndexForward(true)
						.withLimit(200)
						.withExclusiveStartKey(lastKeyEvaluated);
				AmazonDynamoDBClient dynamoDB = getDynamoDBClient();
				QueryResult result = dynamoDB.query(queryRequest);

				for (Map<String, AttributeValue> map : result.getItems()) {
					// An item whose "value" is not a string is skipped, while an item with no
					// "value" attribute ends up in the generic catch as DB_ERROR.
					String value = map.get("value").getS();
					if (value != null) {
						eventsJsonStr += value;
					}
				}

				// Reports progress once per page with that page's returned and scanned counts.
				jbcpManager.onProgressEventsRead(result.getCount(), result.getScannedCount());

				lastKeyEvaluated = result.getLastEvaluatedKey();

			} while (lastKeyEvaluated != null);

			// The joined string is parsed only once, after the last page; if no fragments were
			// found, the empty string fails to parse and DB_ERROR is returned.
			if(saveEvent(eventsJsonStr)){
				error = null;
			}else {
				error = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
			}
		} catch (AmazonClientException ex) {
			ex.printStackTrace();
			error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR
					.getString());
			error.initCause(ex);
		} catch (Exception e) {
			e.printStackTrace();
			error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
			error.initCause(e);
		}

		return error;
	}

	/**
	 * Keeps the event map in memory and backs it with the encrypted data file; writers and the
	 * first file load run under the manager's lock.
	 */
	class EventDataManager {
		Context context;
		boolean isExtracted = false;
		Map<String, List<Event>> eventMap;

		EventDataManager(Context context) {
			this.context = context;
		}

		/**
		 * After the first load, isExtracted stays true even if parsing failed. A missing or
		 * invalid file therefore leaves the map null until updateEventData succeeds.
		 */
		void extractEventFromFile() {
			if (!isExtracted) {
				synchronized (this) {
					String encryptedData = Util.readFile(context, EVENTS_DATA_FILE);
					String eventJsonStr = Util.decrypt(encryptedData);
					parseEventJson(eventJsonStr);
					isExtracted = true;
				}
			}
		}


		/**
		 * Parses before writing, so invalid JSON never replaces a good file on disk.
		 */
		boolean updateEventData(String eventJsonStr) {
			synchronized (this) {

				boolean valid = parseEventJson(eventJsonStr);
				if(valid){
					String encryptStr = Util.encrypt(eventJsonStr);
					Util.writeFile(context, encryptStr, EVENTS_DATA_FILE);
				}

				return valid;
			}
		}


		/**
		 * Null or empty input returns false without touching eventMap; eventMap changes only when
		 * parsing succeeds.
		 */
		boolean parseEventJson(String eventJsonStr) {
			boolean isSuccess = false ;
			if (eventJsonStr != null && !"".equals(eventJsonStr)) {
				EventManager eventManager = new EventManager(null);

				if (eventManager.parseJsonEvents(eventJsonStr)) {
					eventMap = eventManager.getBeaconEventMap();
					isSuccess = true;
				}
			}
			return isSuccess;
		}

		boolean isEventExists() {
			return getEventMap() != null;
		}

		/**
		 * The first read with an empty map falls back to loading from the data file.
		 */
		Map<String, List<Event>> getEventMap() {

			if (eventMap == null) {
				extractEventFromFile();
			}

			return eventMap;
		}

	}
}
