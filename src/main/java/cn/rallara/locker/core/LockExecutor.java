/*
 * Programmatic counterpart of the advisor: runs a Runnable or Callable while holding one lock id
 * on a single Lock. The overloads differ in acquire mode: blocking, timed wait, or timed wait with
 * a lease. Runnable variants report failure as false; Callable variants throw
 * ConcurrentAccessException or return null. All times are milliseconds, and the execute methods
 * fill gaps from LockerConstants. Every path that acquired the lock releases it in finally.
 */
package cn.rallara.locker.core;

import cn.rallara.locker.constants.LockerConstants;
import cn.rallara.locker.exceptions.ConcurrentAccessException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class LockExecutor {
    private final Lock lock;

    public LockExecutor(Lock lock) {
        this.lock = lock;
    }

    /**
     * Blocks until the lock is held, then releases it even if the task throws.
     */
    public void run(String lockId, Runnable task) {
        lock.acquireLock(lockId);
        try {
            task.run();
        } finally {
            lock.releaseLock(lockId);
        }
    }

    public <V> V run(String lockId, Callable<V> task) throws Exception {
        lock.acquireLock(lockId);
        try {
            return task.call();
        } finally {
            lock.releaseLock(lockId);
        }
    }

    /**
     * Returns false without running the task when the wait expires. True means the task ran; any
     * exception it throws propagates after the release.
     */
    public boolean run(String lockId, long timeToTry, Runnable task) {
        if (lock.acquireLock(lockId, timeToTry, TimeUnit.MILLISECONDS)) {
            try {
                task.run();
            } finally {
                lock.releaseLock(lockId);
            }
            return true;
        }
        return false;
    }

    /**
     * When ignoring contention, a null result cannot be told apart from a task that returned null.
     */
    public <V> V run(String lockId, long timeToTry, Callable<V> task, boolean ignoreConcurrentAccess) throws Exception {
        if (lock.acquireLock(lockId, timeToTry, TimeUnit.MILLISECONDS)) {
            try {
                return task.call();
            } finally {
                lock.releaseLock(lockId);
            }
        } else if (!ignoreConcurrentAccess) {
            throw new ConcurrentAccessException("Illegal concurrent access");
        } else {
            return null;
        }
    }


    /**
     * By the Lock contract the lock auto-releases after leaseTime, so a task running longer may no
     * longer hold it by the time releaseLock is called.
     */
    public boolean run(String lockId, long timeToTry, long leaseTime, Runnable task) {
        if (lock.acquireLock(lockId, timeToTry, leaseTime, TimeUnit.MILLISECONDS)) {
            try {
                task.run();
            } finally {
                lock.releaseLock(lockId);
            }
            return true;
        }
        return false;
    }

    public <V> V run(String lockId, long timeToTry, long leaseTime, Callable<V> task, boolean ignoreConcurrentAccess) throws Exception, ConcurrentAccessException {
        if (lock.acquireLock(lockId, timeToTry, leaseTime, TimeUnit.MILLISECONDS)) {
            try {
                return task.call();
            } finally {
                lock.releaseLock(lockId);
            }
        } else if (!ignoreConcurrentAccess) {
            throw new ConcurrentAccessException("Illegal concurrent access");
        } else {
            return null;
        }
    }

    /**
     * For example, execute("id", 500, task) waits 500 ms, leases for 10000 ms and throws on
     * contention.
     */
    public <V> V execute(String lockId, long timeToTry, Callable<V> task) throws Exception {
        return this.run(
                lockId,
                timeToTry,
                LockerConstants.LEASE_TIME,
                task, false);
    }

    public <V> V execute(String lockId, long timeToTry, long leaseTime, Callable<V> task) throws Exception {
        return this.run(lockId, timeToTry, leaseTime, task, false);
    }

    /**
     * 带默认的锁超时参数
     */
    public <V> V execute(String lockId, Callable<V> task, boolean ignoreConcurrentAccess) throws Exception {
        // Uses a 2000 ms wait and a 10000 ms lease.
        return this.run(lockId,
                LockerConstants.TIMEOUT,
                LockerConstants.LEASE_TIME,
                task, ignoreConcurrentAccess);
    }

    /**
     * 带默认超时，不忽略并发冲突
     */
    public <V> V execute(String lockId, Callable<V> task) throws Exception {
        return this.run(lockId, LockerConstants.TIMEOUT, LockerConstants.LEASE_TIME, task, false);
    }
}
