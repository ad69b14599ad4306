/*
 * Unchecked counterpart of JBCPException, so callers need no throws clause; it carries an integer
 * code, read through getCode, and a message. It defines the same code values for 0, 1000 to 1010
 * and 9999, but none for 1011 to 1014. The deprecated misspelled aliases hold 1005, 1006 and 1008.
 */
package com.galdelia;

/**
 * BLEスキャナSDKにおいての　RuntimeException です。
 */
public class JBCPRuntimeException extends RuntimeException {
    public static final int SUCCESS = 0;
    public static final int INVALID_ACTIVATION_KEY = 1000;
    public static final int NOT_INITIALIZE_YET = 1001;
    public static final int DB_ERROR = 1002;
    public static final int NETWORK_ERROR = 1003;
    public static final int ACCESS_TOKEN_EXPIRED = 1004;
    public static final int BLUETOOTH_LE_NOT_SUPPORTED = 1005;
    public static final int BLUETOOTH_LE_NOT_ENABLED = 1006;
    public static final int START_SCAN_FAILED = 1007;
    public static final int GPS_NOT_AUTHORIZED = 1008;
    public static final int ILLEGAL_LOG_DATA = 1009;
    public static final int TOO_FREQUENT_LOG = 1010;

    public static final int SYSTEM_ERROR = 9999;
    private static final long serialVersionUID = 1L;
    /**
     * Both constructors overwrite this, so it holds SUCCESS only when a caller passes 0.
     */
    private int exceptionCode = SUCCESS;

    public JBCPRuntimeException(final int resultCode) {
        // The code-only form uses an empty message, so getMessage returns an empty string, not
        // null.
        super("");
        this.exceptionCode = resultCode;
    }


    public JBCPRuntimeException(final int resultCode, final String message) {
        super(message);
        this.exceptionCode = resultCode;
    }


    public int getCode() {
        return this.exceptionCode;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * もしGPS権限がない場合のエラーコードです。
     * @deprecated 代わりに{@link JBCPException#GPS_NOT_AUTHORIZED}を使用してください。
     */
    @Deprecated
    public static final int GPS_NOT_AUTHRIZED = 1008;

    /**
     * Bluetooth LE がサポート外の場合のエラーコードです。
     * @deprecated 代わりに{@link JBCPException#BLUETOOTH_LE_NOT_SUPPORTED}を使用してください。
     */
    @Deprecated
    public static final int BLUTOOTHLE_NOT_SUPPORTED = 1005;

    /**
     * Bluetooth LE が有効ではない場合のエラーコードです。
     * @deprecated 代わりに{@link JBCPException#BLUETOOTH_LE_NOT_ENABLED}を使用してください。
     */
    @Deprecated
    public static final int BLUTOOTHLE_NOT_ENABLED = 1006;
}
