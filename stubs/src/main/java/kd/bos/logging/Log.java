// Stand-in for the platform (kd.bos): a named logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Each "{}" in the message takes the next argument. */
    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);
}
