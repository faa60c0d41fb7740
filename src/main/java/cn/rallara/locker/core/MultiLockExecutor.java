/*
 * Tries to lock a list of ids on a single Lock and bundles the outcome into a MultiLock.
 */
package cn.rallara.locker.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MultiLockExecutor {
    private final Lock lock;

    public MultiLockExecutor(Lock lock) {
        this.lock = lock;
    }

    public MultiLock acquireLock(List<String> lockIds, long timeToTry, long leaseTime) {
        List<String> successIds = new ArrayList<>();
        List<String> failIds = new ArrayList<>();
        // Ids are tried in list order, each with its own full wait, so three contended ids at 2000
        // ms can block about 6000 ms. A failure neither stops the loop nor releases earlier
        // successes; the caller must close the result.
        for (String lockId : lockIds) {
            if (lock.acquireLock(lockId, timeToTry, leaseTime, TimeUnit.MILLISECONDS)) {
                successIds.add(lockId);
            } else {
                failIds.add(lockId);
            }
        }
        return new MultiLock(successIds, failIds, lock);
    }
}
