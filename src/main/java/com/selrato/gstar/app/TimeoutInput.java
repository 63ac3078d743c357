/*
 * Reads one line from an input stream within a time limit, retrying up to tries times. Each try
 * runs an InputReadTask on a single-thread executor and waits timeout milliseconds for its result.
 */
package com.selrato.gstar.app;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutInput {
    private final InputStream in;
    private final int tries;
    private final int timeout;

    public TimeoutInput(int tries, int timeout, InputStream in) {
        this.tries = tries;
        this.timeout = timeout;
        this.in = in;
    }

    public String readLine() throws InterruptedException {
        String input = null;
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < tries; ++i) {
                Future<String> result = ex.submit(new InputReadTask(in));
                try {
                    input = result.get(timeout, TimeUnit.MILLISECONDS);
                    return input;
                } catch (ExecutionException e) {
                    e.getCause().printStackTrace();
                } catch (TimeoutException e) {
                    // Interrupting the task wakes its polling sleep so the single worker thread is
                    // free for the next try.
                    result.cancel(true);
                }
            }
        } finally {
            ex.shutdownNow();
        }

        // Null when tries is zero or less, or every try timed out or failed.
        return input;
    }

}
