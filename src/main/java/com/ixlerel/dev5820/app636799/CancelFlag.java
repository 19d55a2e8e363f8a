package com.ixlerel.dev5820.app636799;

/**
 * A Cancelable that is only a flag: cancel is called on one thread and read by the job on another.
 */
public class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
