/*
 * Builds a Redisson-backed lock and registers it with the shared LockFactory under REDIS_LOCK, but
 * only when Redisson is on the classpath. The lock's key namespace comes from the lock properties,
 * or falls back to spring.application.name. Registration runs once all singletons exist.
 * LockFactory may also call tryRegisterRedisson lazily, so both paths pass through the same
 * double-checked guard.
 */
package cn.rallara.locker.config;

import cn.rallara.locker.core.Lock;
import cn.rallara.locker.core.LockFactory;
import cn.rallara.locker.core.LockType;
import cn.rallara.locker.redis.RedisLock;

import org.redisson.Redisson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

@EnableConfigurationProperties(RedisLockProperties.class)
@ConditionalOnClass(Redisson.class)
public class RedisLockConfiguration implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(RedisLockConfiguration.class);

    @Autowired
    private Environment environment;

    @Autowired
    private RedisLockProperties redisLockProperties;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private LockFactory lockFactory;

    /**
     * A blank or whitespace-only namespace counts as unset, so "  " falls back to the application
     * name, which is itself null when that property is absent.
     */
    private String getNamespace() {
        String namespace = redisLockProperties == null ? null : redisLockProperties.getNamespace();
        if (namespace == null || namespace.trim().length() == 0) {
            namespace = environment.getProperty("spring.application.name");
        }
        return namespace;
    }

    /**
     * Returns true only when this call registered the lock. It returns false when a Redis lock was
     * already present or when building it failed.
     */
    public boolean tryRegisterRedisson() {
        if (lockFactory.hasRedisLock()) {
            return false;
        }
        // The check is repeated under this instance's monitor so the startup hook and the
        // factory's lazy lookup cannot both build a RedisLock.
        synchronized (this) {
            if (lockFactory.hasRedisLock()) {
                return false;
            }
            try {
                // Throws when the context holds no Redisson bean. The catch below logs it and
                // returns false, and the factory then has no Redis lock, so AUTO falls back to the
                // local lock.
                Redisson redisson = context.getBean(Redisson.class);
                String namespace = getNamespace();
                // Missing properties mean the flag passed to RedisLock is false.
                boolean ignoreLockingExceptions = redisLockProperties == null ? false : redisLockProperties.isIgnoreLockingExceptions();
                Lock lock = new RedisLock(redisson, namespace, ignoreLockingExceptions);
                lockFactory.register(LockType.REDIS_LOCK, lock);
                return true;
            } catch (Exception e) {
                log.error("tryRegisterRedisson ERROR", e);
                return false;
            }
        }
    }

    @Override
    public void afterSingletonsInstantiated() {
        tryRegisterRedisson();
    }
}
