/*
 * Pairs each SDK error case with the JBCPException code reported to callers and an English
 * message. Several constants share one code: ILLEGAL_URL, TIMEOUT_ERROR and IO_ERROR all carry
 * NETWORK_ERROR, for example. A code alone therefore does not identify the constant; compare
 * constants when the exact case matters. JBCPScanService.startScan returns the code of the two
 * Bluetooth constants as its result.
 */
package com.galdelia.util;

import com.galdelia.JBCPException;

/**
 * SDKが返すエラーのコードとメッセージです。
 */
public enum UtilMessage {
    BLUETOOTH_LE_NOT_SUPPORTED(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, "Bluetooth LE is not supported on this device"),
    BLUETOOTH_LE_NOT_ENABLED(JBCPException.BLUETOOTH_LE_NOT_ENABLED, "Bluetooth is not enabled"),
    GPS_NOT_AUTHORIZED(JBCPException.GPS_NOT_AUTHORIZED, "Location permission is not granted"),
    BLUETOOTH_LE_ADAPTER_IS_NULL(JBCPException.BLUETOOTH_LE_ADAPTER_IS_NULL, "Bluetooth LE scanner is not available"),
    REMOTE_EXCEPTION(JBCPException.REMOTE_EXCEPTION, "Remote service call failed"),
    JSON_EXCEPTION(JBCPException.JSON_EXCETPION, "JSON parse error"),
    START_SCAN_FAILED(JBCPException.START_SCAN_FAILED, "Failed to start the scan"),
    JBCPSERVICE_IS_NULL(JBCPException.NOT_INITIALIZE_YET, "JBCP service is not bound"),
    ILLEGAL_LOG_DATA(JBCPException.ILLEGAL_LOG_DATA, "Illegal log data"),
    TOO_FREQUENT_LOG(JBCPException.TOO_FREQUENT_LOG, "Logs must be at least 1 second apart"),
    ILLEGAL_ACTIVATION_DATA(JBCPException.INVALID_ACTIVATION_KEY, "Illegal activation data"),
    /**
     * PARAMETER_ERROR and AUTHENTICATION_ERROR carry the same code as ILLEGAL_ACTIVATION_DATA.
     */
    PARAMETER_ERROR(JBCPException.INVALID_ACTIVATION_KEY, "Activation request parameter error"),
    ILLEGAL_URL(JBCPException.NETWORK_ERROR, "Illegal activation URL"),
    AUTHENTICATION_ERROR(JBCPException.INVALID_ACTIVATION_KEY, "Authentication error"),
    TIMEOUT_ERROR(JBCPException.NETWORK_ERROR, "Activation timed out"),
    IO_ERROR(JBCPException.NETWORK_ERROR, "Network I/O error"),
    SYSTEM_ERR_IN_ACTIVATION(JBCPException.SYSTEM_ERROR, "System error in activation"),
    AWS_CLIENT_ERROR(JBCPException.SYSTEM_ERROR, "AWS client error"),
    AWS_CLOUDFRONT_ERROR(JBCPException.SYSTEM_ERROR, "Events download failed"),
    /**
     * This constant carries the code JBCPException.DB_ERROR, whereas the constant DB_ERROR below
     * carries SYSTEM_ERROR. Constant name and code name do not line up here.
     */
    ILLEGAL_EVENT_DATA(JBCPException.DB_ERROR, "Event data is missing or illegal"),
    DB_ERROR(JBCPException.SYSTEM_ERROR, "Event data could not be stored");

    private final int code;
    private final String message;

    UtilMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the English message text paired with the code.
     */
    public String getString() {
        return message;
    }
}
