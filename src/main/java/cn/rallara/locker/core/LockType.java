/*
 * Selects which Lock implementation LockFactory returns.
 */
package cn.rallara.locker.core;

public enum LockType {
    /**
     * 不锁
     */
    NONE,
    /**
     * 本地锁
     */
    LOCAL_ONLY_LOCK,

    /**
     * Redis锁
     */
    REDIS_LOCK,

    /**
     * 如果有Redis，自动使用，否则本地锁
     */
    AUTO
}
