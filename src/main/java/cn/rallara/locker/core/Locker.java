/*
 * Marks a method, or every method of a class, for locking by LockAdvisor. Its attributes set the
 * lock-id expression, the wait and lease times in milliseconds, the lock type, and whether
 * contention returns null or throws.
 */
package cn.rallara.locker.core;

import cn.rallara.locker.constants.LockerConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Locker {

    /**
     * 通过表达式定义锁对象
     */
    String expression() default "#root.getStaticName()";

    /**
     * 获取锁时等待的时间，超过时间就放弃
     */
    long timeToTry() default LockerConstants.TIMEOUT;

    /**
     * 拿到锁之后，如果到了租约时间还没有释放，自动释放
     */
    long leaseTime() default LockerConstants.LEASE_TIME;

    /**
     * 锁类型，默认AUTO,如果有Redis使用Redis锁，否则使用本地锁
     */
    LockType type() default LockType.AUTO;

    /**
     * 是否忽略并发访问错误
     */
    boolean isIgnoreConcurrentAccess() default false;


}
