/*
 * Hands out request ids from one process-wide counter that starts at 1 and rises by one per call.
 */
package com.norbetro.ydbleapi.request;

/**
 * Singleton handing out increasing request ids.
 */
public class RequestIdGenerator {

    private static int requestIdCounter = 0;

    private RequestIdGenerator() {
    }

    private static class SingletonHolder {
        private static final RequestIdGenerator INSTANCE = new RequestIdGenerator();
    }

    public static RequestIdGenerator getInstance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized on the single instance that SingletonHolder creates, so callers going through
     * getInstance get distinct ids. After 2147483647, the next increment wraps to -2147483648.
     */
    public synchronized int nextRequestId() {
        return ++requestIdCounter;
    }
}
