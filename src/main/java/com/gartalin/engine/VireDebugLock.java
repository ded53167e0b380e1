package com.gartalin.engine;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class VireDebugLock extends ReentrantLock {
	
	public VireDebugLock() {
		// Fair lock, so waiting threads acquire it in arrival order.
		super(true);
	}
	
	@Override
	public void lock() {
		try {
			// Waits at most five seconds. On timeout it prints the caller's stack, then the
			// owner's, and calls VireJNI.killEngine.
			if (!tryLock(5L, TimeUnit.SECONDS)) {
				Log.e("VireDebugLock", "Lock timed out");
				Throwable t = new Throwable();
				t.printStackTrace();
				
				Log.e("VireDebugLock", "Owner stack trace");
				Thread owner = getOwner();
				if (owner != null) {
					t.setStackTrace(owner.getStackTrace());
					t.printStackTrace();
				}
				
				VireJNI.killEngine();
			}
		} catch (InterruptedException e) {
			// An interrupt does not end the wait: the lock is taken, and the interrupt kept for
			// the caller.
			super.lock();
			Thread.currentThread().interrupt();
		}
	}
}
