package com.briveren.bblib.ui.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Work for the client thread, run at the start of the next client tick. */
public final class ClientTasks {
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private ClientTasks() {
    }

    /** Queues a task; safe from any thread. */
    public static void submit(Runnable task) {
        QUEUE.add(task);
    }

    /** Runs the tasks queued so far; tasks they queue wait for the next drain. */
    public static void drain() {
        for (int n = QUEUE.size(); n > 0; n--) {
            Runnable task = QUEUE.poll();
            if (task == null) return;
            task.run();
        }
    }
}
