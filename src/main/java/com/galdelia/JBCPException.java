/*
 * Checked base exception of the SDK, so callers must catch or declare it. Each instance carries an
 * integer code, read through getCode, and a message. The codes are the constants here: 0 for
 * success, 1000 to 1014 for specific failures and 9999 for a system error. The deprecated
 * misspelled constants share 1005, 1006 and 1008 with their correctly spelled replacements.
 * Subclasses such as BleScannerException and JBCPLogException pass their codes through these
 * constructors.
 */
package com.galdelia;

/**
 * BLEスキャナSDKにおいての基底例外クラスです。
 * <br>
 * ただし java.lang.Exceptionを拡張しているということは RuntimeException ではないのでTry&Catchが必要です。
 */
public class JBCPException extends Exception {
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

    public static final int BLUETOOTH_LE_ADAPTER_IS_NULL = 1011;

    /**
     * Bluetooth LE が有効ではない場合のエラーコードです。
     */
    public static final int BLUETOOTH_LE_ADAPTER_NOT_STATE_ON = 1012;

    /**
     * AIDLでRemoteExceptionが発生した場合のエラーコードです。
     */
    public static final int REMOTE_EXCEPTION = 1013;

    /**
     * このSDK内でJSON解析中にエラーが発生した場合のエラーコードです。
     */
    public static final int JSON_EXCETPION = 1014;

    public static final int SYSTEM_ERROR = 9999;

    private static final long serialVersionUID = 1L;
    /**
     * Starts as SUCCESS, but every constructor overwrites it with the given code.
     */
    private int exceptionCode = SUCCESS;
    /**
     * Set only by the three-argument constructor and null otherwise; it is kept apart from the
     * stack trace that Throwable records itself.
     */
    private StackTraceElement[] stackTraceElement = null;

    public JBCPException(final int resultCode) {
        // Passes an empty message, so for this form getMessage returns an empty string rather than
        // null.
        super("");
        this.exceptionCode = resultCode;
    }

    public JBCPException(final int resultCode, final String message) {
        super(message);
        this.exceptionCode = resultCode;
    }

    public JBCPException(final int resultCode, final String message,
            final StackTraceElement[] stackTraceElement) {
        super(message);
        this.exceptionCode = resultCode;
        this.stackTraceElement = stackTraceElement;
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
