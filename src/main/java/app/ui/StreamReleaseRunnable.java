package app.ui;

import com.gartalin.service.VireStream;

//Runnable that releases the stream's init semaphore
public final class StreamReleaseRunnable implements Runnable {
	private VireStream stream;
	
	public StreamReleaseRunnable( VireStream _stream ) { stream = _stream; }
	
	public final void run() {
		// Each run releases one permit, so running it twice releases two.
		VireStream.getInitSemaphore( stream ).release();
	}
}
