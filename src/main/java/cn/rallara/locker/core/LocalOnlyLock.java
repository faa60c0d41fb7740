package cn.rallara.locker.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * In-JVM lock for LOCAL_ONLY_LOCK and the AUTO fallback. Like Redisson's lock, the holding thread
 * may take it again (holds are counted), and a hold with a lease ends by itself when the lease runs
 * out. An id that nobody holds leaves no entry behind.
 */
public class LocalOnlyLock implements Lock {

    private final Map<String, Hold> holds = new HashMap<>();

    @Override
    public void acquireLock(String lockId) {
        // Waits as long as it takes; an interrupt is kept for the caller, not a reason to give up.
        boolean interrupted = false;
        while (!acquireLock(lockId, -1, -1, TimeUnit.MILLISECONDS)) {
            interrupted |= Thread.interrupted();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean acquireLock(String lockId, long timeToTry, TimeUnit timeUnit) {
        return acquireLock(lockId, timeToTry, -1, timeUnit);
    }

    /**
     * A negative timeToTry waits until the lock is free, a negative leaseTime holds it until it is
     * released. An interrupted wait returns false with the interrupt flag set again.
     */
    @Override
    public synchronized boolean acquireLock(String lockId, long timeToTry, long leaseTime, TimeUnit timeUnit) {
        Thread current = Thread.currentThread();
        long remaining = timeUnit.toNanos(timeToTry);
        while (true) {
            long now = System.nanoTime();
            Hold hold = holds.get(lockId);
            if (hold == null || hold.isExpired(now)) {
                hold = new Hold(current);
                holds.put(lockId, hold);
            }
            if (hold.owner == current) {
                hold.count++;
                hold.leased = leaseTime >= 0;
                hold.leaseEnd = now + timeUnit.toNanos(leaseTime);
                return true;
            }
            if (timeToTry >= 0 && remaining <= 0) {
                return false;
            }
            long wait = Math.min(timeToTry < 0 ? Long.MAX_VALUE : remaining, hold.leased ? hold.leaseEnd - now : Long.MAX_VALUE);
            try {
                TimeUnit.NANOSECONDS.timedWait(this, wait);
            } catch (InterruptedException e) {
                current.interrupt();
                return false;
            }
            remaining -= System.nanoTime() - now;
        }
    }

    /**
     * Frees one hold of the calling thread; a hold whose lease has run out is dropped whoever
     * took it.
     */
    @Override
    public synchronized void releaseLock(String lockId) {
        Hold hold = holds.get(lockId);
        if (hold != null && (hold.isExpired(System.nanoTime()) || hold.owner == Thread.currentThread() && --hold.count == 0)) {
            holds.remove(lockId);
            notifyAll();
        }
    }

    @Override
    public synchronized void deleteLock(String lockId) {
        if (holds.remove(lockId) != null) {
            notifyAll();
        }
    }

    private static final class Hold {
        private final Thread owner;
        private int count;
        private boolean leased;
        private long leaseEnd;

        private Hold(Thread owner) {
            this.owner = owner;
        }

        private boolean isExpired(long now) {
            return leased && now - leaseEnd >= 0;
        }
    }
}
