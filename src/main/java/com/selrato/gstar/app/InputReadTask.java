package com.selrato.gstar.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

class InputReadTask implements Callable<String> {
    InputStream in;

    public InputReadTask(InputStream in) {
        this.in = in;
    }

    /**
     * Polls available() every 200 ms instead of blocking in readLine, so cancel(true) can
     * interrupt the wait. Blank lines are skipped, and an interrupt returns null.
     */
    public String call() throws IOException {
        String input;
        do {
            input = null;
            try {
                while (in.available() == 0) {
                    Thread.sleep(200);
                }
                input = readLine();
            } catch (InterruptedException e) {
                return input;
            }
        } while ("".equals(input));

        return input;
    }

    /**
     * Reads a byte at a time up to the line end, so the lines after it stay in the stream for the
     * next reader. Null at the end of the stream.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString();
    }
}
