/*
 * Keeps one Lock per LockType in a concurrent map and hands out locks and executors built on them.
 * After singletons are created it installs the local and no-op locks. A Redis lock arrives through
 * register, either from RedisLockConfiguration's startup hook or from one lazy lookup triggered by
 * the first AUTO or REDIS_LOCK request. AUTO resolves to the Redis lock when one is registered,
 * and to the local lock otherwise.
 */
package cn.rallara.locker.core;

import cn.rallara.locker.config.RedisLockConfiguration;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class LockFactory implements SmartInitializingSingleton {

    /**
     * Each type maps to exactly one lock, and the first registration for a type wins.
     */
    private final Map<LockType, Lock> lockMap = new ConcurrentHashMap<>();

    @Autowired
    private ApplicationContext context;

    private final AtomicBoolean redisLookupTried = new AtomicBoolean(false);

    @Override
    public void afterSingletonsInstantiated() {
        // put replaces anything registered earlier under these two types, and getLock called
        // before this hook finds neither entry.
        lockMap.put(LockType.LOCAL_ONLY_LOCK, new LocalOnlyLock());
        lockMap.put(LockType.NONE, new NoopLock());
    }

    /**
     * Null arguments throw NullPointerException. If the type is already taken, the existing lock
     * stays and the method returns false.
     */
    public boolean register(LockType type, Lock lock) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(lock);
        if (lockMap.putIfAbsent(type, lock) == null) {
            return true;
        }
        return false;
    }

    /**
     * Any failure, such as the conditional configuration never having been created, yields empty.
     */
    private Optional<RedisLockConfiguration> tryFindRedisLockConfiguration() {
        try {
            return Optional.ofNullable(context.getBean(RedisLockConfiguration.class));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private void shouldRegister(LockType type) {
        // Only one lazy lookup: redisLookupTried becomes true after the first attempt, whether it
        // succeeds or not. A Redis lock missing at that point is never retried from here.
        if ((type == LockType.AUTO || type == LockType.REDIS_LOCK) && (redisLookupTried.get() == false && hasRedisLock() == false)) {
            tryFindRedisLockConfiguration().ifPresent(redisLockConf -> redisLockConf.tryRegisterRedisson());
            redisLookupTried.set(true);
        }
    }

    /**
     * For example, REDIS_LOCK with nothing registered fails in requireNonNull, whereas AUTO in the
     * same state quietly returns the local lock.
     */
    public Lock getLock(LockType type) {
        shouldRegister(type);
        if (type == LockType.AUTO) {
            Lock lock = lockMap.get(LockType.REDIS_LOCK);
            if (lock != null) {
                return lock;
            } else {
                return lockMap.get(LockType.LOCAL_ONLY_LOCK);
            }
        }
        return Objects.requireNonNull(lockMap.get(type));
    }

    /**
     * Defaults to REDIS_LOCK, so this fails when no Redis lock is registered.
     */
    public LockExecutor getExecutor() {
        return this.getExecutor(LockType.REDIS_LOCK);
    }

    public LockExecutor getExecutor(LockType type) {
        return new LockExecutor(getLock(type));
    }

    public MultiLockExecutor getMultiLockExecutor(LockType type) {
        return new MultiLockExecutor(getLock(type));
    }

    public boolean hasRedisLock() {
        return lockMap.containsKey(LockType.REDIS_LOCK);
    }

    /**
     * Every acquire succeeds at once and release does nothing, so LockType.NONE runs code with no
     * exclusion.
     */
    final class NoopLock implements Lock {

        @Override
        public void acquireLock(String lockId) {
        }

        @Override
        public boolean acquireLock(String lockId, long timeToTry, TimeUnit timeUnit) {
            return true;
        }

        @Override
        public boolean acquireLock(String lockId, long timeToTry, long leaseTime, TimeUnit timeUnit) {
            return true;
        }

        @Override
        public void releaseLock(String lockId) {

        }

        @Override
        public void deleteLock(String lockId) {
        }
    }
}
