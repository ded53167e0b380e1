/*
 * Keeps a volatile paused flag that onPause and onResume set through notification. notification
 * reads a pause bit from its argument while holding a lock. The constants name array indexes,
 * thread ids and bit masks, 1, 2 and 4, for three threads.
 */
package com.gartalin.engine;

import java.util.concurrent.locks.Lock;

public class VireWatchdogThread extends Thread
{
	public final static int RENDER_STARTS_INDEX = 0; 
	public final static int RENDER_ENDS_INDEX = 1; 

	public final static int UI_THREAD = 0;
	public final static int RENDER_THREAD = 1;
	public final static int ENGINE_THREAD = 2;

	public final static int MAX_THREADS = 3;
	
	public final static int UI_THREAD_BIT = 1 << UI_THREAD;
	public final static int RENDER_THREAD_BIT = 1 << RENDER_THREAD;
	public final static int ENGINE_THREAD_BIT = 1 << ENGINE_THREAD;

	private volatile boolean paused;
	private Lock stateLock = new VireDebugLock();

	public VireWatchdogThread()
	{
	}

	@Override
	public void run()
	{
	}

	public static void onEngineRestart()
	{
		
	}

	public static void onEngineInitDone()
	{
		
	}

	public void notification( int engine_event, final int arg )
	{
        this.stateLock.lock();

        // Only bit 0x00010000 of arg matters, and engine_event is ignored. onPause passes
        // 0x00010001, which has the bit set and pauses; onResume passes 0, which clears it.
        boolean pause_req = 0 != (arg & 0x00010000);

        if (pause_req)
        {
            this.paused = true;
        }
        
        // Waking-up
        else
        {
            this.paused = false;
        }
        
        this.stateLock.unlock();
	}

    public void onResume()
    {
        this.notification(0, 0);
    }

	
    public void onPause()
    {
        this.notification(0, 0x00010001);
    }
}
