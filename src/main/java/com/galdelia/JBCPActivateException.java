/*
 * Checked exception for activation failures that hands its result code and message unchanged to
 * JBCPException.
 */
package com.galdelia;

/**
 * BLEスキャナSDKにおいてアクティベーションに関連するExceptionです。
 *
 * @see JBCPException
 */
public class JBCPActivateException extends JBCPException {
    public JBCPActivateException(final int resultCode, final String jsonMessage) {
        super(resultCode, jsonMessage);
    }
}
