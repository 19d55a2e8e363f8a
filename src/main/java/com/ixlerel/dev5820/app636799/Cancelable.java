package com.ixlerel.dev5820.app636799;

/**
 * A job that can be asked to stop. The job polls isCancelled and stops at its next check.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
