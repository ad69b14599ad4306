/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): a Kinesis client for
 * PutRecords, signed with aws-android-sdk-core's AWS4Signer and sent as JSON over HTTP(S).
 */
package com.amazonaws.services.kinesis;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.util.AwsHostNameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonKinesisClient implements AmazonKinesis {
    private static final String TARGET = "Kinesis_20131202.PutRecords";
    private static final String CONTENT_TYPE = "application/x-amz-json-1.1";

    private final AWSCredentialsProvider credentialsProvider;
    private final ClientConfiguration configuration;
    private URI endpoint = URI.create("https://kinesis.us-east-1.amazonaws.com");

    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
        this.credentialsProvider = credentialsProvider;
        this.configuration = configuration;
    }

    /**
     * A host given without a scheme is not completed here, unlike the SDK client, which prefixes
     * the protocol from its client configuration.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = URI.create(endpoint);
    }

    @Override
    public PutRecordsResult putRecords(PutRecordsRequest putRecordsRequest) throws AmazonClientException {
        byte[] body;
        try {
            body = toJson(putRecordsRequest).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new AmazonClientException("Unable to marshall PutRecords", e);
        }

        DefaultRequest<PutRecordsRequest> request = new DefaultRequest<PutRecordsRequest>(putRecordsRequest, "AmazonKinesis");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(endpoint);
        request.addHeader("X-Amz-Target", TARGET);
        request.addHeader("Content-Type", CONTENT_TYPE);
        request.setContent(new ByteArrayInputStream(body));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("kinesis");
        signer.setRegionName(AwsHostNameUtils.parseRegionName(endpoint.getHost(), "kinesis"));
        signer.sign(request, credentialsProvider.getCredentials());

        // Each call makes a single HTTP attempt, unlike the SDK client, which retries failed
        // requests under its retry policy.
        HttpURLConnection conn = null;
        try {
            URL url = endpoint.resolve("/").toURL();
            if (configuration.getProxyHost() != null && configuration.getProxyPort() > 0) {
                conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(configuration.getProxyHost(), configuration.getProxyPort())));
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(configuration.getConnectionTimeout());
            conn.setReadTimeout(configuration.getSocketTimeout());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            String text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status >= 400) {
                // An error reply becomes a plain AmazonServiceException whose message is the raw
                // body, with no error code, unlike the SDK client, which unmarshalls it into typed
                // Kinesis exceptions.
                AmazonServiceException e = new AmazonServiceException(text);
                e.setStatusCode(status);
                e.setServiceName("AmazonKinesis");
                throw e;
            }
            return fromJson(new JSONObject(text));
        } catch (IOException | JSONException e) {
            throw new AmazonClientException("Unable to execute PutRecords: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject toJson(PutRecordsRequest request) throws JSONException {
        JSONArray records = new JSONArray();
        for (PutRecordsRequestEntry entry : request.getRecords()) {
            ByteBuffer data = entry.getData().duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            records.put(new JSONObject()
                    .put("Data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("PartitionKey", entry.getPartitionKey()));
        }
        return new JSONObject().put("StreamName", request.getStreamName()).put("Records", records);
    }

    private static PutRecordsResult fromJson(JSONObject json) {
        List<PutRecordsResultEntry> entries = new ArrayList<PutRecordsResultEntry>();
        JSONArray records = json.optJSONArray("Records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            PutRecordsResultEntry entry = new PutRecordsResultEntry();
            // Only ErrorCode is read from each entry; SequenceNumber, ShardId and ErrorMessage
            // stay unset, unlike the SDK, which fills them.
            entry.setErrorCode(record.optString("ErrorCode", null));
            entries.add(entry);
        }
        PutRecordsResult result = new PutRecordsResult();
        result.setFailedRecordCount(json.optInt("FailedRecordCount"));
        result.setRecords(entries);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = stream.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
