/*
 * Pairs an action that may throw any exception with a Response.
 */
package com.selrato.gstar.app;

public interface Request {
    interface RunnableEx {
        void run() throws Exception;
    }

    RunnableEx getRunnable();
    Response getResponse();
}
