/*
 * Provides one process-wide thread pool and a serial executor layered on it, both created when the
 * class loads and reached through getInstance. The pool is sized from the processor count, queues
 * at most 256 waiting tasks, and logs any task that runs over one second. The serial executor
 * keeps its own queue and hands the pool one wrapped task at a time. Each wrapper schedules the
 * next task when it ends, so submitted tasks run in order and never overlap, though not always on
 * the same thread.
 */
package com.philips.guardian.comm;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomThreadPoolExecutor {
    private static final String TAG = "ThreadPoolExecutor";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Stays between 2 and 4. With 8 processors this is max(2, min(7, 4)) = 4; with 1 processor it
     * is max(2, min(0, 4)) = 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT -1, 4));
    /**
     * With 8 processors this allows 17 threads. Threads above the core count are added only once
     * the queue is full, and they end after 30 idle seconds.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * When this queue is full and every thread is busy, execute throws RejectedExecutionException
     * under the default policy.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(256);

    private ThreadPoolExecutor threadPoolExecutor;
    private SerialExecutor serialExecutor;
    //Singleton
    private static final CustomThreadPoolExecutor instance = new CustomThreadPoolExecutor();

    private CustomThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new CustomThreadExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sPoolWorkQueue);
        }

        if (serialExecutor == null) {
            serialExecutor = new SerialExecutor();
        }
    }

    private class CustomThreadExecutor extends ThreadPoolExecutor {
        private final ThreadLocal<Long> startTime = new ThreadLocal<>();
        CustomThreadExecutor(int corePoolSize, int maximumPoolSize,
                             long keepAliveTime, TimeUnit unit,
                             BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit,workQueue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            startTime.set(System.currentTimeMillis());
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            long stop = System.currentTimeMillis();
            Long begin = startTime.get();
            // Cleared before the check so a stale start time never carries over to the next task
            // on this worker.
            startTime.remove();
            if (begin == null) {
                return;
            }
            long duration = stop - begin;
            if (duration > 1000) {
                Log.d("PerfLog", "Task took " + duration + "ms");
            }
        }
    }

    public static CustomThreadPoolExecutor getInstance()
    {
        return instance;
    }

    /**
     * Get the shared ThreadPoolExecutor
     * @return ThreadPoolExecutor
     */
    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * Get the shared SerialExecutor
     * @return SerialExecutor
     */
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    /**
     * Runs submitted tasks one at a time, in submission order, on the thread pool
     */
    private class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        /**
         * Queues the runnable, wrapped so that the next task is scheduled once it finishes
         * @param r runnable
         */
        @Override
        public synchronized void execute(final Runnable r) {
            // The wrapper catches Exception so one failing task still lets the queue move on; the
            // finally block also runs after an Error.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; otherwise the running wrapper's finally block picks
            // up the new task.
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * Executes the next runnable found in mTasks
         */
        protected synchronized void scheduleNext() {
            // An empty queue sets mActive to null, which marks the executor idle. Both methods
            // lock this object, so the queue and mActive change together.
            if ((mActive = mTasks.poll()) != null) {
                try {
                    threadPoolExecutor.execute(mActive);
                } catch (RejectedExecutionException e) {
                    // Reset so that a later execute restarts the chain; the exception still
                    // reaches the caller.
                    mActive = null;
                    throw e;
                }
            }
        }
    }
}
