/*
 * Checked exception for scan failures in the BLE scanner SDK; both constructors pass the integer
 * result code and optional message to JBCPException.
 */
package com.galdelia;

/**
 * BLEスキャナSDKにおいてスキャン処理に関連するExceptionです。
 *
 * @see JBCPException
 */
public class BleScannerException extends JBCPException {
    /**
     * JSON解析中にエラーが発生した場合のエラーコードです。
     */
    public static final int CODE = 500;

    public BleScannerException(final int resultCode, final String jsonMessage) {
        super(resultCode, jsonMessage);
    }

    public BleScannerException(final int resultCode) {
        super(resultCode);
    }
}
