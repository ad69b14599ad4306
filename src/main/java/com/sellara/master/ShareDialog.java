package com.sellara.master;

public class ShareDialog {
    /**
     * Receives the outcome of a share.
     */
    public interface ShareLisenter {
        void resultMessage(int type);
    }
}
