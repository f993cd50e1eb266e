package com.calranor.orion.monetisationcore.eos;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single worker thread: runs tasks posted from other threads and, once StartTick is called, the
 * native Tick every delayMs.
 */
public class EOSThread extends Thread {
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile int delayMs = 100;
    private volatile boolean tick = false;

    public void StartTick(int _delayMs)
    {
        tick = true;
        delayMs = _delayMs;
    }

    public EOSThread() {
        super("EOS-Thread");
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Process pending tasks
                Runnable task;
                // Drains every queued task before ticking, so a task posted during a sleep waits
                // at most one delay.
                while ((task = taskQueue.poll()) != null) {
                    task.run();
                }

                // Periodic work
                if (tick) Tick();
                Thread.sleep(delayMs);

            } catch (InterruptedException e) {
                // An interrupt while running is still true only cuts the current sleep short, and
                // the loop carries on.
                if (!running) break; // clean exit
            }
        }
        // Tasks posted before shutdown, such as the native Shutdown that finalise queues, still run.
        Runnable task;
        while ((task = taskQueue.poll()) != null) task.run();
    }

    // Public method to call from other threads
    public void post(Runnable task) {
        taskQueue.offer(task);
    }

    // Shutdown method
    public void shutdown() {
        running = false;
        this.interrupt();
    }
    private native void Tick();
}
