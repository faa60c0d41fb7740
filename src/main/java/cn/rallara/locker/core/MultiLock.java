/*
 * Result of trying several lock ids: it records which ids were acquired and which were not. On
 * close it releases only the acquired ones, so it suits try-with-resources even after partial
 * failure.
 */
package cn.rallara.locker.core;

import java.io.Closeable;
import java.util.List;

public class MultiLock implements Closeable {

    private final List<String> successIds;
    private final List<String> failIds;

    private final Lock lock;

    MultiLock(List<String> successIds, List<String> failIds, Lock lock) {
        this.successIds = successIds;
        this.failIds = failIds;
        this.lock = lock;
    }

    public boolean isSuccessful() {
        return failIds.isEmpty();
    }

    @Override
    public void close() {
        successIds.forEach(lockId -> lock.releaseLock(lockId));
    }

    public List<String> getFailIds() {
        return failIds;
    }

    public List<String> getSuccessIds() {
        return successIds;
    }
}
