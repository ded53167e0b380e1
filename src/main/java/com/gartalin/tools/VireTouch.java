/*
 * Routes Android touch input from views into the native engine through a background worker thread.
 * event() runs on the caller's thread. It feeds every event to the scale and swipe detectors and
 * keeps one view as owner of the touch sequence. While a gesture is active it turns
 * primary-pointer events into cancels, then posts a copy of each event as a TouchEventTask.
 * handleEvent() maps a MotionEvent to the DOWN/UP/MOVE/CANCEL/OUTSIDE codes for
 * VireJNI.eventTouchInput and holds back repeat moves per pointer until resetTouch() runs.
 * startWorkerThread() must run before event(), because event() calls both detectors
 * unconditionally.
 */
package com.gartalin.tools;

import android.content.Context;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireRenderer;

import app.ui.TouchEventTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VireTouch
  {
    /**
     * Action codes passed to VireJNI.eventTouchInput; they equal the matching MotionEvent
     * constants, which getAndroidEventType relies on when mapping back.
     */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;
    public static final int OUTSIDE = 4;

	/**
	 * The three zoom codes 8, 9 and 10 all have this bit (8) set, so one mask test separates them
	 * from the basic codes 0 to 4.
	 */
	public static final int TOUCH_EVENT_ZOOM_BIT = 8;
	public static final int ZOOM_START = 8;
	public static final int ZOOM_END = 9;
	public static final int ZOOM = 10;

    /**
     * Keyed by pointer id and guarded by touchLock. An entry exists from DOWN until UP, CANCEL or
     * OUTSIDE. The value is true once a move has been forwarded and stays true until resetTouch()
     * runs.
     */
    private static volatile SparseBooleanArray pressedPointers = new SparseBooleanArray();
    /**
     * Newest held-back move per pointer; each entry is recycled when it is replaced or dropped, so
     * events stored here belong to this map.
     */
    private static volatile SparseArray<MotionEvent> pendingMotionEvents = new SparseArray<MotionEvent>();
    private static final Object touchLock = new Object();

    private static VireWorkerThread workerThread = null;
    private static VireRenderer renderer = null;

	/**
	 * activeViewId, activePointerId and touchInProgress describe the current sequence; while
	 * touchInProgress is set, event() swallows events from any other view.
	 */
	private static int activeViewId = -1;
	private static int activePointerId = -1;
	private static boolean touchInProgress = false;

	private static ScaleGestureDetector scaleDetector = null;
	private static MultiTouchSwipeDetector swipeDetector = null;
	/**
	 * cancelSent is set once a primary-pointer event was replaced by a cancel. gestureActive is
	 * set by a scale begin or a second pointer going down. Both are cleared on a new ACTION_DOWN
	 * and when the gesture ends.
	 */
	private static volatile boolean cancelSent = false;
	private static volatile boolean gestureActive = false;
	/**
	 * Cumulative scale since the last scale begin, e.g. factors 1.1 then 1.2 give 1.32.
	 */
	private static volatile float currentScale = 1.0f;

    public static void startWorkerThread(Context ctx)
      {
        // Both detectors are created here; event() dereferences them, so calling it before this or
        // after stopWorkerThread fails.
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        swipeDetector = new MultiTouchSwipeDetector(ctx, new SwipeListenerToken());

        // Posters block once more than 30 tasks are pending.
        workerThread = new VireWorkerThread(30);
        workerThread.startWork(Thread.NORM_PRIORITY);
      }

    public static void stopWorkerThread()
      {
        // Only signals the loop to end; it does not wait for the thread, so a batch already
        // drained may still run after this returns.
        workerThread.stopWork();
        swipeDetector = null;
        scaleDetector = null;
        workerThread = null;
      }

    public static void setRenderer(VireRenderer rndr)
      {
        renderer = rndr;
      }

    /**
     * Keeps every pointer entry but marks it not pressed, so the next move of each pointer is
     * forwarded instead of held, while isTouchActive() still reports true.
     */
    public static void resetTouch()
      {
        synchronized(touchLock)
          {
            int nSize = pressedPointers.size();
            for(int i = 0; i < nSize; i++)
              {
                int index = pressedPointers.keyAt(i);
                pressedPointers.put(index, false);
              }
          }
      }

    public static boolean event(int viewId, MotionEvent event)
      {
        int pointerId = -1;
		// Compared with the unmasked action, so only the first pointer's ACTION_DOWN matches;
		// ACTION_POINTER_DOWN carries a different code.
		int actionCode = event.getAction();
		if (actionCode == MotionEvent.ACTION_DOWN)
		  {
			pointerId = event.getPointerId(event.getActionIndex());
			// If another view still owns a sequence for the same pointer id, it first gets a
			// cancel through a recursive call; there the owner test passes, the cancel is posted
			// and touchInProgress is cleared.
			if (touchInProgress && activeViewId != viewId &&
				pointerId == activePointerId)
			  {
		        MotionEvent copy = MotionEvent.obtain(event);
                copy.setAction(MotionEvent.ACTION_CANCEL);
                event(activeViewId, copy);
			  }
		      // A new sequence starts with no gesture, so no earlier cancel keeps hiding events.
		      cancelSent = false;
			  gestureActive = false;
		  }

		// The detectors see every event, including ones swallowed just below for non-owning views.
		scaleDetector.onTouchEvent(event);
		swipeDetector.onTouchEvent(event);
        if (cancelSent || touchInProgress)
          {
            if (activeViewId != viewId)
			  {
                return true;
			  }
          }

        // The task owns this copy, because the framework may reuse the original MotionEvent once
        // dispatch returns.
        MotionEvent copy = MotionEvent.obtain(event);
		int actionIndex = event.getActionIndex();
		// Moves always report action index 0, so during a pinch or multi-touch swipe every move of
		// the primary pointer is forwarded as a cancel. Setting cancelSent then keeps other views
		// shut out.
		if (gestureActive && actionIndex == 0)
		  {
		    pointerId = event.getPointerId(actionIndex);
            copy.setAction(MotionEvent.ACTION_CANCEL);
		    cancelSent = true;
		  }

        TouchEventTask eventTask = new TouchEventTask(viewId, copy);
        // Switches on the original action, not the copy's, so a move rewritten to a cancel does
        // not end touchInProgress.
        switch(actionCode)
          {
	        case MotionEvent.ACTION_DOWN:
	          activeViewId = viewId;
			  activePointerId = pointerId;
			  touchInProgress = true;
	          break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	          touchInProgress = false;
	          break;
	        case MotionEvent.ACTION_OUTSIDE:
	          touchInProgress = false;
	          break;
	        default:
	      	  break;
          }

        // Without a worker the copy has no owner and is recycled here; the method always reports
        // the event as consumed.
        boolean posted = false;
        if(workerThread != null)
          {
            workerThread.post(eventTask);
            posted = true;
          }
        if(!posted)
          copy.recycle();
        return true;
      }

    public static void handleEvent(int viewId, MotionEvent event)
      {
        int codeEvent = event.getAction();
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        // With several pointers, only events acting on index 0 go on; down and up of other fingers
        // are dropped here.
        if((pointerCount > 1) && (pointerIndex != 0))
          return;

        // Guard against an inconsistent event: the engine gets a cancel with zero coordinates and
        // no MotionEvent.
        if(pointerIndex >= pointerCount)
          {
          	long time = event.getEventTime();
            Log.e("Vire TOUCH", "FAIL - pointer index isn't from 0 to (getPointerCount - 1) - index : " + pointerIndex + " count : " + pointerCount);
            VireJNI.eventTouchInput(viewId, VireTouch.CANCEL, pointerId, 0.0f, 0.0f, time, pointerCount, null);
            return;
          }

        float pointerX = event.getX(pointerIndex);
        float pointerY = event.getY(pointerIndex);
        long time = event.getEventTime();
        // Folds pointer variants into the base actions: ACTION_POINTER_DOWN (5) minus 5 gives
        // ACTION_DOWN (0), and ACTION_POINTER_UP (6) gives ACTION_UP (1).
        int action = codeEvent & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action -= MotionEvent.ACTION_POINTER_DOWN - MotionEvent.ACTION_DOWN;

        if(action == MotionEvent.ACTION_MOVE)
          {
            boolean pointerDown = false;
            synchronized (touchLock)
              {
                pointerDown = pressedPointers.get(pointerId);
              }
            // A pointer whose last move is still flagged gets this move parked instead of
            // forwarded. Only the newest is kept, and the older one is recycled, so the event
            // passed in now belongs to pendingMotionEvents.
            if(pointerDown)
              {
                MotionEvent elem = pendingMotionEvents.get(pointerId);
                pendingMotionEvents.put(pointerId, event);
                if(elem != null)
                	elem.recycle();
                return;
              }
            else
              {
                MotionEvent elem = pendingMotionEvents.get(pointerId);
                // When not flagged, a stale parked move is dropped; the equals test leaves it
                // alone when it is the very event being replayed from the ACTION_UP branch.
                if((elem != null) && !elem.equals(event))
                  {
                    pendingMotionEvents.delete(pointerId);
                    elem.recycle();
                  }
              }
          }

        int result;
        switch (action)
	      {
	        case MotionEvent.ACTION_DOWN:
              synchronized(touchLock)
                {
                  // Registers the pointer as present but not flagged, so its first move is
                  // forwarded.
                  pressedPointers.put(pointerId, false);
                }
	          result = VireTouch.DOWN;
	          break;

	        case MotionEvent.ACTION_UP:
	          {
	            // A parked move is flushed as a MOVE before the UP is reported, so the engine sees
	            // the final position before the release.
	            MotionEvent elem = pendingMotionEvents.get(pointerId);
	            if(elem != null)
	              {
	                // Cleared first, so the held move is forwarded and not held again.
	                synchronized(touchLock)
	                  {
	                    pressedPointers.put(pointerId, false);
	                  }
	                handleEvent(viewId, elem);
	                pendingMotionEvents.delete(pointerId);
	              }
	          }
              synchronized(touchLock)
                {
                  // Removing the entry is what ends isTouchActive() for this pointer.
                  pressedPointers.delete(pointerId);
                }
	          result = VireTouch.UP;
	          break;

	        case MotionEvent.ACTION_MOVE:
              synchronized(touchLock)
                {
                  // Forwarding a move flags the pointer, so later moves are parked until
                  // resetTouch() clears the flag.
                  pressedPointers.put(pointerId, true);
                }
	          result = VireTouch.MOVE;
	          break;

	        case MotionEvent.ACTION_CANCEL:
	          result = VireTouch.CANCEL;
              synchronized(touchLock)
                {
                  pressedPointers.delete(pointerId);
                }
	          {
	            MotionEvent elem = pendingMotionEvents.get(pointerId);
	            if(elem != null)
	              {
	                pendingMotionEvents.delete(pointerId);
	                elem.recycle();
	              }
	          }
	          break;

	        case MotionEvent.ACTION_OUTSIDE:
	          result = VireTouch.OUTSIDE;
              synchronized(touchLock)
                {
                  pressedPointers.delete(pointerId);
                }
	          {
	            MotionEvent elem = pendingMotionEvents.get(pointerId);
	            if(elem != null)
	              {
	                pendingMotionEvents.delete(pointerId);
	                elem.recycle();
	              }
	          }
	          // OUTSIDE produces two engine calls: this CANCEL with the pointer position, then the
	          // OUTSIDE code below.
	          VireJNI.eventTouchInput(viewId, VireTouch.CANCEL, pointerId, pointerX, pointerY, time, pointerCount, null);
	          break;

	        default:
	          // Any other masked action, such as hover, is logged and dropped without marking the
	          // view dirty.
	          Log.e("Vire TOUCH", String.format("FAIL!!!!!! action : " + (action & MotionEvent.ACTION_MASK)));
	          return;
	      }
        // The view is marked dirty before the engine receives the input.
        if(renderer != null)
          renderer.onDirty(viewId);

        VireJNI.eventTouchInput(viewId, result, pointerId, pointerX, pointerY, time, pointerCount, event);
      }

    /**
     * True while any pointer has an entry, whether flagged or not.
     */
    public static boolean isTouchActive()
      {
        boolean ret = true;
        synchronized(touchLock)
          {
            ret = pressedPointers.size() != 0;
          }
        return ret;
      }

    /**
     * Recycles an event, tolerating null.
     */
    static public void releaseEvent(MotionEvent event)
      {
        if(event != null)
          event.recycle();
      }
    
	/**
	 * The five basic actions map to themselves; any other value, including the zoom codes, maps to
	 * ACTION_CANCEL.
	 */
	public static int getAndroidEventType(int eventType)
	{
    	switch (eventType)
    	  {
	      case MotionEvent.ACTION_DOWN:
	        return MotionEvent.ACTION_DOWN;
	
	      case MotionEvent.ACTION_UP:
	        return MotionEvent.ACTION_UP;

	      case MotionEvent.ACTION_MOVE:
	        return MotionEvent.ACTION_MOVE;
	
	      case MotionEvent.ACTION_CANCEL:
	    	  return MotionEvent.ACTION_CANCEL;
	
	      case MotionEvent.ACTION_OUTSIDE:
	    	  return MotionEvent.ACTION_OUTSIDE;
	      default:
	    	  break;
    	  }
		return MotionEvent.ACTION_CANCEL;
	}

	/**
	 * Empty token whose private constructor limits creation to this class; the swipe detector only
	 * stores it.
	 */
	static final class SwipeListenerToken {
		private SwipeListenerToken() {}
	}

	/**
	 * Scale callbacks publish JSON on the core.gesture channel with the action name and the
	 * cumulative scale.
	 */
	static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private ScaleListener() {}

		@Override
		public final boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Each pinch restarts at 1.0, and gestureActive makes event() cancel primary-pointer
			// input for the length of the pinch.
			currentScale = 1.0f;
			gestureActive = true;
			JSONObject object = new JSONObject();
			try
			{
				object.put("action", "scale_start");
				object.put("scale", currentScale);
			}
			catch (JSONException exc)
			{
				exc.printStackTrace();
			}
			VireEventSystem.sendEvent("core.gesture", VireEvent.JSON_EVENT, object.toString());
			return true;
		}

		@Override
		public final boolean onScale(ScaleGestureDetector detector)
		{
	        // Folds the step factor into the running total before reporting.
	        currentScale *= detector.getScaleFactor();
	        JSONObject object = new JSONObject();
	        try
	        {
	        	object.put("action", "scale");
				object.put("scale", currentScale);
	        }
	        catch (JSONException exc)
	        {
	        	exc.printStackTrace();
	        }
	        VireEventSystem.sendEvent("core.gesture", VireEvent.JSON_EVENT, object.toString());
			return true;
	    }

		@Override
		public final void onScaleEnd(ScaleGestureDetector detector)
		{
			// The last step factor is also applied before scale_stop is sent. Clearing both flags
			// afterwards lets normal touch input through again.
			currentScale *= detector.getScaleFactor();
	        JSONObject object = new JSONObject();
	        try
	        {
	        	object.put("action", "scale_stop");
				object.put("scale", currentScale);
	        }
	        catch (JSONException exc)
	        {
	          exc.printStackTrace();
	        }
	        VireEventSystem.sendEvent("core.gesture", VireEvent.JSON_EVENT, object.toString());
	      	cancelSent = false;
	      	gestureActive = false;
		}
	}

	/**
	 * Tracks pointer index 0 from a second pointer going down until a non-primary pointer goes up,
	 * and sends a multitouch_swipe event when the travel exceeds 200 pixels.
	 */
	public static class MultiTouchSwipeDetector
	{

		/* -----------------------------------------------------------------
		 * Fields
		 */
		private float startY;
		private float startX;
		private float currentY;
		private float currentX;

		/* -----------------------------------------------------------------
		 * Other
		 */
		private Context context = null;
		private SwipeListenerToken listener = null;
		/**
		 * 1 while a multi-touch swipe is being tracked; only then do moves update the current
		 * position.
		 */
		private int pointersDown = 0;

		/* =================================================================
		 * Constructors
		 */

		public MultiTouchSwipeDetector(Context context, SwipeListenerToken listener)
		{
			this.context = context;
			this.listener = listener;
		}

        public void onTouchEvent(MotionEvent motionEvent)
        {
			int eventAction = motionEvent.getAction();

			switch (eventAction & MotionEvent.ACTION_MASK)
			{
				/* -----------------------------------------------------------------
				 * Pointer Down
				 */
				case MotionEvent.ACTION_POINTER_DOWN:
					// save start coordinates
					pointersDown = 1;
					// Every further pointer-down restarts tracking from the current position of
					// index 0.
					startY = currentY = motionEvent.getY(0);
					startX = currentX = motionEvent.getX(0);
					gestureActive = true;
					break;

				/* -----------------------------------------------------------------
				 * Pointer Up
				 */
				case MotionEvent.ACTION_POINTER_UP:
					// calculate the change in direction
					pointersDown = 0;
					{
						// Example: deltaX 150 and deltaY 160 give sqrt(22500 + 25600), about
						// 219.3, which passes the 200 threshold. Because deltaY is larger the
						// swipe is vertical, and it is up when startY exceeds currentY, since
						// screen y grows downward.
						float deltaY = Math.abs(startY - currentY);
						float deltaX = Math.abs(startX - currentX);
						float vectorLength = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);

						// do we have a long enough swipe?
						if (vectorLength > 200)
						{
							// yep, now get the direction
							String direction = null;

							// Equal deltas count as horizontal.
							if (deltaY > deltaX)
							{
								if (startY > currentY) direction = "up"; // stroke to the top
								else direction = "down"; // stroke to the bottom
							}
							else
							{
								if (startX > currentX) direction = "left"; // stroke to the left
								else direction = "right"; // stroke to the right
							}

							JSONObject object = new JSONObject();
							try
							{
								object.put("action", "multitouch_swipe");
								object.put("direction", direction);
							}
							catch (JSONException exc)
							{
								exc.printStackTrace();
							}
							VireEventSystem.sendEvent("core.gesture", VireEvent.JSON_EVENT, object.toString());
						}
					}
					pointersDown = 0;
			      	// The gesture flags are cleared whether or not a swipe was reported.
			      	cancelSent = false;
			      	gestureActive = false;
					break;

				/* -----------------------------------------------------------------
				 * Move
				 */
				case MotionEvent.ACTION_MOVE:
					// save current finger position
					if (pointersDown == 1)
					{
						// Only pointer index 0 is tracked; other fingers' moves are ignored.
						currentY = motionEvent.getY(0);
						currentX = motionEvent.getX(0);
					}
					break;

				default:
					break;
			}
		} // onTouchEvent ends
	}
  }
