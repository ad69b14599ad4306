/*
 * Single callback that receives an exception raised while scanning runs.
 */
package com.galdelia;

/**
 * スキャン中に発生した例外を受け取るリスナーです。
 */
public interface JBCPExceptionListener {
    void catchException(JBCPException e);
}
