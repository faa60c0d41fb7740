package cn.rallara.locker.redis;

import cn.rallara.locker.core.Lock;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock over Redisson's RLock, one per lock id, keyed namespace:lockId (the bare id without a
 * namespace). With ignoreLockingExceptions a Redis failure is logged, and a failed acquire counts
 * as a success so the work goes on unlocked.
 */
public class RedisLock implements Lock {

    private static final Logger log = LoggerFactory.getLogger(RedisLock.class);

    private final RedissonClient redisson;
    private final String namespace;
    private final boolean ignoreLockingExceptions;

    public RedisLock(RedissonClient redisson, String namespace, boolean ignoreLockingExceptions) {
        this.redisson = redisson;
        this.namespace = namespace;
        this.ignoreLockingExceptions = ignoreLockingExceptions;
    }

    private RLock getLock(String lockId) {
        return redisson.getLock(namespace == null || namespace.isBlank() ? lockId : namespace + ":" + lockId);
    }

    private void handle(RedisException e, String action, String lockId) {
        if (!ignoreLockingExceptions) {
            throw e;
        }
        log.error("{} '{}' ERROR, ignored", action, lockId, e);
    }

    @Override
    public void acquireLock(String lockId) {
        try {
            getLock(lockId).lock();
        } catch (RedisException e) {
            handle(e, "acquireLock", lockId);
        }
    }

    @Override
    public boolean acquireLock(String lockId, long timeToTry, TimeUnit timeUnit) {
        return acquireLock(lockId, timeToTry, -1, timeUnit);
    }

    /**
     * A negative leaseTime keeps the lock until it is released (Redisson's watchdog). An
     * interrupted wait returns false with the interrupt flag set again.
     */
    @Override
    public boolean acquireLock(String lockId, long timeToTry, long leaseTime, TimeUnit timeUnit) {
        try {
            return getLock(lockId).tryLock(timeToTry, leaseTime, timeUnit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RedisException e) {
            handle(e, "acquireLock", lockId);
            return true;
        }
    }

    @Override
    public void releaseLock(String lockId) {
        try {
            getLock(lockId).unlock();
        } catch (RedisException e) {
            handle(e, "releaseLock", lockId);
        }
    }

    @Override
    public void deleteLock(String lockId) {
        try {
            getLock(lockId).forceUnlock();
        } catch (RedisException e) {
            handle(e, "deleteLock", lockId);
        }
    }
}
