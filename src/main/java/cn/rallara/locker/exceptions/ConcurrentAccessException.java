package cn.rallara.locker.exceptions;

/**
 * Thrown when a lock is not obtained within timeToTry. Unchecked, so it can leave proxied methods
 * that don't declare it.
 */
public class ConcurrentAccessException extends RuntimeException {

    public ConcurrentAccessException(String message) {
        super(message);
    }
}
