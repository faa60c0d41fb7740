package cn.rallara.locker.core;

import java.util.concurrent.TimeUnit;

/**
 * Implementations are looked up per LockType in LockFactory. A single timeUnit applies to both
 * timeToTry and leaseTime.
 */
public interface Lock {

    /**
     * 阻塞获取锁
     *
     * @param lockId 锁ID
     */
    void acquireLock(String lockId);

    /**
     * 非阻塞获取锁
     *
     * @param lockId 锁ID
     * @return 是否成功
     */
    boolean acquireLock(String lockId, long timeToTry, TimeUnit timeUnit);

    /**
     * 在leaseTime 后自动释放锁
     */
    boolean acquireLock(String lockId, long timeToTry, long leaseTime, TimeUnit timeUnit);

    /**
     * 释放锁
     *
     * @param lockId 锁ID
     */
    void releaseLock(String lockId);

    /**
     * 删除锁
     *
     * @param lockId 锁ID
     */
    void deleteLock(String lockId);
}
