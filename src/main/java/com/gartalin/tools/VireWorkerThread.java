/*
 * A single background thread that runs posted Runnables in batches. post() stores each task under
 * a rolling id in pendingTasks and signals taskAvailable. run() waits on that semaphore, removes
 * all pending tasks under the lock and runs them outside it. Posters wait in 100 ms steps while
 * more than maxPending tasks are pending, and drainPendingTasks wakes them through slots.
 * stopWork() clears running and wakes the loop; tasks not yet drained are discarded when the loop
 * exits.
 */
package com.gartalin.tools;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class VireWorkerThread extends Thread
  {
    /**
     * Guarded by lock; a SparseArray iterates keys in ascending order, so each batch runs in
     * task-id order.
     */
    private volatile SparseArray<Runnable> pendingTasks = new SparseArray<Runnable>();
    private final String tag;
    private final AtomicBoolean running;
    /**
     * post() adds a permit only when none is available, so one drain can serve many posts.
     */
    private final Semaphore taskAvailable;
    /**
     * Gets one permit per waiting poster on each drain; waiters also wake on their own after 100
     * ms.
     */
    private final Semaphore slots;
    private final ReentrantLock lock;
    private final int maxPending;
    /**
     * Number of posters blocked on a full queue; read and changed only under lock.
     */
    private int waitingPosters = 0;
    private int nextTaskId;

    public VireWorkerThread(int maxTaskCount)
      {
        tag = "VireWorkerThread";
        running = new AtomicBoolean(true);
        taskAvailable = new Semaphore(0);
        slots = new Semaphore(0);
        lock = new ReentrantLock();
        nextTaskId = 0;
        maxPending = maxTaskCount;
      }

    @Override
    public void run()
      {
        try
          {
            while(running.get())
              {
                // Blocks until a post or stopWork(); a batch drained in this pass runs before
                // running is checked again.
                taskAvailable.acquire();
                List<Runnable> tasks = drainPendingTasks();
                if(tasks != null)
                  {
                    for (Runnable task : tasks)
                      task.run();
                    tasks.clear();
                  }
              }
          }
        catch(Exception e)
          {
            e.printStackTrace();
          }
        finally
          {
            // From here on post() stops queueing, and undrained tasks are discarded.
            running.set(false);
            lock.lock();
            try
              {
                pendingTasks.clear();
              }
            finally
              {
                lock.unlock();
              }
          }
      }

    private ArrayList<Runnable> drainPendingTasks()
      {
        ArrayList<Runnable> toReturn = null;
        lock.lock();
        try
          {
            int nSize = pendingTasks.size();
            if(nSize > 0)
              {
                toReturn = new ArrayList<Runnable>(nSize);
                for(int i = 0; i < nSize; i++)
                  {
                    int index = pendingTasks.keyAt(i);
                    toReturn.add(pendingTasks.get(index));
                  }
                pendingTasks.clear();
              }
            // Every drain wakes all waiting posters, even when it found nothing, so they recheck
            // the queue size.
            if (waitingPosters > 0)
              slots.release(waitingPosters);
          }
        finally
          {
            lock.unlock();
          }
        return toReturn;
      }

    public void post(Runnable task)
      {
        lock.lock();
        try
          {
            if (running.get())
              {
                // ищем индекс для задачи
                nextTaskId %= 100;
                // Ids run from 1 to 100 and then wrap: after 100, the modulo gives 0 and the
                // increment gives 1.
                int taskId = ++nextTaskId;
                // The lock is released while waiting so run() can drain. The size is rechecked
                // after each wake or 100 ms timeout, and an interrupt only causes another check.
                while (pendingTasks.size() > maxPending)
                  {
                    waitingPosters++;
                    lock.unlock();
                    try
                      {
                        slots.tryAcquire(100, TimeUnit.MILLISECONDS);
                      }
                    catch (InterruptedException e)
                      {
                      }
                    lock.lock();
                    waitingPosters--;
                  }
                pendingTasks.put(taskId, task);
              }
            // Keeps at most one permit outstanding; it is released even when not running.
            if (taskAvailable.availablePermits() <= 0)
              taskAvailable.release();
          }
        finally
          {
            lock.unlock();
          }
      }

    public void stopWork()
      {
        running.set(false);
        // The extra permit wakes a loop blocked in acquire() so it sees running cleared.
        taskAvailable.release();
      }

    public void startWork(int priority)
      {
        // Priority must be set before start(), which this order ensures.
        setPriority(priority);
        start();
      }
  }
