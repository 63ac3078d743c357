package com.selrato.gstar.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

class InputReadTask implements Callable<String> {
    InputStream in;

    public InputReadTask(InputStream in) {
        this.in = in;
    }

    /**
     * Polls ready() every 200 ms instead of blocking in readLine, so cancel(true) can interrupt
     * the wait. Blank lines are skipped, and an interrupt returns null.
     */
    public String call() throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String input;
        do {
            input = null;
            try {
                while (!br.ready()) {
                    Thread.sleep(200);
                }
                input = br.readLine();
            } catch (InterruptedException e) {
                return input;
            }
        } while ("".equals(input));

        return input;
    }
}
