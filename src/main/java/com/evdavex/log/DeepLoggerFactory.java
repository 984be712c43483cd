package com.evdavex.log;

/** Hands DeepLog its logger, one for the "evdavex" tag. */
public class DeepLoggerFactory {

    private static final DeepLogger LOGGER = new DeepLogger("evdavex");

    public static DeepLogger getLogger() {
        return LOGGER;
    }
}
