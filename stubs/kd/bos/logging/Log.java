/*
 * Stand-in for the platform's kd.bos.logging.Log: hands every call on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
