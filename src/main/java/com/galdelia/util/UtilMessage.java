package com.galdelia.util;

/**
 * SDKが返すエラーのコードとメッセージです。
 */
public enum UtilMessage {
    BLUETOOTH_LE_NOT_SUPPORTED(1005, "Bluetooth LE is not supported on this device"),
    BLUETOOTH_LE_NOT_ENABLED(1006, "Bluetooth is not enabled"),
    GPS_NOT_AUTHORIZED(1008, "Location permission is not granted"),
    BLUETOOTH_LE_ADAPTER_IS_NULL(1011, "Bluetooth LE scanner is not available"),
    REMOTE_EXCEPTION(1013, "Remote service call failed"),
    JSON_EXCEPTION(1014, "JSON parse error"),
    START_SCAN_FAILED(1007, "Failed to start the scan"),
    JBCPSERVICE_IS_NULL(1001, "JBCP service is not bound"),
    ILLEGAL_LOG_DATA(1009, "Illegal log data"),
    TOO_FREQUENT_LOG(1010, "Logs must be at least 1 second apart"),
    ILLEGAL_ACTIVATION_DATA(1000, "Illegal activation data"),
    PARAMETER_ERROR(1000, "Activation request parameter error"),
    ILLEGAL_URL(1003, "Illegal activation URL"),
    AUTHENTICATION_ERROR(1000, "Authentication error"),
    TIMEOUT_ERROR(1003, "Activation timed out"),
    IO_ERROR(1003, "Network I/O error"),
    SYSTEM_ERR_IN_ACTIVATION(9999, "System error in activation"),
    AWS_CLIENT_ERROR(9999, "AWS client error"),
    AWS_CLOUDFRONT_ERROR(9999, "Events download failed"),
    ILLEGAL_EVENT_DATA(1002, "Event data is missing or illegal"),
    DB_ERROR(1002, "Event data could not be stored");

    private final int code;
    private final String message;

    UtilMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return message;
    }
}
