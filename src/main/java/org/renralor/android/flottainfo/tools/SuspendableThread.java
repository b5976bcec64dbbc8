package org.renralor.android.flottainfo.tools;

/**
 * Pausing is cooperative: the flag does nothing unless run() calls waitIfSuspended.
 */
public class SuspendableThread extends Thread {
	
	private Object mPauseLock = new Object();
    private boolean mPaused;

    public void suspendThread() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    public void resumeThread() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    protected void waitIfSuspended() {
        synchronized (mPauseLock) {
            // The loop re-checks after every wakeup. An interrupt does not end the pause, so only
            // resumeThread releases a paused thread; the interrupt status is set again on the way out.
            boolean interrupted = false;
            while (mPaused) {
                try {
					mPauseLock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
