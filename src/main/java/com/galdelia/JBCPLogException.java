/*
 * Checked exception for failures while sending logs; both constructors forward the result code and
 * optional message to JBCPException.
 */
package com.galdelia;

/**
 * ログ送信時に発生する例外です。
 */
public class JBCPLogException extends JBCPException {
    /**
     * JSON解析中にエラーが発生した場合のエラーコードです。
     * @see JBCPException#getCode()
     */
    public static final int CODE = 500;

    public JBCPLogException(final int resultCode, final String jsonMessage) {
        super(resultCode, jsonMessage);
    }

    public JBCPLogException(final int resultCode) {
        super(resultCode);
    }
}
