/*
 * Supplies the AWS SDK with session credentials from the shared Activation instance, reactivating
 * first when they end within 12 hours.
 */
package com.galdelia.aws;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

/**
 * AWSからの接続のために、AWS API用Activationの保持
 *
 */
public class CustomCredentialProvider implements AWSCredentialsProvider {

    /**
     * 認証用情報を取得
     *
     * @return AWS認証用情報（AWSCredentials）
     */
    @Override
    public AWSCredentials getCredentials() {
        Activation activation = Activation.getInstance();
        if (activation != null) {
            // refresh may replace the fields before they are read here, and without an instance
            // the SDK receives null.
            refresh();
            return new BasicSessionCredentials(activation.aws_access_key_id,
                    activation.aws_secret_access_key,
                    activation.aws_session_token);
        }
        return null;
    }

    /**
     * Activationの再取得
     *
     */
    @Override
    public void refresh() {
        Activation activation = Activation.getInstance();
        //有効期限切れの場合、Activationの再取得を行う
        if (activation != null && activation.requestToken != null
                && activation.secretToken != null) {
            // Reactivation needs both tokens, which an instance made by execute carries.
            if (activation.isExpired()) {
                // Failures are only logged, so getCredentials then returns whatever credentials
                // were held before.
                try {
                    activation.activate();
                } catch (Exception ex) {
                    Log.d(CustomCredentialProvider.class.getName(), "Activation refresh error", ex);
                }
            }
        }
    }
}
