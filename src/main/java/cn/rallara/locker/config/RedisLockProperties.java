package cn.rallara.locker.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * locker.redis.* properties. Without a namespace, RedisLockConfiguration falls back to
 * spring.application.name.
 */
@ConfigurationProperties(prefix = "locker.redis")
public class RedisLockProperties {

    /**
     * Prefix of the Redis keys, joined to the lock id with ':'.
     */
    private String namespace;

    /**
     * When true, a Redis failure while locking or releasing is logged and the work goes on.
     */
    private boolean ignoreLockingExceptions = false;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isIgnoreLockingExceptions() {
        return ignoreLockingExceptions;
    }

    public void setIgnoreLockingExceptions(boolean ignoreLockingExceptions) {
        this.ignoreLockingExceptions = ignoreLockingExceptions;
    }
}
