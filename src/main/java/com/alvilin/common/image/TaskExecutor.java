/*
 * Runs doInBackground on a shared pool of eight low-priority worker threads and delivers the
 * result to onPostExecute on the main thread. execute posts the task's holder to a main-looper
 * handler after the given delay; the handler puts it on a shared queue and wakes the workers. A
 * worker runs the task and posts a completion message back to the handler. init must be called
 * once before any execute, and status tracks each instance from scheduled (0) through queued or
 * running (1) to delivered (2).
 */
package com.alvilin.common.image;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 轻量的异步任务：由固定数量的后台线程执行任务，结果在主线程分发。
 */


public abstract class TaskExecutor<Params, Result> {

    private final static int MSG_ENQUEUE = 0x01;
    private final static int MSG_TASK_COMPLETED = 0x02;

    private static final boolean isInitialized() {

        // Initialization is judged by the worker array alone.
        return threads != null && threads.length > 0;
    }

    /**
     * A second call logs a warning and returns false without creating more threads.
     */
    public static boolean init() {
        if (isInitialized()) {
            Log.w("MyAsyncTask", "MyAsyncTask has been init.");
            return false;
        }
        sHandler = new MainHandler();
        queue = new LinkedBlockingQueue<TaskHolder>();
        threads = new WorkerThread[8];
        WorkerThread[] workers = threads;

        for (int i = 0, count = 8; i < count; i++) {
            WorkerThread thread = new WorkerThread("MyAsyncTaskThread " + i);
            thread.start();
            thread.setPriority(Thread.MIN_PRIORITY);
            workers[i] = thread;
        }

        return true;
    }

    private static MainHandler sHandler;
    private static LinkedBlockingQueue<TaskHolder> queue;
    private static WorkerThread[] threads;
    /**
     * -1 until execute is called; a value of 3 makes both runTask and finishTask skip their work.
     */
    volatile int status = -1;
    /**
     * Each instance owns a single holder, so a new execute overwrites the param, and later the
     * result, of any earlier run still in flight.
     */
    TaskHolder holder;

    public TaskExecutor() {
        holder = new TaskHolder(this);
    }

    public void execute(Params params, int delay) {
        if (isInitialized()) {
            status = 0;
            holder.param = params;
            Message message = Message.obtain();
            message.what = MSG_ENQUEUE;
            message.obj = holder;
            if (sHandler != null) {
                // delay is in milliseconds, as in Handler.sendMessageDelayed; the queueing itself
                // happens later on the main thread.
                sHandler.sendMessageDelayed(message, delay);

            }
        } else {
            Log.w("MyAsyncTask", "MyAsyncTask has not been init.");
        }
    }

    protected abstract Result doInBackground(Params params);

    private boolean isFinished() {
        return 3 == status;
    }

    protected void onPostExecute(Result result) {
    }

    static final void enqueue(TaskHolder holder) {
        holder.owner.status = 1;

        // The queue object is also the monitor the workers wait on, so offer and notifyAll run
        // under its lock.
        synchronized (queue) {
            queue.offer(holder);
            queue.notifyAll();
        }
    }

    static final void finishTask(TaskHolder holder) {
        TaskExecutor worker = holder.owner;
        Object result = holder.result;

        if (!worker.isFinished()) {
            worker.status = 2;
            worker.onPostExecute(result);
        }
    }

    static final void runTask(TaskHolder holder) {
        TaskExecutor worker = holder.owner;

        Object result;
        if (!worker.isFinished()) {
            worker.status = 1;
            // Runs on a worker thread. The completion message is sent even when the work is
            // skipped, and finishTask then skips as well.
            result = worker.doInBackground(holder.param);
            holder.result = result;
        }

        sHandler.obtainMessage(MSG_TASK_COMPLETED, holder)
                .sendToTarget();
    }

    static final class TaskHolder<Params, Result> {
        Params param;
        Result result;
        final TaskExecutor<Params, Result> owner;

        TaskHolder(TaskExecutor<Params, Result> worker) {
            this.owner = worker;
        }

        @Override
        public final boolean equals(Object object) {
            // Holders are equal when their params are equal, with two nulls counting as equal,
            // whatever their owners.
            if (object instanceof TaskHolder) {
                TaskHolder holder = (TaskHolder) object;
                if (this.param == null) {
                    return holder.param == null;
                }

                return this.param.equals(holder.param);
            }
            return false;
        }
    }

    static final class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENQUEUE:
                    TaskExecutor
                            .enqueue((TaskHolder) msg.obj);
                    break;
                case MSG_TASK_COMPLETED:
                    TaskExecutor
                            .finishTask((TaskHolder) msg.obj);
                    break;
            }
        }
    }

    static final class WorkerThread extends Thread {

        private boolean quit;

        public WorkerThread(String name) {

            super(name);

        }

        @Override
        public final void run() {
            TaskHolder holder = null;
            LinkedBlockingQueue queue = TaskExecutor.queue;
            while (!this.quit) {

                synchronized (queue) {
                    // Polling and waiting share the lock used by enqueue, so a task offered
                    // between them cannot be missed; an interrupted wait is logged and the loop
                    // polls again.
                    holder = (TaskHolder) queue.poll();
                    if (holder == null) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
                TaskExecutor.runTask(holder);
            }
        }
    }

}
